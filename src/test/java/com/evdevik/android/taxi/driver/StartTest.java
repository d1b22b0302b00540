package com.evdevik.android.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.evdevik.android.taxi.driver.user.Login;
import com.evdevik.android.taxi.driver.user.MyOffDuty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void anExpiredTrialStopsAtTheSplashScreenEvenWithEveryPermissionGranted() {
        // Every permission is granted, so only the trial check can keep the splash screen up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_SMS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        // A condition that always holds runs the main looper once.
        Host.waitFor(() -> true);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.demolayout).getVisibility());
        // No activity was started, so the app did not move past the splash screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void mainShowsTheLoginScreenWhenNobodyIsLoggedIn() {
        ActivityMain activity = Host.main();
        Host.waitForTop(activity, Login.class);
        assertTrue(Host.text(activity).contains("登录"));
    }

    @Test
    public void mainShowsTheDriversHomeWhenADriverIsSaved() {
        // loggedIn saves the driver; the fresh main() below must read it back and skip login.
        Host.loggedIn("13800000001");
        ActivityMain activity = Host.main();
        Host.waitForTop(activity, MyOffDuty.class);
        // The name the Backend gave this phone's driver.
        assertTrue(Host.text(activity).contains("司机0001"));
    }
}
