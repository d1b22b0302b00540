/*
 * Runs the first registration step: the user enters a phone number, an image captcha code, an SMS
 * code and a password twice, and accepts the agreement. Focusing the captcha field or tapping the
 * image loads a captcha for the number. Typing a four-character code runs TaskChkNum, which
 * enables the get-code button when the server accepts it. That button runs TaskChkPhoneNum, which
 * requests the SMS and starts a 120-second countdown that reaches the button through mHandler.
 * Next validates the form locally, then TaskChkVercode checks the SMS code, and goNext saves the
 * number and password to preferences and shows Register2.
 */
package com.evdevik.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.DriverApp;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.AsyncImageLoader;
import com.evdevik.android.taxi.driver.driver_utils.CallbackImpl;
import com.evdevik.android.taxi.driver.driver_utils.MD5Util;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第一步：验证手机号码跟短信验证码
 */
public class Register1 extends Fragment {
    /**
     * Host activity, cast in onCreate. It is also given a reference to this fragment through its
     * register1 field.
     */
    private ActivityMain activity;
    /**
     * Application object; it supplies the MD5 key that TaskChkPhoneNum uses to sign its request.
     */
    private DriverApp myApp;

    private ViewEditText etPhoneNum;
    private Button btnGetVercode;
    private ViewEditText etVercode;
    private ViewEditText etPwd;
    private ViewEditText etPwdRp;
    private CheckBox cbAgreement;
    private Button btnNext;
    /**
     * A single dialog reference shared by TaskChkPhoneNum, TaskChkVercode and TaskChkNum: each one
     * shows a dialog into it in onProgressUpdate and dismisses and clears it in onPostExecute.
     */
    private ProgressDialog mProgressDialog;
    private TaskGetVercode mTaskGetVercode;
    private TaskChkVercode mTaskChkVercode;
    private TaskChkPhoneNum mTaskChkPhoneNum;
    private TaskChkNum mTaskChkNum;

    /**
     * Message code the countdown timers use to post the seconds remaining to mHandler.
     */
    private static final int WHAT_COUNT_DOWN = 101;
    /**
     * Holds the one running resend countdown. Any earlier timer is cancelled before a new one is
     * made, and onDestroy cancels it.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Set on each Next click: true when the entered number equals the saved register_phone_num,
     * and in that case the SMS code length check is skipped.
     */
    private boolean phoneNumberChecked;
    private AsyncImageLoader loader = AsyncImageLoader.getInstance();
    private ImageView imgCode;
    private ViewEditText etCode;
    /**
     * Becomes true after the first focus gain on the captcha field has loaded an image, so the
     * first-focus branch runs only once.
     */
    private boolean focused;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment. It turns countdown messages into button state: arg1 = 37 gives a
     * disabled button reading "37 秒", and arg1 = 0 re-enables it with its original label.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_COUNT_DOWN:
                    int secondsLeft = msg.arg1;
                    if (secondsLeft > 0) {
                        btnGetVercode.setEnabled(false);
                        btnGetVercode.setText(secondsLeft + " 秒");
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
    /**
     * Phone number captured when a four-character captcha code is submitted. The focus listener
     * compares the field against it and reloads the captcha if the number has changed since; it
     * starts as null.
     */
    private String mPhoneNum = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be an ActivityMain, or it throws ClassCastException.
        activity = (ActivityMain) getActivity();
        activity.register1 = this;
        myApp = (DriverApp) activity.getApplication();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.register_1, container, false);
        etPhoneNum = (ViewEditText) layout.findViewById(R.id.et_phone_num);
        // Prefills the number saved by an earlier goNext. When none is saved, the empty default
        // makes it fall back to Utils.getPhoneNum.
        String phoneNum = activity.prefs.getString("register_phone_num", "");

        if (TextUtils.isEmpty(phoneNum)) {
            phoneNum = Utils.getPhoneNum(activity);
        }
        etPhoneNum.setText(phoneNum);
        etVercode = (ViewEditText) layout.findViewById(R.id.et_vercode);
        etPwd = (ViewEditText) layout.findViewById(R.id.et_pwd);
        etPwdRp = (ViewEditText) layout.findViewById(R.id.et_pwd_rp);
        cbAgreement = (CheckBox) layout.findViewById(R.id.checkBox1);

        btnGetVercode = (Button) layout.findViewById(R.id.btn_get_vercode);
        btnGetVercode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a length of at least 11 characters is checked here, not the content.
                if (etPhoneNum.getText().toString().length() < 11) {
                    Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
                    return;
                }
                // Disables the button before the request and cancels any earlier request, so
                // repeated taps do not stack SMS sends.
                btnGetVercode.setEnabled(false);
                if (mTaskChkPhoneNum != null) {
                    mTaskChkPhoneNum.cancel(true);
                    mTaskChkPhoneNum = null;
                }
                mTaskChkPhoneNum = new TaskChkPhoneNum();
                mTaskChkPhoneNum.execute();
            }
        });
        // Starts grey and disabled. Only a successful TaskChkNum turns it orange and enables it.
        btnGetVercode.setBackgroundResource(R.drawable.btn_grey_bg);
        btnGetVercode.setEnabled(false);

        btnNext = (Button) layout.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks are made in order: phone length, SMS code length, password length,
                // password repeat, agreement. The first failure shows a toast and stops the click.
                if (etPhoneNum.getText().toString().length() < 11) {
                    Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
                    return;
                }
                // Check with phone number
                String oldPhoneNum = activity.prefs.getString("register_phone_num", "");
                phoneNumberChecked = TextUtils.equals(etPhoneNum.getText().toString(), oldPhoneNum);

                // A number already saved from an earlier registration skips the SMS code length check
                if (!phoneNumberChecked) {
                    if (etVercode.getText().toString().length() < 4) {
                        Utils.toast(activity, "请输入正确的短信验证码！", Toast.LENGTH_SHORT);
                        return;
                    }
                }
                if (!(etPwd.getText().toString().length() >= 6)) {
                    Utils.toast(activity, "请输入长度大于6位的密码！", Toast.LENGTH_SHORT);
                    return;
                }
                // The repeat field is compared untrimmed against the trimmed password, so for a
                // password of "abc123 " the repeat must be "abc123".
                if (!etPwdRp.getText().toString().equals(etPwd.getText().toString().trim())) {
                    Utils.toast(activity, "两次输入密码不一致！", Toast.LENGTH_SHORT);
                    return;
                }
                if (!cbAgreement.isChecked()) {
                    Utils.toast(activity, "阅读并同意 使用协议才能注册", Toast.LENGTH_LONG);
                    return;
                }
                phoneNumberChecked = true;
                // Cancels any verification still running before starting a fresh one.
                if (mTaskChkVercode != null) {
                    mTaskChkVercode.cancel(true);
                    mTaskChkVercode = null;
                }
                mTaskChkVercode = new TaskChkVercode();
                mTaskChkVercode.execute();
            }
        });
        etCode = (ViewEditText) layout.findViewById(R.id.et_code);

        // On the first focus gain it loads the captcha once a full-length number is present.
        // Separately, on any focus change, it reloads whenever the field differs from mPhoneNum.
        // Because mPhoneNum is null until a code has been typed, both blocks can run on that first
        // focus gain.
        etCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!focused && hasFocus) {
                    if (etPhoneNum.getText().toString().length() < 11) {
                        Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
                        return;
                    }
                    loadPic(etPhoneNum.getText().toString());
                    focused = true;
                }
                if (!TextUtils.equals(mPhoneNum, etPhoneNum.getText().toString())) {
                    if (etPhoneNum.getText().toString().length() < 11) {
                        Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
                        return;
                    }
                    loadPic(etPhoneNum.getText().toString());
                }
            }
        });
        etCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly four characters stores the current number and starts a captcha check.
                // Any other length greys out and disables the get-code button again, so editing an
                // accepted code relocks it.
                if (s.toString().length() == 4) {
                    mPhoneNum = etPhoneNum.getText().toString();
                    mTaskChkNum = new TaskChkNum();
                    mTaskChkNum.execute();
                } else {
                    btnGetVercode.setBackgroundResource(R.drawable.btn_grey_bg);
                    btnGetVercode.setEnabled(false);
                }
            }
        });

        // Tapping the image fetches a fresh captcha for the current number.
        imgCode = (ImageView) layout.findViewById(R.id.img_code);
        imgCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etPhoneNum.getText().toString().length() < 11) {
                    Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
                    return;
                }
                loadPic(etPhoneNum.getText().toString());
            }
        });
        return layout;
    }

    public void loadPic(String mobile) {
        // The value lies between 1000 and about 10,000,000, so each request URL differs. For
        // example, Math.random() = 0.5 gives 0.5 × 9,999,000 + 1000 = 5,000,500.0, appended as
        // "5000500.0".
        double random = Math.random() * 9.999E06 + 1000.0;
        String imageUrl = "https://host.example/common/image.faces?tel=" + mobile + "&random=" + random;
        loadImage(imgCode, imageUrl, R.drawable.refresh_code);
    }

    /**
     * Shows the placeholder first. If the loader returns a cached drawable at once, that drawable
     * replaces the placeholder; otherwise the image view is handed to CallbackImpl for a later
     * result.
     */
    private void loadImage(ImageView imageView, String url, int drawableId) {
        try {
            imageView.setImageResource(drawableId);
            CallbackImpl callbackImpl = new CallbackImpl(imageView);
            Drawable cacheImage = loader.loadDrawable(url, callbackImpl, false);
            if (cacheImage != null) {
                imageView.setImageDrawable(cacheImage);
            }

        } catch (Exception e) {
            // Any failure is only printed, and the placeholder stays in view.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mTaskChkPhoneNum != null) {
            mTaskChkPhoneNum.cancel(true);
            mTaskChkPhoneNum = null;
        }
        if (mTaskChkVercode != null) {
            mTaskChkVercode.cancel(true);
            mTaskChkVercode = null;
        }
    }

    /**
     * Asks the server to send the SMS code. It passes the number, the captcha code and an MD5
     * signature of the number. The reply carries a Result status and a Msg payload.
     */
    private class TaskChkPhoneNum extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Publishing progress moves the dialog creation onto the main thread through
            // onProgressUpdate.
            publishProgress(1);
            String phone = etPhoneNum.getText().toString();
            // Only the phone number and the application key go into the signature, not the captcha
            // code.
            String md5 = MD5Util.getParamsMd5(phone, myApp.getMd5Key());
            String url = "https://host.example/taxi_passenger/sms_phonenum.faces?phoneNum=" +
                    etPhoneNum.getText().toString() + "&checkNum=" + etCode.getText().toString() + "&key=" + md5 + "&isDriver=0";
            JSONObject result = Utils.doHttpGet(activity, url);
            // Calls toString on the result, so doHttpGet is expected to return an object, not
            // null.
            Log.d("REG", result.toString());
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The dialog can be cancelled. Cancelling it cancels the task, and AsyncTask then
            // calls onCancelled instead of onPostExecute.
            mProgressDialog = ProgressDialog.show(activity, null, "正在发送，请稍候…", false, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mTaskChkPhoneNum != null)
                                mTaskChkPhoneNum.cancel(true);
                        }
                    });
            btnGetVercode.setEnabled(false);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            String resultCode = null;
            try {
                // If Result is missing, resultCode stays null and the empty check below treats it
                // as a server error.
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
                btnGetVercode.setEnabled(true);
                btnGetVercode.setText("获取验证码");
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
                btnGetVercode.setEnabled(true);
                btnGetVercode.setText("获取验证码");
            } else if (TextUtils.equals(resultCode, "OK")) {
                try {
                    // Here Msg is a JSON string that is parsed a second time, for example
                    // "{\"code\":\"1\"}". TaskChkNum instead reads Msg directly as an object.
                    JSONObject resObj = new JSONObject(result.getString("Msg"));

                    // Code "1" means the SMS was sent. Any other code shows the server's msg text
                    // and re-enables the button.
                    if ("1".equals(resObj.getString("code"))) {
                        // SMS sent: start the resend countdown
                        if (mTaskGetVercode != null) {
                            mTaskGetVercode.cancel(true);
                            mTaskGetVercode = null;
                        }
                        btnGetVercode.setEnabled(false);
                        btnGetVercode.setText("120 秒");
                        if (mCountDownTimer != null) {
                            mCountDownTimer.cancel();
                            mCountDownTimer = null;
                        }
                        // 120100 ms rather than 120000 ms so that the first tick, which fires at
                        // once with about 120100 ms left, shows 120 rather than 119. The ticks
                        // then count down each second, and onFinish posts 0 to re-enable the
                        // button.
                        mCountDownTimer = new CountDownTimer(120100, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
                                msg.arg1 = (int) (millisUntilFinished / 1000);
                                mHandler.sendMessage(msg);
                            }

                            @Override
                            public void onFinish() {
                                Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
                                msg.arg1 = 0;
                                mHandler.sendMessage(msg);

                            }
                        };
                        mCountDownTimer.start();
                    } else {
                        Utils.toast(activity, resObj.getString("msg"), Toast.LENGTH_LONG);
                        btnGetVercode.setEnabled(true);
                    }
                } catch (Exception e) {
                    // A JSON error here is only printed. The button keeps the disabled state set
                    // when it was clicked.
                    e.printStackTrace();
                }
            } else {
                // Any other Result value is itself shown as the toast text.
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
                btnGetVercode.setEnabled(true);
                btnGetVercode.setText("获取验证码");
            }
        }
    }

    /**
     * Alternative SMS request sent with doHttpsGet. On an OK Result it starts the same 120-second
     * countdown, without reading a nested code.
     */
    private class TaskGetVercode extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            publishProgress(1);
            String url = "https://host.example"
                    + "&module=Public&action=SendAuthCode&type=0&PhoneNo=" + etPhoneNum.getText().toString();
            JSONObject result = Utils.doHttpsGet(activity, url);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Shows "正在获取…" on the disabled button while the request runs.
            btnGetVercode.setText("正在获取…");
            btnGetVercode.setEnabled(false);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            String resultCode = null;
            try {
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
                btnGetVercode.setEnabled(true);
                btnGetVercode.setText("获取验证码");
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
                btnGetVercode.setEnabled(true);
                btnGetVercode.setText("获取验证码");
            } else if (TextUtils.equals(resultCode, "OK")) {
                btnGetVercode.setEnabled(false);
                btnGetVercode.setText("120 秒");
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                    mCountDownTimer = null;
                }
                mCountDownTimer = new CountDownTimer(120100, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
                        msg.arg1 = (int) (millisUntilFinished / 1000);
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onFinish() {
                        Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
                        msg.arg1 = 0;
                        mHandler.sendMessage(msg);

                    }
                };
                mCountDownTimer.start();
            }
        }
    }

    /**
     * Verifies the SMS code for the number. Its reply is flat code and msg fields read with
     * doHttpGetCodeMsg, unlike the Result and Msg envelope of the other tasks.
     */
    private class TaskChkVercode extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            publishProgress(1);
            String url = "https://host.example/taxi_driver/chk_verification_code.faces?verificationCode="
                    + etVercode.getText().toString() + "&phoneNum=" + etPhoneNum.getText().toString();
            JSONObject result = Utils.doHttpGetCodeMsg(activity, url);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Cancelling this dialog cancels the verification, so goNext is not reached.
            mProgressDialog = ProgressDialog.show(activity, null, "正在校验验证码，请稍候…", false, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mTaskChkVercode != null)
                                mTaskChkVercode.cancel(true);
                        }
                    });
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            Log.d("XXW", "Register1--->" + result);
            String resultCode = null;
            String resultMsg = null;
            try {
                // Both fields are read in one try block: if code is missing, msg is never read; if
                // only msg is missing, resultMsg stays null.
                resultCode = result.getString("code");
                resultMsg = result.getString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "1")) {// OK
                goNext();
            } else {
                // Any other code shows the server message, clears the SMS code and refocuses it
                // for a new entry.
                Utils.toast(activity, resultMsg, Toast.LENGTH_LONG);
                etVercode.setText("");
                etVercode.requestFocus();
            }
        }
    }

    public void goNext() {
        // Writes the number and password under the keys that onCreateView and the Next click read
        // back. commit writes synchronously before Register2 is added.
        log("goNext()");
        SharedPreferences.Editor edit = activity.prefs.edit();
        edit.putString("register_phone_num", etPhoneNum.getText().toString());
        edit.putString("register_pwd", etPwd.getText().toString());
        edit.commit();

        activity.addFragment(new Register2());
    }

    private void log(String s) {
        Log.e("ActivityMain", s);
    }

    /**
     * Checks the image captcha code for the current number. Acceptance unlocks the get-code
     * button, which is the only place in this fragment that enables it from its initial state.
     */
    private class TaskChkNum extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            publishProgress(1);
            String url = "https://host.example/taxi_driver/chk_verification_code.faces?checkNum="
                    + etCode.getText().toString() + "&phoneNum=" + etPhoneNum.getText().toString() + "&isLogin=0";


            JSONObject result = Utils.doHttpGet(activity, url);
            Log.d("TAGmm", result.toString());

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Cancelling this dialog cancels the captcha check, so the get-code button stays
            // locked.
            mProgressDialog = ProgressDialog.show(activity, null, "正在校验验证码，请稍候…", false, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mTaskChkNum != null)
                                mTaskChkNum.cancel(true);
                        }
                    });
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // Starts as an empty string, so a missing Result falls into the server-error branch.
            String resultCode = "";
            try {
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);

            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {// OK
                try {
                    JSONObject resMsg = result.getJSONObject("Msg");
                    if (resMsg != null) {
                        String code = resMsg.getString("code");
                        // Code "1" makes the button orange and enabled. Any other code shows the
                        // server message and leaves the button grey and disabled.
                        if ("1".equals(code)) {
                            btnGetVercode.setBackgroundResource(R.drawable.btn_orange_bg);
                            btnGetVercode.setEnabled(true);
                        } else {

                            Utils.toast(activity, resMsg.getString("msg"), Toast.LENGTH_LONG);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else {
                // An unexpected Result is shown as the toast text, and the SMS code field is
                // cleared and refocused.
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
                etVercode.setText("");
                etVercode.requestFocus();
            }
        }
    }
}
