/*
 * Shows one carpool order to the current driver: price, start time, both endpoints, seats taken
 * against seats offered, and the joined passengers, each with a call button. On every onResume a
 * background task fetches the order from the server, and setData fills the views and decides
 * whether the driver may still cancel. Cancelling goes through a confirm dialog and then a second
 * task; on success it broadcasts that carpool data changed and removes the fragment. Both tasks
 * share one progress dialog field, and both requests send the order id given through setOrderId.
 */
package com.evdevik.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevik.android.entity.Driver;
import com.evdevik.android.entity.OrderPinche;
import com.evdevik.android.entity.OrderPinchePassenger;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.DriverApp;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.CommMethod;
import com.evdevik.android.taxi.driver.driver_utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拼车订单详情
 *
 */
public class OrderPinCheDetail extends Fragment {
    /**
     * Application object, taken from the host activity in onCreate.
     */
    private DriverApp myApp;

    private ActivityMain activity;
    private AlertDialog dialog;
    /**
     * Server id of the order shown; both requests send it, so it is given through setOrderId
     * before the fragment resumes.
     */
    private String orderId;

    private TextView tvPrice;
    private TextView tvStartTime;
    private TextView tvStartAddr;
    private TextView tvEndAddr;
    private TextView tvPeopleNum;
    private ListView passengerListView;
    private Button cancelBtn;

    /**
     * The adapter reads orderPassengerList through the field on every call, so replacing the list
     * after a load and then notifying is enough for the rows to follow.
     */
    private PassengerAdapter passengerAdapter;

    /**
     * Last order read from the server. It stays null until a successful load that carries "order",
     * and setData skips the header fields while it is null.
     */
    private OrderPinche orderPinche;
    /**
     * Starts empty so the adapter reports zero rows before the first load; each load that carries
     * a passenger list replaces it rather than clearing it.
     */
    private List<OrderPinchePassenger> orderPassengerList = new ArrayList<>();

    /**
     * One progress dialog shared by both tasks; each onPostExecute dismisses it and clears the
     * field.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Kept so the progress dialog's cancel listener can reach and cancel the running task.
     */
    private TaskGetOrderInfo taskGetOrderInfo;
    /**
     * Kept for the same reason, for the cancel request.
     */
    private TaskCancelOrderPinche taskCancelOrderPinche;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate(" + savedInstanceState + ")");

        activity = (ActivityMain) getActivity();
        myApp = (DriverApp) activity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        log("onCreateView()");

        View layout = inflater.inflate(R.layout.order_pinche_detail, container, false);

        tvPrice = (TextView) layout.findViewById(R.id.price);
        tvStartTime = (TextView) layout.findViewById(R.id.tv_start_time);
        tvStartAddr = (TextView) layout.findViewById(R.id.tv_addr_start);
        tvEndAddr = (TextView) layout.findViewById(R.id.tv_addr_end);
        tvPeopleNum = (TextView) layout.findViewById(R.id.people_num);

        cancelBtn = (Button) layout.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPinche();
            }
        });

        passengerListView = (ListView) layout.findViewById(R.id.passengerListView);
        passengerAdapter = new PassengerAdapter(activity);
        passengerListView.setAdapter(passengerAdapter);
        passengerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                log("onItemClick(" + position + ")");
            }
        });

        return layout;
    }

    // 填写服务器返回数据
    public void setData() {
        if (orderPinche != null) {
            tvPrice.setText("" + orderPinche.getPrice());
            tvStartTime.setText(orderPinche.getStartTime());
            tvStartAddr.setText("起点：" + orderPinche.getStartAddr());
            tvEndAddr.setText("终点：" + orderPinche.getEndAddr());
            tvPeopleNum.setText("" + orderPinche.getJoinCount() + "/" + orderPinche.getPeopleCount());
        }

        // The list may have grown, shrunk or emptied since it was last shown.
        passengerAdapter.notifyDataSetChanged();
        // Rule for the cancel button: any joined passenger hides it. With no passengers it shows
        // only while now is before the start time. A start two hours ahead makes before() true, so
        // the button is visible; a start already passed hides it. If the order or its start time
        // is missing, the button stays visible.
        if (orderPassengerList != null && orderPassengerList.size() > 0) {
            cancelBtn.setVisibility(View.GONE);
        } else {
            cancelBtn.setVisibility(View.VISIBLE);
            if (orderPinche != null && orderPinche.getStartTime() != null) {
                Date startTimeDate = CommMethod.convertStrToDate(orderPinche.getStartTime(), "yyyy-MM-dd HH:mm");
                Date now = new Date();
                if (now.before(startTimeDate)) {
                    cancelBtn.setVisibility(View.VISIBLE);
                } else {
                    cancelBtn.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()");

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Removes this fragment through the host activity; the cancel task calls it after the server
     * accepts the cancellation.
     */
    public void finish() {
        log("finish()");
        activity.removeFragment(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("order detail onResume");

        // Reloads on every resume, so coming back to this screen always shows fresh server data.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause");
    }

    private void log(String msg) {
        Log.e("Map", msg);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    private void refresh() {
        taskGetOrderInfo = new TaskGetOrderInfo();
        taskGetOrderInfo.execute();
    }

    private class TaskGetOrderInfo extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            // publishProgress posts to the UI thread, where onProgressUpdate shows the progress
            // dialog; it is called once, so each run shows one dialog.
            publishProgress(1);

            // Utils.doHttpGet runs the request here on the background thread; its result goes to
            // onPostExecute on the UI thread.
            Driver curDriver = activity.getCurDriver();
            String url = "https://erp.taxi-server.example/taxi_driver/orderPinCheDetail.faces?"
                    + "driverId=" + curDriver.getId()
                    + "&orderId=" + orderId;
            log("url:" + url);
            JSONObject result = Utils.doHttpGet(activity, url);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The dialog can be cancelled with Back. Its listener then cancels the task with
            // interrupt, and a cancelled AsyncTask calls onCancelled instead of onPostExecute, so
            // no data is applied and no toast appears.
            mProgressDialog = ProgressDialog.show(activity, null, "正在加载，请稍候…",
                    false, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (taskGetOrderInfo != null) {
                                taskGetOrderInfo.cancel(true);
                            }
                        }
                    }
            );
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Dismissed first so the dialog closes on every outcome below.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // If "Result" is missing, getString throws and resultCode stays null.
            // TextUtils.isEmpty(null) is true, so that case gets the server error toast.
            // "network_error" gets the network toast, "OK" is parsed, and any other code is shown
            // to the driver as it stands.
            String resultCode = null;
            try {
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode,
                    "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                // The order is replaced only when the reply carries it; otherwise the previous
                // orderPinche is kept.
                if (result.has("order")) {
                    orderPinche = new OrderPinche(result.optJSONObject("order"));
                }

                if (result.has("orderPassengerList")) {
                    try {
                        JSONArray jsonArray = result
                                .getJSONArray("orderPassengerList");
                        // The list is assigned before it is filled. If an element fails to parse,
                        // the exception ends the loop and the list keeps the passengers read so
                        // far.
                        orderPassengerList = new ArrayList<OrderPinchePassenger>();
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            OrderPinchePassenger orderPassenger = new OrderPinchePassenger(obj);
                            orderPassengerList.add(orderPassenger);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Runs even when the reply lacked the order or the passenger list, so the views
                // show whatever was kept from earlier loads.
                setData();
            } else {
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * 取消拼车对话框
     */
    @SuppressLint("NewApi")
    public void cancelPinche() {
        // Same themed builder split as the other dialogs: THEME_DEVICE_DEFAULT_DARK only from API 14 upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog = new AlertDialog.Builder(activity,
                    AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        } else {
            dialog = new AlertDialog.Builder(activity).create();
        }

        // Same shared dialog_layout as the other confirm dialogs. Close and cancel only dismiss
        // it; enter dismisses it and starts the cancel request.
        View layout = activity.getLayoutInflater().inflate(
                R.layout.dialog_layout, null);
        ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
        tvQuestion.setText("确定要取消拼车吗？");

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

                // A new task is made on each confirm, since an AsyncTask instance can be executed
                // only once.
                taskCancelOrderPinche = new TaskCancelOrderPinche();
                taskCancelOrderPinche.execute();
            }
        });

        dialog.setView(layout);
        dialog.show();
        // Width is 80% of the screen width and is set after show() so that it applies to the
        // window now showing.
        dialog.getWindow().setLayout(
                (int) (activity.mDisplayMetrics.widthPixels * 0.8f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private class TaskCancelOrderPinche extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            // Shows the shared progress dialog on the UI thread, the same way the load task does.
            publishProgress(1);
            Driver curDriver = activity.getCurDriver();
            String url = "https://erp.taxi-server.example/taxi_driver/cancelOrderPinche.faces?"
                    + "driverId=" + curDriver.getId()
                    + "&orderId=" + orderId;
            log("url:" + url);
            JSONObject result = Utils.doHttpGet(activity, url);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog = ProgressDialog.show(activity, null, "正在加载，请稍候…",
                    false, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (taskCancelOrderPinche != null) {
                                taskCancelOrderPinche.cancel(true);
                            }
                        }
                    }
            );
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
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode,
                    "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                // Other receivers of this action can reload carpool data before this fragment is
                // removed.
                activity.sendBroadcast(new Intent("action_order_pinche_data_changed"));
                finish();
            } else {
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * 乘客列表适配器
     *
     */
    class PassengerAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        /**
         * Inflater is taken once from the context and reused for every new row.
         */
        public PassengerAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads the current list field, so the count follows each replacement made by the load
            // task.
            return orderPassengerList.size();
        }

        @Override
        public Object getItem(int position) {
            return orderPassengerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final OrderPinchePassenger orderPassenger = orderPassengerList.get(position);
            ViewHolder holder;
            // A new row is inflated and its child views are looked up once, then kept in the tag;
            // recycled rows take their holder back from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_join_passenger,
                        null);

                holder = new ViewHolder();
                holder.nameTxt = (TextView) convertView.findViewById(R.id.nameTxt);
                holder.phoneNumTxt = (TextView) convertView
                        .findViewById(R.id.phoneNumTxt);
                holder.joinTimeTxt = (TextView) convertView
                        .findViewById(R.id.joinTimeTxt);
                holder.payStatusTxt = (TextView) convertView.findViewById(R.id.payStatusTxt);
                holder.peopleCountTv = (TextView) convertView.findViewById(R.id.peopleCountTv);

                holder.callBtn = (Button) convertView.findViewById(R.id.callBtn);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (orderPassenger.getPassengerName() != null) {
                holder.nameTxt.setText(orderPassenger.getPassengerName());
            }
            holder.phoneNumTxt.setText(orderPassenger.getTel());
            holder.joinTimeTxt.setText(orderPassenger.getJoinTime());
            // A：正常下单，其他：已取消
            if (orderPassenger.getStatus().equals("A")) {
                // 是否已支付
                holder.payStatusTxt.setText(orderPassenger.getPayStatus().equals("hadPay") ? "已支付" : "未支付");
            } else {
                holder.payStatusTxt.setText("已取消");
            }
            // The null check comes first because the count is unboxed for the comparison; zero or
            // negative counts leave the text as it is.
            if (orderPassenger.getPeopleCount() != null && orderPassenger.getPeopleCount() > 0) {
                holder.peopleCountTv.setText(orderPassenger.getPeopleCount() + "人");
            }

            // The listener is set again on every bind, so a recycled row calls the passenger now
            // at that position.
            holder.callBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.callPassenger(orderPassenger.getTel());
                }
            });

            return convertView;
        }

    }

    /**
     * Holds a row's child views so getView finds them only once per inflated row.
     */
    static class ViewHolder {
        public TextView nameTxt;
        public TextView phoneNumTxt;
        public TextView payStatusTxt;
        public TextView peopleCountTv;
        public TextView joinTimeTxt;
        public Button callBtn;
    }
}
