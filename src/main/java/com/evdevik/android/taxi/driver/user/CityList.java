/*
 * A fragment that loads a list of cities from the server and lets the user pick one. onCreate
 * starts TaskGetCityParameterList, which fetches JSON through Utils.doHttpGet in the background
 * and shows a cancelable progress dialog on the main thread. onPostExecute branches on the
 * "Result" field: on "OK" it parses "dataList" into CityParameter rows and refreshes MyAdapter,
 * otherwise it shows an error toast. Tapping a row passes that CityParameter to the OnSelectCity
 * callback, if one is set, and pops the top fragment. Callers attach the callback with the
 * chainable setOnSelect before the fragment is shown.
 */
package com.evdevik.android.taxi.driver.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevik.android.entity.CityParameter;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择城市
 */
public class CityList extends Fragment {
    private ActivityMain activity;
    private ListView listView;
    private MyAdapter myAdapter;
    /**
     * Shared by the adapter and the click handler, which index it directly by row position; rows
     * are added only in onPostExecute, on the main thread.
     */
    private List<CityParameter> cityParameterList=new ArrayList<CityParameter>();
    /**
     * Kept so onDestroy and the progress dialog's cancel listener can cancel it.
     */
    private TaskGetCityParameterList mTaskGetCityParameterList;
    private AlertDialog dialog;
    private OnSelectCity onSelect;
    private ProgressDialog mProgressDialog;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            final int what = msg.what;
            switch (what) {
                default:
                    break;
            }
        }
    };
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.company_list, container, false);

        listView = (ListView) layout.findViewById(R.id.listView1);
        // activity is set in onCreate, which the Fragment lifecycle runs before onCreateView.
        myAdapter = new MyAdapter(activity);
        listView.setAdapter(myAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                if (onSelect != null) {
                    onSelect.onSelectCityParameter(cityParameterList.get(position));
                }
                // The fragment is removed after a tap whether or not a callback was set.
                activity.removeTopFragment();
            }
        });

        return layout;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
        // 获取城市列表
        mTaskGetCityParameterList=new TaskGetCityParameterList();
        // One fetch per fragment creation; each result is appended to cityParameterList.
        mTaskGetCityParameterList.execute();
    }
    @Override
    public void onResume() {
        super.onResume();
        log("onResume()");
    }
    private void log(final String msg) {
        Log.e(getClass().getSimpleName(), msg);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (mTaskGetCityParameterList != null) {
            // cancel(true) interrupts the background call, and a cancelled AsyncTask skips
            // onPostExecute, so the list and views are not touched after destroy.
            mTaskGetCityParameterList.cancel(true);
            mTaskGetCityParameterList = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public OnSelectCity getOnSelect() {
        return onSelect;
    }

    /**
     * Returns this so a caller can create, configure and show it in one expression.
     */
    public CityList setOnSelect(OnSelectCity onSelect) {
        this.onSelect = onSelect;
        return this;
    }

    public interface OnSelectCity {
        public void onSelectCityParameter(CityParameter cityParameter);
    }
    // 获取城市参数列表
    private class TaskGetCityParameterList extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... arg0) {
            // Publishing once makes onProgressUpdate run on the main thread, where the dialog can
            // be created.
            publishProgress(1);
            String url = "https://erp.company.example/taxi_driver/getCityParameterList.faces?";
            JSONObject result = Utils.doHttpGet(activity, url);
            return result;
        }

        protected void onProgressUpdate(Integer... progress) {
            // The dialog is cancelable; cancelling it cancels the task, so onPostExecute does not
            // run for that fetch.
            mProgressDialog = ProgressDialog.show(activity, null, "请稍候…", false, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mTaskGetCityParameterList != null) {
                                mTaskGetCityParameterList.cancel(true);
                            }
                        }
                    });
        }

        protected void onPostExecute(JSONObject result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            String resultCode = null;
            try {
                // If "Result" is missing, the JSONException leaves resultCode null, and the check
                // below treats that as a server error.
                resultCode = result.getString("Result");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // For example, {"Result":"OK","dataList":[a,b]} adds two rows, while {"Result":"busy"}
            // shows a toast with the text "busy".
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {

                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                try {
                    JSONArray jsons = result.getJSONArray("dataList");
                    for(int i = 0;i < jsons.length(); ++i){
                        CityParameter cityParameter = new CityParameter(jsons.getJSONObject(i));
                        cityParameterList.add(cityParameter);
                    }

                    // Makes the ListView read getCount again and draw the new rows.
                    myAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }
    // ListView子项的UI对象集合
    static class ViewHolder {
        public TextView nameTV;
    }
    // ListView适配器
    class MyAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return cityParameterList.size();
        }
        @Override
        public Object getItem(int position) {
            return cityParameterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions in cityParameterList.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view; its TextView is cached in
            // the tag, so recycled rows skip findViewById.
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_company_list, null);
                holder = new ViewHolder();

                holder.nameTV = (TextView) convertView.findViewById(R.id.nameTV);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CityParameter cityParameter = cityParameterList.get(position);

            // String concatenation turns any value, null included, into text.
            holder.nameTV.setText(""+cityParameter.getCity());
            return convertView;
        }
    }
}
