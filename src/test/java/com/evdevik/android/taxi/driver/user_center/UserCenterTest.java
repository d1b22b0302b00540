/*
 * Exercises the user-centre screens of a logged-in driver under Robolectric, checking both the UI
 * and the driver record held by Backend. Each test logs in with Host.loggedIn and reaches its
 * screen through openUserCenter (the portrait on the current home) or menu (an item of the
 * title-menu dialog). It then acts on the screen and waits for a toast or for some text. Picture
 * steps go through choosePicture, which builds the ActivityPictureChoice that ActivityMain started
 * and answers its request with a bitmap. Where a test needs particular fields, it seeds them with
 * addDriver before logging in.
 */
package com.evdevik.android.taxi.driver.user_center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.Host;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.user.ActivityPictureChoice;
import com.evdevik.android.taxi.driver.user.Login;
import com.evdevik.android.taxi.driver.user.MyOffDuty;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;
import standin.BackendUserCenter;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    @Test
    public void aNewPortraitIsUploadedAndShownFromTheServer() {
        ActivityMain activity = Host.loggedIn("13800001901");
        UserCenter center = openUserCenter(activity);
        center.getView().findViewById(R.id.myIconImgeView).performClick();
        // The 7-pixel width is what the last wait uses to recognise this portrait.
        choosePicture(activity, R.id.btn_take_photo, Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888));
        waitForToast("头像上传成功！");
        // The driver's photoProfile names the uploaded picture, and that name must be a key of
        // pictures.
        String name = Backend.start().drivers.get("13800001901").optString("photoProfile");
        assertTrue(BackendUserCenter.pictures.containsKey(name));

        // Going back and reopening the centre makes the portrait load again, so finding width 7
        // shows it came from the server.
        activity.onBackPressed();
        Host.waitForTop(activity, MyOffDuty.class);
        final ImageView portrait = (ImageView) openUserCenter(activity).getView().findViewById(R.id.myIconImgeView);
        Host.waitFor(() -> portrait.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) portrait.getDrawable()).getBitmap().getWidth() == 7);
    }

    @Test
    public void aBusinessCarMayAlsoTakeComfortOrders() throws Exception {
        // The JSONObject returned by addDriver is kept so that the final assertion reads the same
        // record the backend updates.
        JSONObject driver = Backend.start().addDriver("13800001907", "123456").put("carTypeId", "2");
        View view = openUserCenter(Host.loggedIn("13800001907")).getView();
        final CheckBox business = (CheckBox) view.findViewById(R.id.checkBox2);
        // The boxes reflect the record only after it has loaded, hence the wait. With this
        // carTypeId, checkBox2 must end up ticked and locked while checkBox1 stays free.
        Host.waitFor(() -> business.isChecked());
        assertTrue(!business.isEnabled() && view.findViewById(R.id.checkBox1).isEnabled());
        view.findViewById(R.id.checkBox1).performClick();
        waitForToast("更新成功！");
        // Ticking checkBox1 must set compatibleVehicle to 1 in the backend's record.
        assertEquals(1, driver.getInt("compatibleVehicle"));
    }

    @Test
    public void afterThePasswordIsChangedTheOldOneIsRefusedAtLogin() {
        ActivityMain activity = Host.loggedIn("13800001902");
        UserCenter center = openUserCenter(activity);
        center.getView().findViewById(R.id.item_update_password).performClick();
        UpdatePassword update = Host.waitForTop(activity, UpdatePassword.class);
        fill(update, "123456", "654321", "654321");
        waitForToast("修改成功！");

        // After the change the app returns to UserCenter. Logout asks for confirmation in an
        // AlertDialog, and its btn_enter confirms.
        Host.waitForTop(activity, UserCenter.class).getView().findViewById(R.id.btn_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_enter).performClick();
        Login login = Host.waitForTop(activity, Login.class);
        ((TextView) login.getView().findViewById(R.id.et_phone_num)).setText("13800001902");
        ((TextView) login.getView().findViewById(R.id.et_pwd)).setText("123456");
        login.getView().findViewById(R.id.btn_login).performClick();
        // The old password 123456 must now be refused by the server.
        waitForToast("密码错误");
    }

    @Test
    public void shortAndNotMatchingNewPasswordsAreNotSent() {
        ActivityMain activity = Host.loggedIn("13800001903");
        openUserCenter(activity).getView().findViewById(R.id.item_update_password).performClick();
        UpdatePassword update = Host.waitForTop(activity, UpdatePassword.class);
        // A five-character password is refused on the device; the toast is read without waiting
        // because the check runs synchronously.
        fill(update, "123456", "65432", "65432");
        assertEquals("请输入长度大于6位的新密码！", ShadowToast.getTextOfLatestToast());
        // 654321 against 654322 fails the match, and the confirmation field must be emptied
        // afterwards.
        fill(update, "123456", "654321", "654322");
        assertEquals("新密码输入不一致！！", ShadowToast.getTextOfLatestToast());
        assertEquals("", Host.text(update.getView().findViewById(R.id.et_chk_new_pwd)));
    }

    @Test
    public void documentsAreSavedWithAChosenPhoto() throws Exception {
        JSONObject driver = Backend.start().addDriver("13800001904", "123456");
        // Services, plate, car type, ID number and two existing document pictures are seeded; the
        // last two assertions check that saving kept the plate and ID number.
        driver.put("czService", false).put("pcService", false).put("djService", false)
                .put("carCode", "粤B19040").put("carTypeId", "2").put("photoIdCard", "id1904.png")
                .put("photoXingshizheng", "xs1904.png").put("identityCard", "440301199001011904");
        ActivityMain activity = Host.loggedIn("13800001904");
        openUserCenter(activity).getView().findViewById(R.id.car_info).performClick();
        DriveIdentifyInfo info = Host.waitForTop(activity, DriveIdentifyInfo.class);
        ImageView licence = (ImageView) info.getView().findViewById(R.id.ivJiashizheng);
        info.getView().findViewById(R.id.jiashizhengLayout).performClick();
        Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // Here the chooser's btn_choose button is used instead of btn_take_photo.
        choosePicture(activity, R.id.btn_choose, photo);
        waitForToast("上传成功！");
        info.getView().findViewById(R.id.btn_enter_and_upload).performClick();
        waitForToast("保存成功！");

        String name = driver.getString("photoJiashizheng");
        // The licence view must show the returned bitmap, and the backend must hold a non-empty
        // upload under the name now stored in photoJiashizheng.
        assertEquals(photo, ((BitmapDrawable) licence.getDrawable()).getBitmap());
        assertTrue(BackendUserCenter.pictures.get(name).length > 0);
        assertEquals("粤B19040", driver.getString("carCode"));
        assertEquals("440301199001011904", driver.getString("identityCard"));
    }

    @Test
    public void theReputationIsShownWithHowToRaiseIt() throws Exception {
        // With 45 points the rating screen must show 45/60 and a gap of 15, that is 60 − 45.
        Backend.start().addDriver("13800001905", "123456").put("integral", 45);
        ActivityMain activity = Host.loggedIn("13800001905");
        menu(activity, 5);
        final Rating rating = Host.waitForTop(activity, Rating.class);
        // The rating text appears only after it has loaded, so the test waits for the last part
        // before reading the whole screen.
        Host.waitFor(() -> Host.text(rating.getView()).contains("再获15个好评即可升级"));
        String text = Host.text(rating.getView());
        // Passing the text as the message shows the whole screen if the check fails.
        assertTrue(text, text.contains("当前等级：三星") && text.contains("45/60") && text.contains("第1名"));

        rating.getView().findViewById(R.id.btn_how_to_upgrade).performClick();
        assertTrue(Host.text(Host.waitForTop(activity, HowToUpgrade.class).getView()).contains("80分"));
    }

    /** 个人信息 and 车辆信息 of a driver whose record has a licence, an ID number and a Chinese company name. */
    @Test
    public void theProfileShowsTheLicenceAndTheCarSettingsOpenWithTheDriversPassword() throws Exception {
        Backend.start().addDriver("13800001906", "123456").put("license", "深440300190600").put("companyName", "示范出租车甲公司")
                .put("identityCard", "440301199001011906");
        ActivityMain activity = Host.loggedIn("13800001906");
        menu(activity, 6);
        assertEquals("深440300190600", Host.text(Host.waitForTop(activity, UserInfo.class).getView().findViewById(R.id.tv_yyz_number)));
        activity.onBackPressed();
        menu(activity, 7);
        final CarInfo carInfo = Host.waitForTop(activity, CarInfo.class);
        Host.waitFor(() -> Host.text(carInfo.getView()).contains("440301199001011906"));
        // The car settings are shown only after the driver's password is confirmed: btn_chk_pwd
        // opens a dialog, and entering the login password 123456 reveals them.
        carInfo.getView().findViewById(R.id.btn_chk_pwd).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.et_pwd)).setText("123456");
        dialog.findViewById(R.id.btn_enter).performClick();
        Host.waitFor(() -> Host.text(carInfo.getView()).contains("车机号"));
        // Once unlocked, the car settings must hold exactly two pages.
        assertEquals(2, ((android.support.v4.view.ViewPager) carInfo.getView().findViewById(R.id.viewpager))
                .getAdapter().getCount());
    }

    private static UserCenter openUserCenter(ActivityMain activity) {
        // The portrait is looked up on whichever screen is on top, so this works from either home
        // screen.
        Host.top(activity).getView().findViewById(R.id.iv_portrait).performClick();
        return Host.waitForTop(activity, UserCenter.class);
    }

    /** Opens a screen of ActivityMain's menu. */
    private static void menu(ActivityMain activity, int item) {
        activity.findViewById(R.id.btn_title_menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Answers the picture chooser ActivityMain started with this picture, as the camera or gallery. */
    private static void choosePicture(ActivityMain activity, int button, Bitmap picture) {
        // The chooser is built from the intent ActivityMain started, so it receives the same
        // extras.
        Intent started = shadowOf(activity).getNextStartedActivity();
        Activity choice = Robolectric.buildActivity(ActivityPictureChoice.class, started).setup().get();
        choice.findViewById(button).performClick();
        ShadowActivity shadow = shadowOf(choice);
        // The chooser's own request is answered with the picture in the data extra, and the
        // chooser must then be finishing.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", picture));
        assertTrue(choice.isFinishing());
    }

    private static void fill(UpdatePassword update, String old, String password, String again) {
        ((TextView) update.getView().findViewById(R.id.et_old_pwd)).setText(old);
        ((TextView) update.getView().findViewById(R.id.et_new_pwd)).setText(password);
        ((TextView) update.getView().findViewById(R.id.et_chk_new_pwd)).setText(again);
        update.getView().findViewById(R.id.btn_next).performClick();
    }

    private static void waitForToast(final String text) {
        // Other toasts shown before the expected one do not end the wait, because the text must
        // match exactly.
        Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
