/*
 * Shows the driver's settings screen as a support-library fragment, with rows that open sub-pages,
 * three switches that change duty options on the server, and rows that check for an update, call
 * the service line or log out. Each network call runs in an AsyncTask: doInBackground builds a GET
 * URL from the host activity's prefs, and onPostExecute reads the "Result" field, shows a toast
 * and, on "OK", updates prefs or the screen. The three switches share one duty-state task field,
 * so a new request cancels the one in flight. The update flow runs from the version check to a
 * dialog, then a FileDownloader thread that reports progress through mHandler, then a signature
 * check of the downloaded APK, then the install prompt. onDestroy dismisses the open dialogs and
 * cancels the tasks.
 */
package com.evdevik.android.taxi.driver.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.downloader.DownloadProgressListener;
import com.evdevik.android.taxi.driver.driver_utils.downloader.FileDownloader;
import com.evdevik.android.taxi.driver.user.Login;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends Fragment {
    /**
     * Host activity, captured in onCreate. Every listener and task uses it to reach prefs,
     * fragment navigation, display metrics and logout, so the fragment must be hosted by an
     * ActivityMain.
     */
    private ActivityMain activity;
    
    /**
     * The switches are kept as fields so TaskSetDriverDutyState.onPostExecute can put one back to
     * its old position when the server does not answer "OK".
     */
    private ToggleButton tbtnOffCar;
    private ToggleButton tbtnReturn;
    private ToggleButton tbtnChangeShifts;
    
    /**
     * Shared by all three tasks. Whichever task shows the wait dialog stores it here, and
     * onPostExecute or onDestroy dismisses it and clears the field.
     */
    private ProgressDialog mProgressDialog;
    
    /**
     * Duty types. They are sent as dutyType in the request URLs and put under "type" in each
     * response, so onPostExecute knows which pref key and which switch to touch.
     */
    public final int OFFCARD_ORDER = 0;
    public final int RETURN_ORDER = 1;
    public final int CHANGE_SHIFTS_ORDER = 2;
    /**
     * Only the latest request of each kind is kept: starting a new one cancels the previous task
     * through these fields, and a cancelled AsyncTask never reaches onPostExecute.
     */
    private TaskSetDriverDutyState mTaskSetDriverDutyState;
    private TaskSetDriverRarelyDuty mTaskSetDriverRarelyDuty;
    
    /**
     * The single custom dialog currently built (service call, logout or upgrade). Each show method
     * overwrites it, and onDestroy dismisses only the latest.
     */
    private AlertDialog dialog;
    
    /**
     * Downloader of the current upgrade run. It is created on the download thread and exited by
     * the next run, by the progress cancel button or after a failed callback.
     */
    private FileDownloader loader;
    
    /**
     * Message code for download progress; arg1 carries the percent computed in onDownloadSize.
     */
    private final int WHAT_UPGRADE_PROGRESS = 101;
    /**
     * Built without a Looper argument, so it is bound to the thread that constructs the fragment,
     * normally the main thread. Download callbacks run on a worker thread and send progress here
     * instead of touching the views themselves.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_UPGRADE_PROGRESS:
                int progress = msg.arg1;
                // These views exist only after showDialogUpgrade has run, hence the null checks.
                if (tvUpgradeProgress != null) {
                    tvUpgradeProgress.setText(progress + "%");
                }
                if (progressBarUpgrade != null) {
                    progressBarUpgrade.setProgress(progress);
                }
                break;
            default:
                break;
            }
        }
    };
    
    
    private TaskGetVersion mTaskGetVersion;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast makes the activity's fields and navigation methods reachable; a host of any
        // other type throws ClassCastException here.
        activity = (ActivityMain) getActivity();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, 
            @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.settings, container, false);
        
        // Fallback label used when Utils.getPackageInfo gives no info.
        String versionName = "V1.0";
        PackageInfo info = Utils.getPackageInfo(activity);
        if (info != null) {
            versionName = info.versionName;
        }
        ((TextView) layout.findViewById(R.id.tv_version)).setText("V" + versionName);
        
        layout.findViewById(R.id.item_off_car_order).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.addFragment(new OffCarOrder());
                    }
                });
        layout.findViewById(R.id.item_back_way).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.addFragment(new ReturnOrder());
            }
        });
        layout.findViewById(R.id.item_change_driver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.addFragment(new ChangeShiftsOrder());
            }
        });
        layout.findViewById(R.id.item_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap cancels the running check before starting a new one, so only the
                // newest check reaches onPostExecute and can open the upgrade dialog.
                if (mTaskGetVersion != null) {
                    mTaskGetVersion.cancel(true);
                    mTaskGetVersion = null;
                }
                mTaskGetVersion = new TaskGetVersion();
                mTaskGetVersion.execute();
            }
        });
        layout.findViewById(R.id.item_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogCallService();
            }
        });
        
        layout.findViewById(R.id.item_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.addFragment(new About());
            }
        });
        layout.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogConfirmLogout();
            }
        });
        
        tbtnOffCar = (ToggleButton) layout.findViewById(R.id.tbtn_offcar_order);
        // The stored state is applied before the listener is attached, so restoring it here does
        // not send a request.
        tbtnOffCar.setChecked(activity.prefs.getBoolean("settings_offcar_enabled", false));
        tbtnOffCar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // without a phone number, open the setup page and undo the toggle
                String offCarPhoneNum = activity.prefs.getString(
                            "settings_offcar_phone_num", "");
                if (TextUtils.isEmpty(offCarPhoneNum)) {
                    activity.addFragment(new OffCarOrder());
                    buttonView.setChecked(!isChecked);
                } else {
                    // The XOR below is true only when the new position differs from the stored
                    // one. The rollback in TaskSetDriverDutyState.onPostExecute sets the switch
                    // back to the stored value, so that callback ends here with equal values and
                    // sends nothing. For example, stored false and the user checks: true ^ false
                    // sends isOn=1; the server fails, the switch is set to false, and false ^
                    // false stops.
                    boolean offCarEnabled = activity.prefs.getBoolean(
                            "settings_offcar_enabled", false);
                    if (isChecked ^ offCarEnabled) { // if state is not equal to it
                        // The three switches share this field, so changing one switch cancels a
                        // request still pending for another.
                        if (mTaskSetDriverDutyState != null) {
                            mTaskSetDriverDutyState.cancel(true);
                            mTaskSetDriverDutyState = null;
                        }
                        mTaskSetDriverDutyState = new TaskSetDriverDutyState();
                        // Passed as params[0] = duty type and params[1] = 1 or 0 for the requested
                        // position.
                        mTaskSetDriverDutyState.execute(OFFCARD_ORDER, isChecked ? 1 : 0);
                    }
                }
            }
        });
        
        tbtnReturn = (ToggleButton) layout.findViewById(R.id.tbtn_return);
        tbtnReturn.setChecked(activity.prefs.getBoolean(
                "settings_return_enabled", false));
        tbtnReturn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern as the off-car switch, but keyed on the return address. An empty
                // address opens ReturnOrder and reverts the switch.
                String returnAddr = activity.prefs.getString("settings_return_addr", "");
                if (TextUtils.isEmpty(returnAddr)) {
                    activity.addFragment(new ReturnOrder());
                    buttonView.setChecked(!isChecked);
                } else {
                    boolean returnEnabled = activity.prefs.getBoolean(
                            "settings_return_enabled", false);
                    if (isChecked ^ returnEnabled) { // if state is not equal to it
                        if (mTaskSetDriverDutyState != null) {
                            mTaskSetDriverDutyState.cancel(true);
                            mTaskSetDriverDutyState = null;
                        }
                        mTaskSetDriverDutyState = new TaskSetDriverDutyState();
                        mTaskSetDriverDutyState.execute(RETURN_ORDER, isChecked ? 1 : 0);
                    }
                }
            }
        });
        
        tbtnChangeShifts = (ToggleButton) layout.findViewById(R.id.tbtn_change_shifts);
        tbtnChangeShifts.setChecked(activity.prefs.getBoolean("settings_change_shifts_enabled", false));
        tbtnChangeShifts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern, keyed on the change-shifts address. An empty address opens
                // ChangeShiftsOrder and reverts the switch.
                String changeShiftsAddr = activity.prefs.getString("settings_change_shifts_addr", "");
                if (TextUtils.isEmpty(changeShiftsAddr)) {
                    activity.addFragment(new ChangeShiftsOrder());
                    buttonView.setChecked(!isChecked);
                } else {
                    boolean chnageShiftsEnabled = activity.prefs.getBoolean(
                            "settings_change_shifts_enabled", false);
                    if (isChecked ^ chnageShiftsEnabled) { // if state is not equal to it
                        if (mTaskSetDriverDutyState != null) {
                            mTaskSetDriverDutyState.cancel(true);
                            mTaskSetDriverDutyState = null;
                        }
                        mTaskSetDriverDutyState = new TaskSetDriverDutyState();
                        mTaskSetDriverDutyState.execute(CHANGE_SHIFTS_ORDER, 
                                        isChecked ? 1 : 0);
                    }
                }
            }
        });
        
        return layout;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the windows tied to the activity and cancels pending tasks, so their
        // onPostExecute does not run against a destroyed fragment.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (mTaskSetDriverDutyState != null) {
            mTaskSetDriverDutyState.cancel(true);
            mTaskSetDriverDutyState = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mTaskSetDriverRarelyDuty != null) {
            mTaskSetDriverRarelyDuty.cancel(true);
            mTaskSetDriverRarelyDuty = null;
        }
        if (mTaskGetVersion != null) {
            mTaskGetVersion.cancel(true);
            mTaskGetVersion = null;
        }
    }
    
    @SuppressLint("NewApi")
    private void showDialogCallService() {
        // The themed Builder(Context, int) constructor is used only from ICE_CREAM_SANDWICH on,
        // which is what the NewApi suppression covers; older devices use the default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog = new AlertDialog.Builder(activity, 
                    AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        } else {
            dialog = new AlertDialog.Builder(activity).create();
        }
        // Inflated with no parent, because setView makes the dialog's window its container.
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
        ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
        tvQuestion.setText("您要拨打" + getResources().getString(R.string.app_name) + "客服电话吗？");
        Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
        btnDialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Closes the dialog first, then passes the service number from resources to
                // Utils.call.
                Utils.call(activity, getResources().getString(R.string.service_number));
            }
        });
        dialog.setView(layout);
        dialog.show();
        // Width is 80% of the screen width; for example, 1080 px gives 864 px. It is set after
        // show(), when the dialog window exists, and the height wraps the content.
        dialog.getWindow().setLayout(
                (int) (activity.mDisplayMetrics.widthPixels * 0.8f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * Public entry that sends the full set of duty details for the given type. Any earlier request
     * of this kind is cancelled first.
     */
    public void runTaskSetDriverRarelyDuty(int type) {
        if (mTaskSetDriverRarelyDuty != null) {
            mTaskSetDriverRarelyDuty.cancel(true);
            mTaskSetDriverRarelyDuty = null;
        }
        mTaskSetDriverRarelyDuty = new TaskSetDriverRarelyDuty();
        mTaskSetDriverRarelyDuty.execute(type);
    }
    
    /**
     * Sends every stored detail (phone number, address, radius, change time, advance time) in one
     * request. onPostExecute shows a toast for the outcome and, on "OK", removes the top fragment.
     */
    private class TaskSetDriverRarelyDuty extends AsyncTask<Integer, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Integer... params) {
            String driverId = activity.prefs.getString("driver_unique_code", "");
            String phoneNo = activity.prefs.getString("settings_offcar_phone_num", "");
            String address = activity.prefs.getString("settings_return_addr", "");
            int radius = activity.prefs.getInt("settings_return_radius", 0);
            // The address is the return address unless the type is CHANGE_SHIFTS_ORDER, which uses
            // the change-shifts address instead.
            if (params[0] == CHANGE_SHIFTS_ORDER) {
                address = activity.prefs.getString("settings_change_shifts_addr", "");
            }
            // The address is URL-encoded as UTF-8 so spaces and non-ASCII text survive in the
            // query string; if encoding throws, the raw text is kept.
            try {
                address = URLEncoder.encode(address, "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // Both times are sent as stored strings, empty when unset; the advance time goes out
            // as sliceTime.
            String changeTime = activity.prefs.getString("settings_change_shifts_time", "");
            String timeInAdvance = activity.prefs.getString("settings_change_shifts_time_in_advance", "");
            
            String url = "https://api.example/?module=Driver&action=SetDriverRarelyDuty&driverId=" + driverId
                             + "&dutyType=" + params[0] + "&phoneNo=" + phoneNo
                             + "&address=" + address + "&radius=" + radius
                             + "&changeTime=" + changeTime + "&sliceTime=" + timeInAdvance;
            JSONObject result = Utils.doHttpsGet(activity, url);
            
            try {
                // Tags the response with the duty type, in the same way as TaskSetDriverDutyState.
                result.put("type", params[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog = ProgressDialog.show(activity, null,
                    "正在设置，请稍候…", false, true, 
                    new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (mTaskSetDriverDutyState != null) {
                        mTaskSetDriverDutyState.cancel(true);
                    }
                }
            });
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // Declared outside the try so the catch can show whatever Result was read, which is
            // null when reading failed.
            String resultCode = null;
            try {
                // The value is not used; a response without "type" throws here into the catch.
                result.getInt("type");
                resultCode = result.getString("Result");
                if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                    Utils.toastServerError(activity);
                } else if (TextUtils.equals(resultCode, "network_error")) {
                    Utils.toastNetworkError(activity);
                } else if (TextUtils.equals(resultCode, "OK")) {
                    Utils.toast(activity, "设置成功！", Toast.LENGTH_SHORT);
                    
                    // On success the top fragment is removed from the activity's stack.
                    activity.removeTopFragment();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }
    
    /**
     * Sends one switch change: doInBackground tags the response with the type and the requested
     * state, and onPostExecute either saves the new state or puts the switch back.
     */
    private class TaskSetDriverDutyState extends AsyncTask<Integer, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Integer... params) {
            String driverId = activity.prefs.getString("driver_unique_code", "");
            String url = "https://api.example/?module=Driver&action=SetDriverDutyState&driverId=" + driverId
                    + "&dutyType=" + params[0] + "&isOn=" + params[1];
            
            JSONObject result = Utils.doHttpsGet(activity, url);
            
            try {
                result.put("type", params[0]);
                // Stores the requested position as a boolean, so isOn 1 becomes true.
                result.put("state", params[1] == 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            return result;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog = ProgressDialog.show(activity, null,
                    "正在设置，请稍候…", false, true, 
                    new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (mTaskSetDriverDutyState != null) {
                        mTaskSetDriverDutyState.cancel(true);
                    }
                }
            });
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            
            boolean enabled = false;
            int type = 0;
            String resultCode = null;
            try {
                // The task added "state" and "type" to the response before returning it. They are
                // read first so the block after the catch knows which toggle to restore.
                enabled = result.getBoolean("state");
                type = result.getInt("type");
                resultCode = result.getString("Result");
                if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                    Utils.toastServerError(activity);
                } else if (TextUtils.equals(resultCode, "network_error")) {
                    Utils.toastNetworkError(activity);
                } else if (TextUtils.equals(resultCode, "OK")) {
                    // Only an "OK" reply writes the new position to prefs, and the listener's next
                    // XOR check compares against this value.
                    SharedPreferences.Editor edit = activity.prefs.edit();
                    if (type == OFFCARD_ORDER) {
                        edit.putBoolean("settings_offcar_enabled", enabled);
                    } else if (type == RETURN_ORDER) {
                        edit.putBoolean("settings_return_enabled", enabled);
                    } else if (type == CHANGE_SHIFTS_ORDER) {
                        edit.putBoolean("settings_change_shifts_enabled", enabled);
                    }
                    // commit writes synchronously, so the pref is updated before any later switch
                    // callback reads it.
                    edit.commit();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
            // Any outcome other than "OK", including an exception after "type" was read, sets the
            // switch opposite to the requested state. For example, requested true with
            // network_error leads to setChecked(false).
            if (!TextUtils.equals(resultCode, "OK")) {
                // set previous state
                if (type == OFFCARD_ORDER) {
                    tbtnOffCar.setChecked(!enabled);
                } else if (type == RETURN_ORDER) {
                    tbtnReturn.setChecked(!enabled);
                } else if (type == CHANGE_SHIFTS_ORDER) {
                    tbtnChangeShifts.setChecked(!enabled);
                }
            }
        }
    }
    
    
    @SuppressLint("NewApi")
    private void showDialogConfirmLogout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog = new AlertDialog.Builder(activity, 
                    AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        } else {
            dialog = new AlertDialog.Builder(activity).create();
        }
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
        ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((TextView) layout.findViewById(R.id.tv_question)).setText("您确定要退出当前账号？");
        Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
        btnDialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.logout();
                activity.replaceFragment(new Login());
            }
        });
        dialog.setView(layout);
        dialog.show();
        dialog.getWindow().setLayout(
                (int) (activity.mDisplayMetrics.widthPixels * 0.8f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    
    @SuppressLint("NewApi")
    private void showDialogUpgrade(String newVersionName, String intro,
                                    String fileSize, final String downloadURL) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog = new AlertDialog.Builder(activity, 
                    AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        } else {
            dialog = new AlertDialog.Builder(activity).create();
        }
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout_upgrade,
                null);
        final LinearLayout layoutPrompt = (LinearLayout) layout.findViewById(R.id.layout_1);
        final LinearLayout layoutProgress = (LinearLayout) layout.findViewById(R.id.layout_2);
        ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView tvNewVersionName = (TextView) layout.findViewById(R.id.tv_version_name);
        tvNewVersionName.setText(newVersionName);
        TextView tvFileSize = (TextView) layout.findViewById(R.id.tv_file_size);
        tvFileSize.setText(fileSize);
        
        TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
        tvQuestion.setText(intro);
        Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
        btnDialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutPrompt.setVisibility(View.GONE);
                layoutProgress.setVisibility(View.VISIBLE);
                
                new Thread() {
                    public void run() {
                        // The APK is saved as driver.apk in the app's external files directory.
                        // Any downloader left from an earlier run is exited before a new one
                        // starts.
                        final File dir = activity.getApplicationContext().getExternalFilesDir(null);
                        if (loader != null) {
                            loader.exit();
                            loader = null;
                        }
                        loader = new FileDownloader(activity, downloadURL,
                                dir, "driver.apk", 1);
                        loader.download(new DownloadProgressListener() {
                            @Override
                            public void onDownloadSize(long size) {
                                log("onDownloadSize(" + size + ")");
                                // The percent uses long arithmetic because size * 100 stays long.
                                // For example, 1,536,000 of 6,144,000 bytes gives 25 without int
                                // overflow.
                                int fileSize = loader.getFileSize();
                                log("fileSize:" + fileSize);
                                int progress = (int) ((size * 100) / fileSize);
                                // Completion is detected when the reported size reaches the total;
                                // the file is then checked before the install prompt.
                                if (size == fileSize) {
                                    String apkPath = dir.getAbsolutePath()
                                                    + File.separator + "driver.apk";
                                    // A file that fails the check is deleted, the loader exited
                                    // and the prompt panel restored; return skips the final
                                    // progress message.
                                    if (isSignedLikeThisApp(apkPath)) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                            dialog = null;
                                        }
                                        Utils.showInstall(activity, apkPath);
                                    } else {
                                        new File(apkPath).delete();
                                        if (loader != null) {
                                            loader.exit();
                                        }
                                        Utils.toast(activity, "下载失败！", Toast.LENGTH_SHORT);
                                        // View changes go through runOnUiThread because this
                                        // callback runs on the download thread.
                                        activity.runOnUiThread(new Runnable() { public void run() {
                                            layoutPrompt.setVisibility(View.VISIBLE);
                                            layoutProgress.setVisibility(View.GONE);
                                        }});
                                        return;
                                    }
                                }
                                
                                // Progress leaves the worker thread as a message, and mHandler
                                // updates the bar and the percent label.
                                Message msg = mHandler.obtainMessage(WHAT_UPGRADE_PROGRESS);
                                msg.arg1 = progress;
                                msg.sendToTarget();
                            }
                            
                            @Override
                            public void onDownloadingInterrupted() {
                                if (loader != null) {
                                    loader.exit();
                                }
                                Utils.toast(activity, "下载失败！", Toast.LENGTH_SHORT);
                                activity.runOnUiThread(new Runnable() { public void run() {
                                    layoutPrompt.setVisibility(View.VISIBLE);
                                    layoutProgress.setVisibility(View.GONE);
                                }});
                            }
                            
                            @Override
                            public void onDownloadStartError() {
                                if (loader != null) {
                                    loader.exit();
                                }
                                Utils.toast(activity, "下载失败！", Toast.LENGTH_SHORT);
                                activity.runOnUiThread(new Runnable() { public void run() {
                                    layoutPrompt.setVisibility(View.VISIBLE);
                                    layoutProgress.setVisibility(View.GONE);
                                }});
                            }
                        });
                    }
                }.start();
            }
        });
        
        // Stored in fields so mHandler can reach them. Each new upgrade dialog replaces them.
        progressBarUpgrade = (ProgressBar) layout.findViewById(R.id.progressBar_upgrade);
        tvUpgradeProgress = (TextView) layout.findViewById(R.id.tv_upgrade_progress);
        btnUpgradeCancel = (Button) layout.findViewById(R.id.btn_cancel2);
        // Cancelling during the download exits the loader, resets the panels and closes the
        // dialog.
        btnUpgradeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loader != null) {
                    loader.exit();
                }
                layoutPrompt.setVisibility(View.VISIBLE);
                layoutProgress.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        
        dialog.setView(layout);
        dialog.show();
        dialog.getWindow().setLayout(
                (int) (activity.mDisplayMetrics.widthPixels * 0.8f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * Views of the latest upgrade dialog, null until showDialogUpgrade runs.
     */
    private ProgressBar progressBarUpgrade;
    private TextView tvUpgradeProgress;
    private Button btnUpgradeCancel;
    
    /**
     * Asks the server for the current release, compares it with the installed version name and
     * either opens the upgrade dialog or shows a toast.
     */
    private class TaskGetVersion extends AsyncTask<Integer, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Integer... params) {
            // publishProgress makes onProgressUpdate run on the main thread, where the cancellable
            // wait dialog is shown; cancelling the dialog cancels this task.
            publishProgress(1);
            String url = "https://api.example/?module=User&action=GetVesionNow&platform=0&productType=2";
            JSONObject result = Utils.doHttpsGet(activity, url);
            
            return result;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog = ProgressDialog.show(activity, null,
                    "正在检查更新，请稍候…", false, true, 
                    new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (mTaskGetVersion != null) {
                        mTaskGetVersion.cancel(true);
                    }
                }
            });
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            
            String resultCode = null;
            try {
                resultCode = result.getString("Result");
                if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                    Utils.toastServerError(activity);
                } else if (TextUtils.equals(resultCode, "network_error")) {
                    Utils.toastNetworkError(activity);
                } else if (TextUtils.equals(resultCode, "OK")) {
                    // Msg must carry VersionNo, Introductions, DownloadHttp and FileSize; a
                    // missing key throws into the catch, which shows the Result text.
                    JSONObject msg = result.getJSONObject("Msg");
                    String newVersionName = msg.getString("VersionNo");
                    String intro = msg.getString("Introductions");
                    String downloadURL = msg.getString("DownloadHttp");
                    String fileSize = msg.getString("FileSize");
                    String versionName = Utils.getPackageInfo(activity).versionName;
                    // Only a newer server version counts, the names compared part by part as
                    // numbers (Utils.compareVersion).
                    if (Utils.compareVersion(versionName, newVersionName) < 0) {
                        showDialogUpgrade(newVersionName, intro, fileSize, downloadURL);
                    } else {
                        Utils.toast(activity, "已是最新版", Toast.LENGTH_LONG);
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }
    
    /**
     * Debug log tagged with the class's simple name.
     */
    private void log(String msg) {
        Log.d(getClass().getSimpleName(), msg);
    }
    
    /**
     * Returns true only when the archive at apkPath parses, declares this app's package name and
     * carries a non-empty signature array equal, element by element and in order, to the installed
     * app's. For example, an APK for another package is refused even with matching signatures.
     * NameNotFoundException yields false.
     */
    private boolean isSignedLikeThisApp(String apkPath) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            return archive != null && archive.signatures != null && installed.signatures != null
                    && archive.signatures.length > 0
                    && TextUtils.equals(archive.packageName, activity.getPackageName())
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
}
