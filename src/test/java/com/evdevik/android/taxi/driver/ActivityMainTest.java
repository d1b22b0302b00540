package com.evdevik.android.taxi.driver;

import static org.junit.Assert.assertTrue;

import com.evdevik.android.taxi.driver.user.Login;
import com.evdevik.android.taxi.driver.user.MyOffDuty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void showsTheLoginScreenWhenNobodyIsLoggedIn() {
        ActivityMain activity = Host.main();
        Host.waitForTop(activity, Login.class);
        assertTrue(Host.text(activity).contains("登录"));
    }

    @Test
    public void showsTheDriversHomeWhenADriverIsSaved() {
        Host.loggedIn("13800000001");
        ActivityMain activity = Host.main();
        Host.waitForTop(activity, MyOffDuty.class);
        assertTrue(Host.text(activity).contains("司机0001"));
    }
}
