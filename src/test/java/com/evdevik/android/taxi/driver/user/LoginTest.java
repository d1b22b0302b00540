/*
 * Drives the login screen of ActivityMain under Robolectric against Backend, which holds one
 * registered driver. Every test goes through loginScreen, which seeds that driver, starts the
 * activity, fills in the phone and password, and taps login. Each test then checks one outcome:
 * the on-duty home with the driver's data saved, the server's error toast with the password field
 * emptied, or a short number refused on the device with no login request recorded.
 */
package com.evdevik.android.taxi.driver.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.EditText;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.Host;
import com.evdevik.android.taxi.driver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private ActivityMain activity;

    /**
     * The driver is seeded before Host.main so it already exists when the first request arrives.
     * The fields are filled only once Login is on top, because that is when its views can be
     * found. The click's outcome is not awaited here; each caller waits for what it expects.
     */
    private Login loginScreen(String phone, String password) {
        Backend.start().addDriver("13900000002", "secret8");
        activity = Host.main();
        Login login = Host.waitForTop(activity, Login.class);
        ((EditText) activity.findViewById(R.id.et_phone_num)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_pwd)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void theRightPasswordReachesTheOnDutyHomeWithTheDriverSaved() {
        loginScreen("13900000002", "secret8");
        Host.waitForTop(activity, MyOnDuty.class);
        // The saved code is the backend's numeric id as text; for example, id 7 must be stored as
        // "7". The empty default makes a missing key fail the comparison.
        assertEquals(Backend.start().drivers.get("13900000002").optInt("id") + "",
                activity.prefs.getString("driver_unique_code", ""));
        assertEquals("13900000002", activity.getCurDriver().getTel());

        // The number is offered again, filled in and in the login screen's drop-down.
        activity.logout();
        // Login is reopened in the same activity right after logout(), so the number it offers
        // must have survived the logout.
        activity.replaceFragment(new Login());
        Host.waitForTop(activity, Login.class);
        assertEquals("13900000002", ((EditText) activity.findViewById(R.id.et_phone_num)).getText().toString());
        assertEquals("13900000002", ((ListView) activity.findViewById(R.id.listview)).getAdapter().getItem(0));
    }

    @Test
    public void aWrongPasswordShowsTheServersTextAndClearsThePassword() {
        loginScreen("13900000002", "wrong99");
        Host.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((EditText) activity.findViewById(R.id.et_pwd)).getText().toString());
        assertTrue(Host.top(activity) instanceof Login);
    }

    @Test
    public void aShortPhoneNumberIsRefusedBeforeAnyRequest() {
        // The request count is taken before the attempt, so the loop below scans only the requests
        // made after this point.
        int before = Backend.start().requests.size();
        loginScreen("1390000", "secret8");
        // The toast is read straight after the click with no wait, so the short number must be
        // refused synchronously on the device.
        assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
        for (Backend.Request r : Backend.start().requests.subList(before, Backend.start().requests.size())) {
            assertFalse(r.endpoint.equals("chk_login.faces"));
        }
    }
}
