package com.evdevik.android.taxi.driver;

import static org.junit.Assert.assertTrue;

import com.evdevik.android.taxi.driver.user.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void showsTheLoginScreenWhenNobodyIsLoggedIn() {
        ActivityMain activity = Host.main();
        Host.waitForTop(activity, Login.class);
        System.out.println(Host.text(activity));
        assertTrue(Host.text(activity).contains("登录"));
    }
}
