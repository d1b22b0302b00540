/*
 * Runs the first step of driver password recovery: the user enters a phone number, types a
 * 4-character image code, requests an SMS code and submits it. Once the image-code field holds
 * exactly 4 characters, TaskChkNum asks the server to accept them, and only its success turns the
 * get-code button orange and enables it. That button runs TaskChkPhoneNum, whose success starts a
 * 120-second CountDownTimer; the timer posts ticks through mHandler, which relabels the button and
 * re-enables it at zero. The next button runs TaskChkVercode, and its success replaces this
 * fragment with ResetPassword2, passing the SMS code and phone number. Each task shows a
 * cancelable progress dialog held in the shared mProgressDialog field.
 */
package com.evdevik.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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
 * 找回密码
 */
public class ResetPassword1 extends Fragment {

    /**
     * Message id posted by every countdown timer and handled by mHandler; arg1 carries the
     * remaining whole seconds.
     */
    private static final int WHAT_COUNT_DOWN = 101;

    /**
     * Cast from getActivity in onCreate, so the fragment must be hosted by an ActivityMain; its
     * prefs, toasts and fragment add/remove methods are used throughout.
     */
    private ActivityMain activity;
    /**
     * Supplies the key mixed into the MD5 signature sent with phone-number requests.
     */
    private DriverApp myApp;

    private ViewEditText etPhoneNum;
    private ViewEditText etVercode;
    private Button btnGetVercode;
    /**
     * Image-code input; reaching exactly four characters triggers the server check that gates the
     * get-code button.
     */
    private ViewEditText etCode;
    private ImageView imgCode;

    /**
     * Current countdown; a running one is cancelled before a new one starts, and onDestroy cancels
     * it.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * One dialog slot shared by all tasks; each task's onPostExecute dismisses it and sets it back
     * to null.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Task references read by the dialogs' cancel listeners to stop the matching request.
     */
    private TaskChkVercode mTaskChkVercode;
    private TaskGetVercode mTaskGetVercode;
    private TaskChkPhoneNum mTaskChkPhoneNum;
    private TaskChkNum mTaskChkNum;

    private AsyncImageLoader loader = AsyncImageLoader.getInstance();

    /**
     * Becomes true once a focus with a valid-length phone number has loaded a picture; after that
     * the focus listener's first branch no longer runs.
     */
    private boolean focused = false;
    /**
     * Phone number in use when the image code was last sent for checking, null before the first
     * check; the focus listener loads a new picture when the phone field no longer matches it.
     */
    private String mPhoneNum = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (ActivityMain) getActivity();
        myApp = (DriverApp) activity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.reset_password_1, container, false);

        etPhoneNum = (ViewEditText) layout.findViewById(R.id.et_phone_num);
        // Prefill order: the saved registration number first; if it is absent or empty, the number
        // Utils reads from the device.
        String phoneNum = activity.prefs.getString("register_phone_num", "");
        if (TextUtils.isEmpty(phoneNum)) phoneNum = Utils.getPhoneNum(activity);
        etPhoneNum.setText(phoneNum);

        etVercode = (ViewEditText) layout.findViewById(R.id.et_vercode);
        btnGetVercode = (Button) layout.findViewById(R.id.btn_get_vercode);
        btnGetVercode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Phone numbers are checked only by length: at least 11 characters, with no digit
                // check.
                if (etPhoneNum.getText().toString().length() < 11) {
                    Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
                } else {
                    // Disabled before the task starts so a second tap cannot send a second
                    // request; failure paths in TaskChkPhoneNum re-enable it, and on success the
                    // countdown does so at zero.
                    btnGetVercode.setEnabled(false);
                    new TaskChkPhoneNum().execute();
                }
            }
        });
        // Starts grey and disabled; only a successful TaskChkNum turns it orange and enables it.
        btnGetVercode.setBackgroundResource(R.drawable.btn_grey_bg);
        btnGetVercode.setEnabled(false);

        layout.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both inputs are checked only by length, at least 11 for the phone and at least 4
                // for the SMS code; the task is stored in mTaskChkVercode so its dialog's cancel
                // listener can stop it.
                if (etPhoneNum.getText().toString().length() < 11) {
                    Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
                } else if (etVercode.getText().toString().length() < 4) {
                    Utils.toast(activity, "请输入正确的短信验证码！", Toast.LENGTH_SHORT);
                } else {
                    mTaskChkVercode = new TaskChkVercode();
                    mTaskChkVercode.execute();
                }
            }
        });

        etCode = (ViewEditText) layout.findViewById(R.id.et_code);
        etCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On the first focus, a too-short phone number shows a toast and returns without
                // setting focused, so the next focus tries again.
                if (!focused && hasFocus) {
                    if (etPhoneNum.getText().toString().length() < 11) {
                        Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
                        return;
                    }
                    loadPic(etPhoneNum.getText().toString());
                    focused = true;
                }
                // Compares with the number last used for a code check; with mPhoneNum still null
                // any number differs, so the very first focus can load the picture in both
                // branches.
                if (!TextUtils.equals(mPhoneNum, etPhoneNum.getText().toString())) {
                    if (etPhoneNum.getText().toString().length() < 11) {
                        Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
                    } else {
                        loadPic(etPhoneNum.getText().toString());
                    }
                }
            }
        });
        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly four characters starts a check and records the phone number used; any
                // other length, including deleting a character after a successful check, greys out
                // and disables the get-code button again.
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

        imgCode = (ImageView) layout.findViewById(R.id.img_code);
        // Tapping the picture fetches a new one for the current number.
        imgCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etPhoneNum.getText().toString().length() < 11) {
                    Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
                } else {
                    loadPic(etPhoneNum.getText().toString());
                }
            }
        });

        return layout;
    }

    public void loadPic(String mobile) {
        // Random value in [1000, 100000) appended to the URL, so repeated requests for the same
        // number use distinct addresses.
        double random = Math.random() * 99000 + 1000;
        String imageUrl = "https://api.taxi-app.example/common/image.faces?tel=" + mobile
                + "&random=" + random;
        loadImage(imgCode, imageUrl, R.drawable.refresh_code);
    }

    private void loadImage(ImageView imageView, String url, int id) {
        try {
            // The refresh_code placeholder is set first so an older picture does not stay visible
            // while the new one loads.
            imageView.setImageResource(id);
            CallbackImpl callbackImpl = new CallbackImpl(imageView);
            // A non-null return is shown at once; a null return leaves the placeholder, with the
            // CallbackImpl handed to the loader as the path for a later image.
            Drawable cacheImage = loader.loadDrawable(url, callbackImpl, false);
            if (cacheImage != null) {
                imageView.setImageDrawable(cacheImage);
            }
        } catch (Exception e) {
            // Any failure here is only logged; the placeholder stays.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling stops further ticks from relabelling the button once the fragment is
        // destroyed.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Requests the SMS code: sends the phone number, the typed image code, an MD5 signature of the
     * number with the app key, and isDriver=1.
     */
    private class TaskChkPhoneNum extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            // publishProgress makes onProgressUpdate run on the UI thread, which shows the dialog
            // before the blocking request starts.
            publishProgress(1);
            // 获取验证码
            String key = MD5Util.getParamsMd5(etPhoneNum.getText().toString(), myApp.getMd5Key());
            String url = "https://api.taxi-app.example"
                    + "/taxi_passenger/sms_phonenum.faces?phoneNum="
                    + etPhoneNum.getText().toString()
                    + "&checkNum=" + etCode.getText().toString()
                    + "&key=" + key + "&isDriver=1";
            // This response is read for "code" and "msg", unlike TaskChkNum and TaskChkVercode,
            // which read "Result" and "Msg".
            JSONObject result = Utils.doHttpGetCodeMsg(activity, url);
            Log.d("TAG", result.toString());
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The dialog is cancelable; cancelling it calls cancel on the task stored in
            // mTaskChkPhoneNum, if that field is set.
            mProgressDialog = ProgressDialog.show(activity, null, "正在检查手机号是否已注册，请稍候…", false,
                    true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mTaskChkPhoneNum != null) {
                                mTaskChkPhoneNum.cancel(true);
                            }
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

            // These stay empty if a key is missing, because getString throws JSONException; an
            // empty code is then handled like server_error.
            String resultCode = "";
            String resultMsg = "";
            try {
                Log.d("TAGS", result.toString());
                resultCode = result.getString("code");
                resultMsg = result.getString("msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Every branch except success re-enables the button with its original label so the
            // user can retry.
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
                btnGetVercode.setEnabled(true);
                btnGetVercode.setText("获取验证码");
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
                btnGetVercode.setEnabled(true);
                btnGetVercode.setText("获取验证码");
            } else if (TextUtils.equals(resultCode, "1")) {
                // 开始进行验证码的处理
                Log.d("TAGS", "开始进行验证码的处理");

                btnGetVercode.setEnabled(false);
                btnGetVercode.setText("120 秒");
                // An earlier timer is cancelled so two timers never post to the same button.
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                    mCountDownTimer = null;
                }
                // 120100 ms with 1000 ms ticks: the first tick comes with about 120100 ms left,
                // and 120100 / 1000 = 120, so the label starts at 120 seconds.
                mCountDownTimer = new CountDownTimer(1000 * 120 + 100, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
                        // Integer division truncates, for example 59950 ms becomes 59.
                        msg.arg1 = (int) (millisUntilFinished / 1000);
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onFinish() {
                        // Posting 0 makes the handler restore the label and enable the button.
                        Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
                        msg.arg1 = 0;
                        mHandler.sendMessage(msg);
                    }
                };
                mCountDownTimer.start();
            } else {
                // 手机号码未注册或是错误
                Utils.toast(activity, resultMsg, Toast.LENGTH_LONG);
                // Any other code, such as an unregistered number, shows the server's message and
                // lets the user try again.
                btnGetVercode.setEnabled(true);
                btnGetVercode.setText("获取验证码");
            }
        }
    }

    /**
     * Checks the image code against the phone number; its success is the only path in this class
     * that enables the get-code button and gives it the orange background.
     */
    private class TaskChkNum extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            publishProgress(1);
            String url = "https://api.taxi-app.example" + "/taxi_driver/chk_verification_code.faces?checkNum="
                    + etCode.getText().toString()
                    + "&phoneNum="
                    + etPhoneNum.getText().toString();
            JSONObject result = Utils
                    .doHttpGet(activity, url);
            Log.d("TAGmm", result.toString());
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog = ProgressDialog.show(activity, null, "正在校验验证码，请稍候…", false,
                    true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mTaskChkNum != null) {
                                mTaskChkNum.cancel(true);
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

            String resultCode = "";
            try {
                // Expected shape: a "Result" string and, on OK, a "Msg" object with its own "code"
                // and "msg".
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                // 开始进行验证码的处理
                try {
                    JSONObject resMsg = result.getJSONObject("Msg");
                    // getJSONObject throws rather than returning null when "Msg" is missing, so
                    // that case ends in the catch below.
                    if (resMsg != null) {
                        String code = resMsg.getString("code");
                        // Only inner code "1" enables the button; otherwise the server message is
                        // shown and the button stays disabled as afterTextChanged left it.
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
                // Any other Result is shown as text, and the SMS-code field is cleared and
                // focused.
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
                etVercode.setText("");
                etVercode.requestFocus();
            }
        }
    }

    /**
     * Submits the SMS code with the phone number and image code to the same endpoint as
     * TaskChkNum, adding verificationCode.
     */
    private class TaskChkVercode extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            publishProgress(1);
            String url = "https://api.taxi-app.example" + "/taxi_driver/chk_verification_code.faces?verificationCode="
                    + etVercode.getText().toString()
                    + "&phoneNum="
                    + etPhoneNum.getText().toString()
                    + "&checkNum="
                    + etCode.getText().toString();
            JSONObject result = Utils
                    .doHttpGet(activity, url);
            Log.d("TAGmm", result.toString());
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog = ProgressDialog.show(activity, null, "正在校验验证码，请稍候…", false,
                    true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mTaskChkVercode != null) {
                                mTaskChkVercode.cancel(true);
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
            } else if (TextUtils.equals(resultCode, "OK")) {
                // 开始进行验证码的处理
                try {
                    JSONObject json = result.getJSONObject("Msg");
                    String code = json.getString("code");
                    if ("1".equals(code)) {
                        // This fragment is removed before ResetPassword2 is added; "code" and
                        // "phone_num" are the argument keys the next step receives.
                        activity.removeFragment(ResetPassword1.this);

                        ResetPassword2 fragment = new ResetPassword2();
                        Bundle args = new Bundle();
                        args.putString("code", etVercode.getText().toString());
                        args.putString("phone_num", etPhoneNum.getText().toString());
                        fragment.setArguments(args);
                        activity.addFragment(fragment);
                    } else {
                        Utils.toast(activity, json.getString("msg"), Toast.LENGTH_LONG);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
                etVercode.setText("");
                etVercode.requestFocus();
            }
        }
    }

    /**
     * Sends a signed phone-number request and then starts the countdown whatever the response
     * says.
     */
    @Deprecated
    private class TaskGetVercode extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            publishProgress(1);
            String phoneNum = etPhoneNum.getText().toString();
            String key = MD5Util.getParamsMd5(phoneNum, myApp.getMd5Key());
            Log.d("TAG", key);
            String url = "https://api.taxi-app.example" + "/taxi_driver/chk_phone_num.faces?phoneNum="
                    + phoneNum + "&key=" + key;
            JSONObject result = Utils.doHttpGet(activity, url);
            Log.d("REG", result.toString());
            Log.d("TAGS", "该方法已经进来了");
            Log.d("TAGS", result.toString());
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            btnGetVercode.setText("正在获取…");
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The result is not read; the countdown starts after every request.
            btnGetVercode.setEnabled(false);
            btnGetVercode.setText("120 秒");
            Utils.toast(activity, "验证码已发送，测试使用：1234！", Toast.LENGTH_SHORT);
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
            mCountDownTimer = new CountDownTimer(1000 * 120 + 100, 1000) {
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

    /**
     * Created during field initialisation, so it binds to the Looper of the thread that constructs
     * the fragment; both countdown timers send here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_COUNT_DOWN: {
                    int countDown = msg.arg1;
                    // Positive seconds keep the button disabled with a seconds label; 0 restores
                    // the label and enables it, and the background is not changed here.
                    if (countDown > 0) {
                        btnGetVercode.setEnabled(false);
                        btnGetVercode.setText(countDown + " 秒");
                    } else {
                        btnGetVercode.setEnabled(true);
                        btnGetVercode.setText("获取验证码");
                    }
                    break;
                }
            }
        }
    };

}
