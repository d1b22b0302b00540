/*
 * Lets the driver withdraw wallet money to the account saved under the wallet_alipay preference.
 * onCreateView fills the name and account from preferences, then checks the typed amount against
 * the balance given through setBalance. An amount that passes opens showDialogConfirm, and its
 * confirm button starts TaskWithdraw. That task shows a cancelable progress dialog and sends the
 * driver code, account and amount as a GET query. onPostExecute turns the Result field into a
 * toast and, on OK, asks ActivityMain to remove this fragment; onDestroy releases the task and
 * dialog these steps share.
 */
package com.evdevik.android.taxi.driver.wallet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawToAlipay extends Fragment{

    /**
     * Set in onCreate, which the fragment lifecycle runs before onCreateView, so the prefs reads
     * there and in TaskWithdraw can rely on it.
     */
    private ActivityMain activity;
    private AlertDialog dialog;
    private ProgressDialog mProgressDialog;
    /**
     * Holds at most one withdrawal request; confirming again cancels the previous task before
     * storing the new one.
     */
    private TaskWithdraw mTaskWithdraw;

    private String balance;
    private ViewEditText etName;
    private ViewEditText etAccount;
    private ViewEditText etValue;

    /**
     * Balance used as the upper limit for a withdrawal; it is parsed as a double when Confirm is
     * pressed, and counts as 0 when it is empty or was never set.
     */
    public void setBalance(String balance){
        this.balance = balance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wallet_withdraw_to_alipay, container, false);

        etName = (ViewEditText) view.findViewById(R.id.et_name);
        etAccount = (ViewEditText) view.findViewById(R.id.et_account);
        etValue = (ViewEditText) view.findViewById(R.id.et_value);

        // These fields are display only: TaskWithdraw reads wallet_alipay from prefs again rather
        // than reading etAccount.
        String name = activity.prefs.getString("register_name", "");
        String account = activity.prefs.getString("wallet_alipay", "");
        etName.setText(name);
        etAccount.setText(account);

        view.findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and the first failure toasts and returns: empty text,
                // unparsable text, then an amount above the balance. With balance "100.5", "100.5"
                // passes because it is not greater, while "120" is rejected.
                String value = etValue.getText().toString();
                if(value.length() == 0){
                    Utils.toast(activity, "请输入提现金额！", Toast.LENGTH_SHORT);
                    return;
                }

                double amount;
                try {
                    amount = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    Utils.toast(activity, "请输入正确的提现金额！", Toast.LENGTH_SHORT);
                    return;
                }
                double balanceValue = TextUtils.isEmpty(balance) ? 0 : Double.parseDouble(balance);
                if(amount > balanceValue){
                    Utils.toast(activity, "余额不足。", Toast.LENGTH_SHORT);
                    return;
                }
                // The raw text goes on to the dialog and the request, not the parsed double, so
                // "050" is shown and sent exactly as typed.
                showDialogConfirm(value);
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        activity = (ActivityMain)getActivity();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no toast or
        // removeFragment runs for a destroyed fragment; dismissing the dialog keeps its window
        // from outliving the activity.
        if(mTaskWithdraw != null){
            mTaskWithdraw.cancel(true);
            mTaskWithdraw = null;
        }
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
    }

    @SuppressLint("NewApi")
    private void showDialogConfirm(final String value){

        // The themed Builder constructor needs API 14, which is why the NewApi lint check is
        // suppressed; older devices use the plain builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        else
            dialog = new AlertDialog.Builder(activity).create();

        View v = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
        ImageButton ibtnClose = (ImageButton) v.findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView tvQuestion = (TextView) v.findViewById(R.id.tv_question);
        String question = "您将提现" + value + "元到支付宝";
        // The fixed prefix is four characters, so the range 4 to 4 + value.length() covers just
        // the amount. For "50" that is 4 to 6, passed with the money_orange color.
        tvQuestion.setText(Utils.colorString(4, 4 + value.length(), question, getResources().getColor(R.color.money_orange)));

        Button btnDialogCancel = (Button) v.findViewById(R.id.btn_cancel);
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btnDialogEnter = (Button) v.findViewById(R.id.btn_enter);
        btnDialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any earlier request is cancelled and dropped first, so only the newest
                // confirmation's result reaches onPostExecute.
                dialog.dismiss();
                if(mTaskWithdraw != null){
                    mTaskWithdraw.cancel(true);
                    mTaskWithdraw = null;
                }
                mTaskWithdraw = new TaskWithdraw();
                mTaskWithdraw.execute(value);
            }
        });

        dialog.setView(v);
        dialog.show();
        // Sized after show() to 80% of the screen width, so 1080 px gives 864, while the height
        // wraps the content.
        dialog.getWindow().setLayout((int)(activity.mDisplayMetrics.widthPixels * 0.8f), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private class TaskWithdraw extends AsyncTask<String, Integer, JSONObject>{

        @Override
        protected JSONObject doInBackground(String... params) {

            // doInBackground runs off the UI thread, so the progress dialog is shown from
            // onProgressUpdate, which this call triggers on the UI thread.
            publishProgress(1);

            String driverId = activity.prefs.getString("driver_unique_code", "");
            String driverAccount = activity.prefs.getString("wallet_alipay", "");
            String amount = params[0];

            // Percent-encoding keeps spaces or & inside the account or amount from splitting the
            // query. If UTF-8 were reported unsupported, the raw values would be sent.
            try {
                driverAccount = URLEncoder.encode(driverAccount, "utf-8");
                amount = URLEncoder.encode(amount, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String url = "https://erp.service.example/taxi_driver/driverWithDraw.faces";
            url += ("?driverId=" + driverId);
            // A is this fragment's account type code; the bank and weixin fragments send their own
            // codes to the same endpoint.
            url += ("&withdrawAcountType=" + "A");
            url += ("&withdrawAcount=" + driverAccount);
            url += ("&wallet=" + amount);

            JSONObject result = Utils.doHttpGet(activity, url);

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog = ProgressDialog.show(activity, null, "正在提交，请稍候…", false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(mTaskWithdraw != null)
                        mTaskWithdraw.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            if(mProgressDialog != null){
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // A missing Result key throws JSONException and leaves strResult null, which the first
            // branch treats like server_error.
            String strResult = null;
            try {
                strResult = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(TextUtils.isEmpty(strResult) || TextUtils.equals(strResult, "server_error")){
                Utils.toastServerError(activity);
            } else if(TextUtils.equals(strResult, "network_error")){
                Utils.toastNetworkError(activity);
            } else if(TextUtils.equals(strResult, "OK")){
                Utils.toast(activity, "提现请求完成", Toast.LENGTH_LONG);
                activity.removeFragment(WithdrawToAlipay.this);
            } else{
                Utils.toast(activity, strResult, Toast.LENGTH_LONG);
            }
        }
    }
}
