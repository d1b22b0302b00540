/*
 * Loads the driver's income totals for every year and draws them as a chart. onCreateView inflates
 * the layout, hides the year selector and starts TaskGetData, cancelling any earlier one. The task
 * shows a loading text in tvStatus, does an HTTPS GET with the stored driver code and
 * yearTime=ALL, then, on the UI thread, turns the Msg.TimeOrderList entries into StatisticsMessage
 * items in listData and adds a ViewGraphical built from them to layout. Errors are written to
 * tvStatus instead. onDestroy cancels the task.
 */
package com.evdevik.android.taxi.driver.wallet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.StatisticsMessage;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewGraphical;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YearlyStatics extends Fragment {
    private ActivityMain activity;
    private LinearLayout layout;
    private TextView tvStatus;
    private ViewGraphical view;

    private TaskGetData mTaskGetData;

    /**
     * Cleared before each fill, so a new load never appends to old entries.
     */
    LinkedList<StatisticsMessage> listData = new LinkedList<>();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (ActivityMain) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.wallet_income_statics2, null);
        layout = (LinearLayout) parent.findViewById(R.id.layout);
        // Looked up inside layout, so the status text and the chart share that container.
        tvStatus = (TextView) layout.findViewById(R.id.tv);
        parent.findViewById(R.id.layout_year).setVisibility(View.GONE);

        // Cancels an earlier task so that only the latest one updates the views.
        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
        mTaskGetData = new TaskGetData();
        mTaskGetData.execute();

        return parent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A cancelled task skips onPostExecute, so views are not touched after destroy.
        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
    }

    private class TaskGetData extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {
            publishProgress(1);

            String driverId = activity.prefs.getString("driver_unique_code", "");
            String url = "https://erp.taxi-operator.example/?module=Driver&action=GetYearIncome&driverID=" + driverId + "&yearTime=ALL";
            JSONObject json = Utils.doHttpsGet(activity, url);

            return json;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Called through publishProgress in doInBackground, so the loading text shows on the
            // UI thread while the request runs.
            tvStatus.setText("正在加载…");
            tvStatus.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            String resultCode = null;
            try {
                // A missing "Result" leaves resultCode null, which the next check treats as a
                // server error.
                resultCode = json.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                tvStatus.setText("服务器出错");
            } else if (TextUtils.equals(resultCode, "network_error")) {
                tvStatus.setText("网络出错");
            } else if (TextUtils.equals(resultCode, "OK")) {
                try {
                    JSONObject jObjMsg = json.getJSONObject("Msg");
                    // A reply without TimeOrderList (no income yet) is read as an empty list.
                    JSONArray arrList = jObjMsg.has("TimeOrderList") ? jObjMsg.getJSONArray("TimeOrderList") : new JSONArray();
                    listData.clear();

                    for (int i = 0; i < arrList.length(); i++) {
                        JSONObject jObjTime = arrList.getJSONObject(i);
                        String time = jObjTime.getString("StaticTime");
                        double money = jObjTime.getDouble("PayTotal");
                        // The cast drops the fraction toward zero, so a PayTotal of 123.9 becomes
                        // 123.
                        listData.add(new StatisticsMessage(time, (int) money));
                    }
                    tvStatus.setVisibility(View.GONE);

                    // 自定义View
                    ViewGraphical view = new ViewGraphical(activity, null, "（年）", listData);
                    layout.addView(view);
                } catch (JSONException e) {
                    e.printStackTrace();
                    tvStatus.setText("服务器出错");
                }
            } else {
                // Any other code is shown inside the parentheses of the failure text.
                tvStatus.setText("获取失败（"+resultCode+"）");
            }
        }
    }
}
