package com.evdevik.android.taxi.driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (the README's start command, `mvn -q test -Dtest=AppStart`): starts the
 * stand-ins, launches the splash screen as the launcher does and prints what it shows, then opens
 * ActivityMain behind the trial check and prints the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Host.start();
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        Host.waitFor(() -> true);
        System.out.println("== " + splash.getClass().getSimpleName() + " ==\n" + Host.text(splash));
        ActivityMain main = Host.main();
        Host.waitFor(() -> Host.top(main) != null);
        System.out.println("== " + Host.top(main).getClass().getSimpleName() + " ==\n" + Host.text(main));
    }
}
