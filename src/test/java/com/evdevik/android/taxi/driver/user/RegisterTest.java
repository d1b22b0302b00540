/*
 * Walks through the driver sign-up and password-reset flows screen by screen, then checks what
 * Backend recorded. setUp stores the MD5 key in DriverApp and waits for Login, so every test
 * starts on that screen. The helpers share one pattern: type and click act on views found under a
 * screen's root, Host.waitFor is used wherever a reply arrives later, and toast clears ShadowToast
 * before an action so the text it returns belongs to that action. Captcha and SMS codes are read
 * back from BackendRegister, so the tests pass the same checks a user would.
 */
package com.evdevik.android.taxi.driver.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.DriverApp;
import com.evdevik.android.taxi.driver.Host;
import com.evdevik.android.taxi.driver.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import standin.Backend;
import standin.BackendAccounts;
import standin.BackendRegister;
import standin.BackendUserCenter;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Set in setUp and used by every helper that looks up the top screen.
     */
    private ActivityMain activity;

    /** The login screen, with the signing key the splash screen fetches (it stops at the trial check). */
    @Before
    public void setUp() {
        activity = Host.main();
        ((DriverApp) activity.getApplication()).setMd5Key(BackendAccounts.MD5_KEY);
        Host.waitForTop(activity, Login.class);
    }

    @Test
    public void registersADriverWhoThenLogsIn() throws Exception {
        final String phone = "13900000011";
        // A second driver already owns plate 粤B00001, so the plate check later in this test must
        // refuse it before accepting 粤B12345.
        Backend.start().addDriver("13900000012", "123456").put("carCode", "粤B00001");
        View v1 = openRegister1(phone);
        // The SMS button only becomes usable after the captcha is passed, so this step must come
        // before btn_get_vercode is clicked.
        passCaptcha(v1, phone);
        click(v1, R.id.btn_get_vercode);
        // The SMS code exists only once the backend has issued it, so the test waits before
        // reading it.
        Host.waitFor(() -> BackendRegister.smsCode(phone) != null);
        type(v1, R.id.et_vercode, BackendRegister.smsCode(phone));
        type(v1, R.id.et_pwd, "abc123");
        type(v1, R.id.et_pwd_rp, "abc123");
        ((CheckBox) v1.findViewById(R.id.checkBox1)).setChecked(true);
        click(v1, R.id.btn_next);

        View v2 = Host.waitForTop(activity, Register2.class).getView();
        type(v2, R.id.et_name, "张三");
        type(v2, R.id.et_id_number, "440301199001011234");
        ((CheckBox) v2.findViewById(R.id.cb_zhuanche)).setChecked(true);
        // pickFirst takes the first entry of each fetched list, which is why the company name is
        // later compared with companies.get(0).
        pickFirst(v2, R.id.tv_city, CityList.class);
        pickFirst(v2, R.id.tv_company, CompanyList.class);
        click(v2, R.id.btn_next);

        final View v3 = Host.waitForTop(activity, Register3.class).getView();
        // A file from the app's own resources is returned as the picked image for each document,
        // through the select_result extra.
        ArrayList<String> chosen = new ArrayList<>(Collections.singletonList(new File("src/main/res/drawable/car.png").getAbsolutePath()));
        // Each of the three blocks starts an activity for a result. Answering it with RESULT_OK
        // and the file path must end in the upload-success toast.
        for (final int block : new int[]{R.id.idCardLayout, R.id.jiashizhengLayout, R.id.xingshizhengLayout}) {
            assertEquals("上传成功！", toast(() -> {
                click(v3, block);
                shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                        Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", chosen));
            }));
        }
        click(v3, R.id.idCardLayout2);
        // Whatever the click on idCardLayout2 started is dropped, so the next started activity
        // read below is the chooser opened by btn_take_photo.
        shadowOf(activity).clearNextStartedActivities();
        click(v3, R.id.btn_take_photo);
        final ActivityPictureChoice choice = Robolectric.buildActivity(ActivityPictureChoice.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        choice.findViewById(R.id.btn_take_photo).performClick();
        // The chooser's camera request is answered with a 40 by 30 bitmap in the data extra, where
        // a camera thumbnail is returned.
        assertEquals("上传成功！", toast(() -> shadowOf(choice).receiveResult(shadowOf(choice).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)))));

        type(v3, R.id.et_plate_number, "粤B00001");
        assertEquals("该车牌号码已注册", toast(() -> click(v3, R.id.btn_enter_and_upload)));
        type(v3, R.id.et_plate_number, "粤B12345");
        assertEquals("注册成功，请等待审核！", toast(() -> click(v3, R.id.btn_enter_and_upload)));
        Host.waitForTop(activity, Login.class);
        // The new driver is stored under the phone number it registered with. The three fields are
        // joined with spaces so that one comparison covers all of them.
        JSONObject driver = Backend.start().drivers.get(phone);
        assertEquals("张三 粤B12345 " + BackendRegister.companies.get(0).getString("name"),
                driver.getString("realName") + " " + driver.getString("carCode") + " " + driver.getString("companyName"));
        // photoIdCardFm must name a picture that the backend actually received.
        assertTrue(BackendUserCenter.pictures.containsKey(driver.getString("photoIdCardFm")));
        // Logging in last proves that the password chosen on the first screen was stored.
        logIn(phone, "abc123");
    }

    @Test
    public void resetsThePasswordSoTheNewOneLogsIn() {
        final String phone = "13900000021";
        Backend.start().addDriver(phone, "123456");
        click(Host.top(activity).getView(), R.id.tv_forgot_password);
        View v1 = Host.waitForTop(activity, ResetPassword1.class).getView();
        type(v1, R.id.et_phone_num, phone);
        passCaptcha(v1, phone);
        click(v1, R.id.btn_get_vercode);
        Host.waitFor(() -> BackendRegister.smsCode(phone) != null);
        type(v1, R.id.et_vercode, BackendRegister.smsCode(phone));
        click(v1, R.id.btn_next);
        final View v2 = Host.waitForTop(activity, ResetPassword2.class).getView();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // the checks showed their progress
        type(v2, R.id.et_new_pwd, "654321");
        type(v2, R.id.et_chk_new_pwd, "654321");
        assertEquals("修改成功！", toast(() -> click(v2, R.id.btn_next)));
        // Passes only if some POST carried a pwd parameter together with this phone number.
        synchronized (Backend.start()) { // the new password goes in the body, not the URL
            assertTrue(Backend.start().requests.stream().anyMatch(r -> r.params.containsKey("pwd") && r.method.equals("POST")
                    && r.params.get("phoneNum").equals(phone)));
        }
        Host.waitForTop(activity, Login.class);
        logIn(phone, "654321");
    }

    @Test
    public void register1RefusesAWrongCaptchaARegisteredNumberUnequalPasswordsAndAnUntickedAgreement() {
        final String phone = "13900000031";
        Backend.start().addDriver(phone, "123456");
        final View v = openRegister1(phone);
        loadCaptcha(v, phone);
        // The wrong code is chosen to differ from the real one: 0000, or 1111 when the real
        // captcha is 0000.
        final String wrong = "0000".equals(BackendRegister.captcha(phone)) ? "1111" : "0000";
        // The captcha is checked as soon as it is typed, with no button press; after a wrong code
        // the SMS button stays disabled.
        assertEquals("图形验证码错误", toast(() -> type(v, R.id.et_code, wrong)));
        assertFalse(v.findViewById(R.id.btn_get_vercode).isEnabled());
        type(v, R.id.et_code, BackendRegister.captcha(phone));
        Host.waitFor(() -> v.findViewById(R.id.btn_get_vercode).isEnabled());
        // The SMS request is refused for an already registered number, and the button is enabled
        // again so the user can retry.
        assertEquals("该手机号已注册", toast(() -> click(v, R.id.btn_get_vercode)));
        assertTrue(v.findViewById(R.id.btn_get_vercode).isEnabled());
        // This SMS code is never checked; the remaining refusals come from the password pair and
        // the agreement box.
        type(v, R.id.et_vercode, "1234");
        type(v, R.id.et_pwd, "abc123");
        type(v, R.id.et_pwd_rp, "abc12");
        assertEquals("两次输入密码不一致！", toast(() -> click(v, R.id.btn_next)));
        type(v, R.id.et_pwd_rp, "abc123");
        assertEquals("阅读并同意 使用协议才能注册", toast(() -> click(v, R.id.btn_next)));
        assertTrue(Host.top(activity) instanceof Register1);
    }

    /**
     * Registration is reached through item 0 of the title-menu dialog. The phone is typed here
     * because the captcha and SMS codes are looked up by it.
     */
    private View openRegister1(String phone) {
        activity.findViewById(R.id.btn_title_menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        View v = Host.waitForTop(activity, Register1.class).getView();
        type(v, R.id.et_phone_num, phone);
        return v;
    }

    /** Taps the captcha picture and waits until the stand-in's picture shows. */
    private void loadCaptcha(View v, final String phone) {
        // Width 100 marks the backend's captcha bitmap, so the wait ends only when that picture,
        // not an earlier drawable, is in the ImageView.
        final ImageView image = (ImageView) v.findViewById(R.id.img_code);
        image.performClick();
        Host.waitFor(() -> BackendRegister.captcha(phone) != null && image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 100);
    }

    private void passCaptcha(final View v, String phone) {
        loadCaptcha(v, phone);
        type(v, R.id.et_code, BackendRegister.captcha(phone));
        // Typing the right code is what enables btn_get_vercode; the wait covers the check
        // finishing later.
        Host.waitFor(() -> v.findViewById(R.id.btn_get_vercode).isEnabled());
    }

    /**
     * Opens the list screen for the field, waits until its adapter has rows, taps row 0, and waits
     * to be back on Register2 so the choice is in place before the next field.
     */
    private void pickFirst(View v, int field, Class<? extends Fragment> list) {
        click(v, field);
        final ListView listView = (ListView) Host.waitForTop(activity, list).getView().findViewById(R.id.listView1);
        Host.waitFor(() -> listView.getAdapter().getCount() > 0);
        listView.performItemClick(null, 0, 0);
        Host.waitForTop(activity, Register2.class);
    }

    private void logIn(String phone, String password) {
        View v = Host.top(activity).getView();
        type(v, R.id.et_phone_num, phone);
        type(v, R.id.et_pwd, password);
        click(v, R.id.btn_login);
        Host.waitForTop(activity, MyOnDuty.class);
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** The text of the toast the action leads to. */
    private static String toast(Runnable action) {
        // The reset is needed because a toast left over from an earlier step would otherwise end
        // the wait at once and be returned.
        ShadowToast.reset();
        action.run();
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
