/*
 * Resets a driver's password after the phone number and verification code are received in the
 * fragment arguments under "phone_num" and "code". A tap on the next button checks that the new
 * password and its confirmation are each at least six characters and equal. It then starts
 * TaskUpdatePwd, which MD5-hashes the password and POSTs it with the code and phone number. The
 * progress dialog is created from onProgressUpdate on the UI thread and dismissed in
 * onPostExecute. The server's "Result" field is mapped to a toast, and on "OK" the fragment asks
 * ActivityMain to remove it.
 */
package com.evdevik.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.Toast;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.MD5;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword2 extends Fragment {
    /**
     * Taken from the "phone_num" argument; stays null when the fragment has no arguments.
     */
    private String phoneNum;

    private ActivityMain activity;
    private ProgressDialog mProgressDialog;
    private Button btnGetVercode;
    private CountDownTimer mCountDownTimer;
    /**
     * Verification code from the "code" argument, sent as the verificationCode form field.
     */
    private String code = "";
    private ViewEditText etNewPwd;
    private ViewEditText etChkNewPwd;

    /**
     * Message code for mHandler; the message's arg1 carries the seconds left.
     */
    private static final int WHAT_COUNT_DOWN = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here so the click listener and the task's callbacks can reach ActivityMain; the
        // cast throws ClassCastException if another activity hosts this fragment.
        activity = (ActivityMain) getActivity();
        if (getArguments() != null) {
            phoneNum = getArguments().getString("phone_num");
        }
        code = getArguments().getString("code");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.reset_password_2, container, false);
        etNewPwd = (ViewEditText) layout.findViewById(R.id.et_new_pwd);
        etChkNewPwd = (ViewEditText) layout.findViewById(R.id.et_chk_new_pwd);

        layout.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检验修改密码
                if (etNewPwd.getText().toString().length() < 6) {
                    Utils.toast(activity, "请输入长度大于6位的新密码！", Toast.LENGTH_SHORT);
                } else if (etChkNewPwd.getText().toString().length() < 6) {
                    Utils.toast(activity, "请再次输入新密码！", Toast.LENGTH_SHORT);
                } else if (!TextUtils.equals(etChkNewPwd.getText().toString(), etNewPwd.getText().toString())) {
                    Utils.toast(activity, "新密码输入不一致！！", Toast.LENGTH_SHORT);
                    // On a mismatch only the confirmation field is cleared, so the driver keeps
                    // the first entry and retypes the second.
                    etChkNewPwd.setText("");
                } else {
                    // Each valid tap replaces mTaskUpdatePwd, so the dialog's cancel listener acts
                    // on the task started last.
                    mTaskUpdatePwd = new TaskUpdatePwd();
                    mTaskUpdatePwd.execute();
                }
            }
        });
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer and dismissing the dialog here keeps them from outliving the
        // destroyed fragment.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * For WHAT_COUNT_DOWN, a positive arg1 disables the button and shows the seconds left, e.g. 30
     * gives "30 秒后重新获取". Zero or less re-enables it with its normal label.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_COUNT_DOWN:
                    int left = msg.arg1;
                    if (left > 0) {
                        btnGetVercode.setEnabled(false);
                        btnGetVercode.setText(left + " 秒后重新获取");
                    } else {
                        btnGetVercode.setEnabled(true);
                        btnGetVercode.setText("获取验证码");
                    }
                    break;

                default:
                    break;
            }
        }
    };
    private TaskUpdatePwd mTaskUpdatePwd;

    private class TaskUpdatePwd extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Showing the dialog this way routes its creation through onProgressUpdate on the UI
            // thread; the value 1 itself is ignored.
            publishProgress(1);
            // Only the MD5 hash of the new password leaves the device, read from the text field on
            // the background thread.
            String pwd = MD5.makeMD5Str(etNewPwd.getText().toString());
            // 密码和验证码放在POST表单中（doHttpPost负责编码），不出现在URL里
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("verificationCode", code));
            pairs.add(new BasicNameValuePair("phoneNum", phoneNum));
            pairs.add(new BasicNameValuePair("pwd", pwd));
            String url = "https://erp.taxi-server.example/taxi_driver/chk_verification_code.faces";
            JSONObject result = Utils.doHttpPost(activity, url, pairs);
            return result;
        }

        protected void onProgressUpdate(Integer... values) {
            // 执行后台耗时操作前，首先显示进度对话框
            mProgressDialog = ProgressDialog.show(activity, null, "正在重置密码，请稍候…", false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mTaskUpdatePwd != null) {
                        mTaskUpdatePwd.cancel(true);   // 如果Task还在运行，则先取消它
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
            // Starts as "", so a response without a "Result" key, where getString throws, falls
            // into the server-error branch below.
            String resultCode = "";
            try {
                resultCode = result.getString("Result");
                Log.d("TAG", resultCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Branch order matters: empty or "server_error", then "network_error", then "OK"; any
            // other value is shown verbatim as the toast text.
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                Utils.toast(activity, "修改成功！", Toast.LENGTH_LONG);
                // On success the fragment removes itself through ActivityMain.
                activity.removeFragment(ResetPassword2.this);
            } else {
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }

    }


}
