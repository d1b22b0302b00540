/*
 * Lets a driver see and bind or change the Alipay account used for withdrawals, but only while the
 * stored driver_verify_status is 3. When the view is created for a verified driver, TaskGetAccount
 * fetches the bound account, fills the field, saves it under "wallet_alipay" and locks the field.
 * The single button works as a mode switch. When the field is locked, a tap unlocks it. When it is
 * editable, a tap sends the entry with TaskBindAccount, which saves it to the same preference and
 * closes the fragment on success. Both tasks share mProgressDialog, and onCreate must run first
 * because every path reads activity.prefs.
 */
package com.evdevik.android.taxi.driver.user_center;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

// 支付宝账号管理
public class AlipayManagement extends Fragment {
    private ViewEditText etAccount;
    private ViewEditText etName;
    private ActivityMain activity;
    private ProgressDialog mProgressDialog;
    /**
     * Task references are kept so that a repeat tap, the dialog's cancel listener and onDestroy
     * can cancel the task in flight.
     */
    private TaskBindAccount mTaskBindAccount;
    private TaskGetAccount mTaskGetAccount;
    /**
     * Set only by TaskGetAccount; after a bind succeeds, its emptiness picks the toast wording
     * between "绑定" and "修改".
     */
    private String alipayAccount; // 已绑定的支付宝账号
    private Button btnEnter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.user_center_alipay, container, false);
        etName = (ViewEditText) layout.findViewById(R.id.et_name);
        // The name field is only pre-filled from the "register_name" preference; TaskBindAccount
        // sends that preference value, not whatever is typed into etName.
        String name = activity.prefs.getString("register_name", "");
        etName.setText(name);
        etAccount = (ViewEditText) layout.findViewById(R.id.et_alipay);
        btnEnter = (Button) layout.findViewById(R.id.btn_enter);
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verification is re-read on every tap, so a status change saved elsewhere takes
                // effect without rebuilding the view; any value other than 3 is passed to
                // toastDriverVerifyStatus.
                int driverVerifyStatus = activity.prefs.getInt("driver_verify_status", 0);
                if (driverVerifyStatus != 3) {
                    activity.toastDriverVerifyStatus(driverVerifyStatus);
                } else {
                    // Whether etAccount is enabled acts as the mode flag: enabled means save the
                    // entry, disabled means the first tap only unlocks it.
                    if (etAccount.isEnabled()) {
                        String alipay = etAccount.getText().toString();
                        // Only an empty entry is refused; any non-empty text is sent as is.
                        if (alipay.length() == 0) {
                            Utils.toast(activity, "请输入正确的支付宝账号！", Toast.LENGTH_SHORT);
                        } else {
                            // An earlier bind request is cancelled before the new one starts, so
                            // only one bind runs at a time.
                            if (mTaskBindAccount != null) {
                                mTaskBindAccount.cancel(true);
                                mTaskBindAccount = null;
                            }
                            mTaskBindAccount = new TaskBindAccount();
                            mTaskBindAccount.execute();
                        }
                    } else {
                        setEditable(true);
                    }
                }
            }
        });

        // The same check at view creation decides between locking both fields and loading the
        // bound account from the server.
        int driverVerifyStatus = activity.prefs.getInt("driver_verify_status", 0);
        log("driverVerifyStatus==" + driverVerifyStatus);
        if (driverVerifyStatus != 3) {
            activity.toastDriverVerifyStatus(driverVerifyStatus);
            etName.setEnabled(false);
            etAccount.setEnabled(false);
        } else {
            if (mTaskGetAccount != null) {
                mTaskGetAccount.cancel(true);
                mTaskGetAccount = null;
            }
            mTaskGetAccount = new TaskGetAccount();
            mTaskGetAccount.execute();
        }
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
    }

    /**
     * Toggles only the account field and the button label between save ("保存") and modify ("修改");
     * etName is left as it is.
     */
    private void setEditable(boolean enable) {
        etAccount.setEnabled(enable);
        btnEnter.setText(enable ? "保存" : "修改");
    }

    /**
     * Cancels both tasks and dismisses the shared dialog so no callback or window outlives the
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTaskBindAccount != null) {
            mTaskBindAccount.cancel(true);
            mTaskBindAccount = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mTaskGetAccount != null) {
            mTaskGetAccount.cancel(true);
            mTaskGetAccount = null;
        }
    }

    private void log(String msg) {
        Log.d(getClass().getSimpleName(), msg);
    }

    // 向服务器发送命令，获取支付宝账号
    private class TaskGetAccount extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            publishProgress(1);
            // The driver id comes from the "driver_unique_code" preference, with "" as the
            // default, and is appended to the query string without encoding.
            String driverId = activity.prefs.getString("driver_unique_code", "");
            String url = "https://erp.taxi-server.example/taxi_driver/getBindingWithdrawAcount.jsp?driverId=" + driverId + "&withdrawAcountType=A";
            JSONObject result = Utils.doHttpGet(activity, url);
            return result;
        }

        protected void onProgressUpdate(Integer... values) {
            // 执行后台耗时操作前，首先显示进度对话框
            mProgressDialog = ProgressDialog.show(activity, null, "正在获取，请稍候…", false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mTaskGetAccount != null) {
                        mTaskGetAccount.cancel(true);   // 如果Task还在运行，则先取消它
                    }
                }
            });
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // 执行完后台耗时操作，则进度对话框消失
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // Starts as null, and TextUtils.isEmpty treats null as empty, so a reply without
            // "Result" is reported as a server error.
            String resultCode = null;
            try {
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                try {
                    // Without "accountVsWithdraw" the screen switches to bind mode. With it, an
                    // empty withdrawAcount also gives bind mode and a non-empty one is shown with
                    // the field locked. If withdrawAcount is missing, the screen is left
                    // unchanged.
                    if (result.has("accountVsWithdraw")) {
                        JSONObject accountVsWithdrawJson = result.getJSONObject("accountVsWithdraw");
                        log("accountVsWithdrawJson==" + accountVsWithdrawJson);
                        if (accountVsWithdrawJson != null && accountVsWithdrawJson.has("withdrawAcount")) {
                            String withdrawAcount = accountVsWithdrawJson.getString("withdrawAcount");
                            alipayAccount = withdrawAcount;
                            SharedPreferences.Editor edit = activity.prefs.edit();
                            edit.putString("wallet_alipay", withdrawAcount);
                            // commit writes the preference synchronously, here on the UI thread
                            // inside onPostExecute.
                            edit.commit();
                            if (TextUtils.isEmpty(withdrawAcount)) {
                                activity.setTitle("绑定支付宝");
                                btnEnter.setText("绑定");
                            } else {
                                activity.setTitle("修改支付宝");
                                etAccount.setText(withdrawAcount);
                                btnEnter.setText("修改");
                                setEditable(false);
                            }
                        }
                    } else {
                        activity.setTitle("绑定支付宝");
                        btnEnter.setText("绑定");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.toastServerError(activity);
                }
            } else {
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }

    }

    // 向服务器发送命令，绑定支付宝账号
    private class TaskBindAccount extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            publishProgress(1);
            String driverId = activity.prefs.getString("driver_unique_code", "");
            String driverName = activity.prefs.getString("register_name", "");
            try {
                driverName = URLEncoder.encode(driverName, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String alipay = etAccount.getText().toString();
            try {
                alipay = URLEncoder.encode(alipay, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String url = "https://erp.taxi-server.example/taxi_driver/bindingWithdrawAcount.faces?driverId=" + driverId + "&type=A&withdrawAcountName=" + driverName + "&withdrawAcount=" + alipay;
            JSONObject result = Utils.doHttpGet(activity, url);
            return result;
        }

        protected void onProgressUpdate(Integer... values) {
            // 执行后台耗时操作前，首先显示进度对话框
            mProgressDialog = ProgressDialog.show(activity, null, "正在绑定，请稍候…", false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mTaskBindAccount != null) {
                        mTaskBindAccount.cancel(true);   // 如果Task还在运行，则先取消它
                    }
                }
            });
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // 执行完后台耗时操作，则进度对话框消失
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            String resultCode = null;
            try {
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                // An empty or null alipayAccount means nothing was bound before, so the toast says
                // bind instead of modify.
                Utils.toast(activity, (TextUtils.isEmpty(alipayAccount) ? "绑定" : "修改") + "成功", Toast.LENGTH_LONG);
                // The raw field text, not the URL-encoded form, is what gets stored locally.
                String alipay = etAccount.getText().toString();
                SharedPreferences.Editor edit = activity.prefs.edit();
                edit.putString("wallet_alipay", alipay);
                edit.commit();
                activity.removeFragment(AlipayManagement.this);
                // setEditable still works after removal because the fragment keeps its view
                // references.
                setEditable(false);
            } else {
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }

    }

}
