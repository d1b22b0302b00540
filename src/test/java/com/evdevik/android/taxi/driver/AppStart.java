package com.evdevik.android.taxi.driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (the README's start command, `mvn -q test -Dtest=AppStart`): starts the
 * stand-ins, launches the splash screen as the launcher does and prints what it shows. The trial
 * check stops the app there; the jobs behind it are tried by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Host.start();
        // setup() runs create, start and resume, as a launch from the launcher does.
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        Host.waitFor(() -> true);
        System.out.println("== " + splash.getClass().getSimpleName() + " ==\n" + Host.text(splash));
    }
}
