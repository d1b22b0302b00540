/*
 * Runs end-to-end tests on the Settings page opened from ActivityMain's menu. Each test uses its
 * own driver phone, so backend state is kept apart. Duty pages save to BackendSettings.duties
 * under the driver's id, with index 0 for the off-car order, 1 for the return order and 2 for the
 * change-shifts order, and each switch also writes a prefs flag. The update checks change the
 * static BackendAccounts.versionNo and set it back in finally. The last test dials the service
 * number and logs out.
 */
package com.evdevik.android.taxi.driver.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.Host;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditTextSuggestion;
import com.evdevik.android.taxi.driver.user.Login;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import standin.BackendAccounts;
import standin.BackendSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The driver logged in, with Settings opened through ActivityMain's menu. */
    private static ActivityMain openSettings(String phone) {
        ActivityMain activity = Host.loggedIn(phone);
        activity.findViewById(R.id.btn_title_menu).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf("设置"));
        Host.waitForTop(activity, Settings.class);
        return activity;
    }

    /**
     * Passes only when the latest toast matches, not any earlier one.
     */
    private static void waitForToast(final String text) {
        Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The driver's duty of this type as the backend holds it. */
    private static JSONObject duty(ActivityMain activity, int type) {
        return BackendSettings.duties.get(activity.getCurDriver().getId())[type];
    }

    @Test
    public void offCarOrderIsSavedAndSwitchedOn() throws Exception {
        final ActivityMain activity = openSettings("13800001801");
        final ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.tbtn_offcar_order);
        // On a duty that is not yet set up, the first click opens OffCarOrder and leaves the
        // toggle off.
        toggle.performClick();
        OffCarOrder page = Host.waitForTop(activity, OffCarOrder.class);
        assertFalse(toggle.isChecked());
        ((EditText) page.getView().findViewById(R.id.et_phone_num)).setText("13900001801");
        page.getView().findViewById(R.id.btn_save).performClick();
        Host.waitForTop(activity, Settings.class);
        assertEquals("设置成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("13900001801", duty(activity, 0).getString("phoneNo"));

        // Now that the duty is saved, the click switches it on, both in prefs and in the backend.
        toggle.performClick();
        Host.waitFor(() -> activity.prefs.getBoolean("settings_offcar_enabled", false));
        assertTrue(duty(activity, 0).getBoolean("isOn"));
    }

    @Test
    public void returnAndChangeShiftsOrdersAreSavedWithSuggestedAddressesAndSwitchedOn() throws Exception {
        final ActivityMain activity = openSettings("13800001806");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5366);
        fix.setLongitude(114.0597);
        // Gives the fix the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.waitFor(() -> "深圳市".equals(activity.mService.getThisCity()));

        activity.findViewById(R.id.tbtn_return).performClick();
        View page = Host.waitForTop(activity, ReturnOrder.class).getView();
        final ViewEditTextSuggestion returnAddr = (ViewEditTextSuggestion) page.findViewById(R.id.et_addr);
        returnAddr.setText("深圳北站");
        // A typed address that matches a suggestion counts as picked, which makes the text valid.
        Host.waitFor(() -> returnAddr.isTextValid());
        ((SeekBar) page.findViewById(R.id.seekBar1)).setProgress(3);
        page.findViewById(R.id.btn_save).performClick();
        Host.waitForTop(activity, Settings.class);
        // The saved address is the picked suggestion's comma-joined tag.
        assertEquals("深圳市,龙华区,深圳北站", duty(activity, 1).getString("address"));
        assertEquals(3, duty(activity, 1).getInt("radius"));
        activity.findViewById(R.id.tbtn_return).performClick();
        Host.waitFor(() -> activity.prefs.getBoolean("settings_return_enabled", false));
        assertTrue(duty(activity, 1).getBoolean("isOn"));

        activity.findViewById(R.id.item_change_driver).performClick();
        page = Host.waitForTop(activity, ChangeShiftsOrder.class).getView();
        final ViewEditTextSuggestion shiftAddr = (ViewEditTextSuggestion) page.findViewById(R.id.et_addr);
        shiftAddr.setText("深圳站");
        // The tag being set is the same signal as isTextValid.
        Host.waitFor(() -> shiftAddr.getTag() != null);
        ((TimePicker) page.findViewById(R.id.timePicker1)).setCurrentHour(18);
        ((EditText) page.findViewById(R.id.et_time_in_advance)).setText("30");
        page.findViewById(R.id.btn_save).performClick();
        Host.waitForTop(activity, Settings.class);
        assertEquals("深圳市,罗湖区,深圳站", duty(activity, 2).getString("address"));
        assertEquals("18:20", duty(activity, 2).getString("changeTime"));
        assertEquals(30, duty(activity, 2).getInt("sliceTime"));
        activity.findViewById(R.id.tbtn_change_shifts).performClick();
        Host.waitFor(() -> activity.prefs.getBoolean("settings_change_shifts_enabled", false));
        assertTrue(duty(activity, 2).getBoolean("isOn"));
    }

    @Test
    public void aRefusedSwitchPutsTheToggleBack() {
        // a number left on this phone by an earlier driver: the backend holds no 下车单 for this one
        final ActivityMain activity = openSettings("13800001802");
        // With a number already stored, the click asks the backend to switch on; the wait passes
        // once the toggle ends up unchecked.
        activity.prefs.edit().putString("settings_offcar_phone_num", "13900001802").commit();
        final ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.tbtn_offcar_order);
        toggle.performClick();
        Host.waitFor(() -> !toggle.isChecked());
        assertFalse(activity.prefs.getBoolean("settings_offcar_enabled", false));
    }

    @Test
    public void updateCheckFindsNoNewerVersionOrADownloadRefused() {
        ActivityMain activity = openSettings("13800001803");
        activity.findViewById(R.id.item_upgrade).performClick();
        // With the backend's default version, the check reports that no newer version exists.
        waitForToast("已是最新版");

        try {
            // older, though its parts run together to a bigger number (1810 against 191)
            BackendAccounts.versionNo = "1.8.10";
            // Clearing the toasts stops the next wait from passing on the earlier, identical
            // toast.
            ShadowToast.reset();
            activity.findViewById(R.id.item_upgrade).performClick();
            waitForToast("已是最新版");
            // A newer version opens the upgrade dialog showing its name.
            BackendAccounts.versionNo = "2.0.0";
            activity.findViewById(R.id.item_upgrade).performClick();
            Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_version_name) != null);
            AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("2.0.0", Host.text(upgrade.findViewById(R.id.tv_version_name)));
            // Starting the download ends in the failure toast.
            upgrade.findViewById(R.id.btn_enter).performClick();
            waitForToast("下载失败！");
            // back on the prompt page; the download thread does not touch the views itself
            Host.waitFor(() -> upgrade.findViewById(R.id.layout_2).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, upgrade.findViewById(R.id.layout_1).getVisibility());
            // No partial APK is left in the external files directory.
            assertFalse(new File(activity.getExternalFilesDir(null), "driver.apk").exists());
        } finally {
            // versionNo is static and shared, so it is set back even when an assert fails.
            BackendAccounts.versionNo = "1.9.1";
        }
    }

    @Test
    public void aboutChecksItsVersionAndInstallsTheDownload() {
        final ActivityMain activity = openSettings("13800001805");
        activity.findViewById(R.id.item_about).performClick();
        View check = Host.waitForTop(activity, About.class).getView().findViewById(R.id.layout_check_update);
        check.performClick();
        waitForToast("已是最新版");

        try {
            BackendAccounts.versionNo = "1.8.10";
            ShadowToast.reset();
            check.performClick();
            waitForToast("已是最新版");
            BackendAccounts.versionNo = "2.0.0";
            check.performClick();
            Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_enter) != null);
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_enter).performClick();
            // peek leaves the intent in place, so the get below can still take it.
            Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The download is handed over as a VIEW intent with the APK MIME type.
            assertEquals("application/vnd.android.package-archive", install.getType());
        } finally {
            BackendAccounts.versionNo = "1.9.1";
        }
    }

    @Test
    public void callsTheServiceNumberAndLogsOutToLogin() {
        ActivityMain activity = openSettings("13800001804");
        activity.findViewById(R.id.item_phone).performClick();
        // Confirming starts ACTION_DIAL with a tel: URI for the service number; DIAL only opens
        // the dialer and places no call.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_enter).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + activity.getString(R.string.service_number), dial.getDataString());

        // Confirming logout brings Login to the top and removes driver_unique_code from prefs.
        activity.findViewById(R.id.btn_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_enter).performClick();
        Host.waitForTop(activity, Login.class);
        assertFalse(activity.prefs.contains("driver_unique_code"));
    }
}
