/*
 * Fetches the driver's withdrawal history from a server and shows it as a list. onCreateView binds
 * a ListView to MyAdapter and starts TaskGetData, which shows a cancellable progress dialog, does
 * an HTTP GET keyed by the stored driver code, and then, on the UI thread, maps the reply's
 * "Result" field to a toast or parses the rows into WithdrawalRecord objects. listRecord is the
 * state the task and the adapter share: the task replaces its contents and the adapter reads it on
 * every getCount and getView call. onDestroy closes the dialog and cancels the task. AccountType
 * maps numeric account type and bank codes to an icon and a label.
 */
package com.evdevik.android.taxi.driver.wallet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that lists the driver's withdrawal records. It fetches them once per view creation and
 * shows them through MyAdapter, which reads listRecord directly.
 */
public class WithdrawalDetails extends Fragment {
    /**
     * Set in onCreate by casting the host, so the host must be an ActivityMain; the task reads its
     * prefs and uses it as the Context for dialogs and toasts.
     */
    private ActivityMain activity;

    private MyAdapter adapter;
    /**
     * Set in onProgressUpdate and cleared in onPostExecute or onDestroy; null means no dialog is
     * showing.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Kept so that a new view creation, the dialog's cancel listener and onDestroy can cancel the
     * running task.
     */
    private TaskGetData mTaskGetData;
    /**
     * Written only from onPostExecute and read by MyAdapter, so both sides stay on the UI thread.
     */
    private ArrayList<WithdrawalRecord> listRecord = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (ActivityMain) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so the container's layout params are not applied to the
        // returned view.
        View layout = inflater.inflate(R.layout.listview, null);
        layout.findViewById(R.id.tv_hint).setVisibility(View.GONE);
        ListView listView = (ListView) layout.findViewById(R.id.listview);

        adapter = new MyAdapter(activity);
        listView.setAdapter(adapter);

        // Cancels any earlier task before starting a new one, so that when the view is recreated
        // only one task goes on to fill listRecord and show a dialog.
        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
        mTaskGetData = new TaskGetData();
        mTaskGetData.execute();

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the dialog so it does not stay on screen after the fragment is gone.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }

        // A task cancelled before it finishes has onCancelled called instead of onPostExecute, so
        // it no longer toasts or touches listRecord after destroy.
        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
    }

    private void log(String txt) {
        Log.d(getClass().getSimpleName(), txt);
    }

    /**
     * AsyncTask
     * 获取司机提现明细
     */
    private class TaskGetData extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Runs onProgressUpdate on the UI thread to show the dialog; the value 1 is not read
            // there.
            publishProgress(1);

            // Falls back to an empty string when no driver code is stored; the code is appended to
            // the query as is.
            String driverId = activity.prefs.getString("driver_unique_code", "");
            String url = "https://erp.taxi-operator.example/taxi_driver/GetWithDrawDetail.faces?driverId=" + driverId;

            JSONObject json = Utils.doHttpGet(activity, url);
            return json;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The dialog is cancelable, so the back key closes it and the listener cancels the
            // task, which then skips onPostExecute.
            mProgressDialog = ProgressDialog.show(activity, null, "正在获取，请稍候…", false, true, new
                    DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (mTaskGetData != null) {
                                mTaskGetData.cancel(true);
                            }
                        }
                    });
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Dismissed before any branch below, so no result path leaves the dialog on screen.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // Stays null when "Result" is missing; TextUtils.isEmpty treats null as empty, so such
            // a reply falls into the server error branch.
            String resultCode = null;
            try {
                resultCode = json.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                try {
                    // widthDrawList
                    if (json.has("widthDrawList")) {
                        JSONArray arrList = json.optJSONArray("widthDrawList");
                        // The rows are read into a new list and replace the shown ones only when
                        // all are read, so a failed refresh keeps showing the previous rows.
                        ArrayList<WithdrawalRecord> rows = new ArrayList<>();
                        for (int i = 0; i < arrList.length(); i++) {
                            JSONObject jObj = arrList.getJSONObject(i);

                            // Later passed to Time.set, which reads it as epoch milliseconds.
                            long time = jObj.getLong("withDrawTime");
                            double money = jObj.getDouble("widthdrawValue");


                            // accountVsWithdraw
                            JSONObject accountVsWithdrawJson = jObj.getJSONObject("accountVsWithdraw");
                            // getString throws when a key is missing, so one bad row sends the
                            // whole parse to the catch below and nothing replaces the shown rows.
                            String account = accountVsWithdrawJson.getString("withdrawAcount");
                            // Defaults to empty, so an "H" row without bankCode shows only the
                            // prefix text.
                            String bank = "";
                            if (accountVsWithdrawJson.has("bankCode")){
                                bank = accountVsWithdrawJson.getString("bankCode");
                            }
                            String withdrawType = accountVsWithdrawJson.getString("withdrawType");

                            // Left null when the status name is absent; the adapter then shows an
                            // empty status.
                            String status = null;
                            if (jObj.has("withDrawStatusName")) {
                                status = jObj.getString("withDrawStatusName");
                            }

                            rows.add(new WithdrawalRecord(time, withdrawType, bank, account, money, status));
                        }

                        listRecord.clear();
                        listRecord.addAll(rows);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // Runs whether or not widthDrawList was present, so the no-data toast appears
                    // whenever the list ends up empty.
                    if (listRecord.size() == 0) {
                        Utils.toast(activity, "暂无数据", Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.toastServerError(activity);
                }
            } else {
                // Any other Result value is shown to the user as a long toast, word for word.
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * 通知信息类
     */
    class WithdrawalRecord {
        public long time;
        /**
         * type and bankCode are filled only by the first constructor; the adapter reads
         * withdrawType and bank instead.
         */
        public int type;
        public int bankCode;
        public String account;
        public double money;
        public String status;
        public String bank;
        public String withdrawType;

        public WithdrawalRecord(long time, int type, int bankCode, String account, double money) {
            this.time = time;
            this.type = type;
            this.bankCode = bankCode;
            this.account = account;
            this.money = money;
        }

        /**
         * The constructor the task uses: it fills withdrawType, bank and status and leaves type
         * and bankCode at 0.
         */
        public WithdrawalRecord(long time, String withdrawType, String bank, String account, double money, String status) {
            this.time = time;
            this.withdrawType = withdrawType;
            this.bank = bank;
            this.account = account;
            this.money = money;
            this.status = status;
        }
    }

    // 收款账户类
    class AccountType {
        /**
         * Numeric codes read by getDrawableResId and getTypeName below.
         */
        int type;
        int bankCode;

        public AccountType(int type, int bankCode) {
            this.type = type;
            this.bankCode = bankCode;
        }

        public int getDrawableResId() {
            // Starts from a default icon that types 0, 2, 5 and unknown types keep; type 4 picks
            // by bankCode, so bankCode 9 gives the pingan icon and bankCode 4 keeps the default.
            int resId = R.drawable.ic_bank_abc;
            switch (type) {
                case 0:
                    break;
                case 1:
                    resId = R.drawable.ic_bank_alipay;
                    break;
                case 2:
                    break;
                case 3:
                    resId = R.drawable.ic_bank_credit;
                    break;
                case 4: {
                    switch (bankCode) {
                        case 1:
                            resId = R.drawable.ic_bank_icbc;
                            break;
                        case 2:
                            resId = R.drawable.ic_bank_ccb;
                            break;
                        case 3:
                            resId = R.drawable.ic_bank_cb;
                            break;
                        case 5:
                            resId = R.drawable.ic_bank_jiaotong;
                            break;
                        case 6:
                            resId = R.drawable.ic_bank_zhaohang;
                            break;
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            resId = R.drawable.ic_bank_pingan;
                            break;
                        default:
                            break;
                    }
                }
                // Ends case 4 after the inner switch so control does not fall through into case 5.
                break;
                case 5:
                    break;
                default:
                    break;
            }

            return resId;
        }

        public String getTypeName() {
            // Types 5 and any unknown type keep this default label.
            String typeName = "其他";
            switch (type) {
                case 0:
                    typeName = "打车钱包";
                    break;
                case 1:
                    typeName = "支付宝";
                    break;
                case 2:
                    typeName = "微信";
                    break;
                case 3:
                    typeName = "信用卡";
                    break;
                case 4:
                    typeName = "储蓄卡";
                    break;
                case 5:
                    typeName = "其他";
                    break;
                default:
                    typeName = "其他";
                    break;
            }

            return typeName;
        }
    }

    /**
     * 通知列表适配器
     * item_withdrawal_details.xml
     */
    class MyAdapter extends BaseAdapter {
        /**
         * Reads the outer listRecord, so notifyDataSetChanged must follow any change to that list
         * on the UI thread.
         */
        LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listRecord.size();
        }

        @Override
        public Object getItem(int position) {
            return listRecord.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so row ids cannot tell items apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            log("getView(" + position + "," + convertView + "," + parent + ")");
            ViewHolder viewHolder;
            // A new row view is inflated and its child views looked up once; a recycled view
            // brings its ViewHolder back through the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_withdrawal_details, null);
                viewHolder = new ViewHolder();
                viewHolder.tvAccount = (TextView) convertView.findViewById(R.id.tv_account);
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.tvMoney = (TextView) convertView.findViewById(R.id.tv_money);
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.ivType = (ImageView) convertView.findViewById(R.id.iv_type);
                viewHolder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            WithdrawalRecord notice = listRecord.get(position);
            // tvTime
            Time withdrawTime = new Time();
            // Time() uses the device's default time zone, so the shown time depends on that zone.
            withdrawTime.set(notice.time);
            viewHolder.tvTime.setText(withdrawTime.format("%Y-%m-%d日 %H:%M"));
            // tvAccount
            viewHolder.tvAccount.setText(notice.account);
            // tvMoney
            viewHolder.tvMoney.setText("" + notice.money);
            // ivType
            if (notice.withdrawType.equals("A")) {
                viewHolder.ivType.setImageResource(R.drawable.ic_bank_alipay);
                viewHolder.tvContent.setText("提现到支付宝");
            } else if (notice.withdrawType.equals("W")) {
                viewHolder.ivType.setImageResource(R.drawable.ic_bank_weixin_c);
                viewHolder.tvContent.setText("提现到微信");
            } else if (notice.withdrawType.equals("H")) {
                viewHolder.ivType.setImageResource(R.drawable.ic_bank_credit);
                viewHolder.tvContent.setText("提现到" + notice.bank);
            } else {
                viewHolder.ivType.setImageDrawable(null);
                viewHolder.tvContent.setText("");
            }

            // tvStatus
            if (notice.status != null) {
                viewHolder.tvStatus.setText(notice.status);
            } else {
                viewHolder.tvStatus.setText("");
            }

            return convertView;
        }
    }

    /**
     * 列表项View缓存
     */
    static class ViewHolder {
        public TextView tvTime;
        public TextView tvAccount;
        public TextView tvMoney;
        public TextView tvContent;
        public ImageView ivType;
        public TextView tvStatus;
    }
}
