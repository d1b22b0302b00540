/*
 * Shows the driver's car details as a read-only name/value list in a ListView, in one of two
 * fillings. setListBeforeChkPwd, used when the view is created, shows three rows taken from
 * ActivityMain's current Driver. setListAfterChkPwd shows six rows read from shared preferences,
 * including the car unit, server and dial-up settings. Both reload the preference fields, clear
 * and refill listRow, then notify MyAdapter, which reads listRow directly. Both need the adapter
 * that onCreateView creates, so neither can run before the view exists.
 */
package com.evdevik.android.taxi.driver.user_center;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevik.android.entity.Driver;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;

import java.util.ArrayList;

public class CarBasicInfo extends Fragment {
    private ActivityMain activity;
    public MyAdapter adapter;
    public ListView listView;
    /**
     * Shared, mutable backing list for MyAdapter; changes must be followed by notifyDataSetChanged
     * on the UI thread.
     */
    public ArrayList<InfoRow> listRow = new ArrayList<InfoRow>();
    private String plateNumber;
    private String deviceNumber;
    private String serverIP;
    private String serverPort;
    private String dialAccount;
    private String dialPwd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();

    }

    /**
     * Reads all six values with "" as the default, so missing settings show as blank rows.
     */
    private void getPrefs() {
        plateNumber = activity.prefs.getString("register_plate_number", "");
        deviceNumber = activity.prefs.getString("car_settings_device_number", "");
        serverIP = activity.prefs.getString("car_settings_server_ip", "");
        serverPort = activity.prefs.getString("car_settings_server_port", "");
        dialAccount = activity.prefs.getString("car_settings_dial_account", "");
        dialPwd = activity.prefs.getString("car_settings_dial_pwd", "");
    }

    // 设置ListView的值
    public void setListBeforeChkPwd() {
        getPrefs();
        listRow.clear();
        // Rows in this filling carry no preference key and come from the Driver object rather than
        // from prefs.
        Driver driver = activity.getCurDriver();
        listRow.add(new InfoRow("车牌号", driver.getCarCode(), true, ""));
        listRow.add(new InfoRow("运营资格证号", driver.getLicense(), true, ""));
        listRow.add(new InfoRow("身份证号", driver.getIdentityCard(), true, ""));
        adapter.notifyDataSetChanged();
    }

    // 设置ListView的值
    public void setListAfterChkPwd() {
        getPrefs();
        listRow.clear();
        // The plate row is marked not enabled and has no key; the other five rows record the
        // preference key each value came from.
        listRow.add(new InfoRow("车牌号", plateNumber, false, ""));
        listRow.add(new InfoRow("车机号", deviceNumber, true, "car_settings_device_number"));
        listRow.add(new InfoRow("服务器IP", serverIP, true, "car_settings_server_ip"));
        listRow.add(new InfoRow("服务器端口", serverPort, true, "car_settings_server_port"));
        listRow.add(new InfoRow("拨号账号", dialAccount, true, "car_settings_dial_account"));
        listRow.add(new InfoRow("拨号密码", dialPwd, true, "car_settings_dial_pwd"));
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters on the layout's root are not applied.
        View view = inflater.inflate(R.layout.listview, null);
        // The list layout's hint text is hidden because this screen always fills its rows itself.
        view.findViewById(R.id.tv_hint).setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.listview);
        adapter = new MyAdapter(getActivity());
        listView.setAdapter(adapter);

        setListBeforeChkPwd();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * One list row: a label, its value, an enabled flag and the preference key behind the value.
     * MyAdapter only displays name and value.
     */
    class InfoRow {
        public String name;
        public String value;
        public boolean enabled;
        public String prefsName;

        public InfoRow(String name, String value, boolean enabled, String prefsName) {
            this.name = name;
            this.value = value;
            this.enabled = enabled;
            this.prefsName = prefsName;
        }

    }

    class MyAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listRow.size();
        }

        @Override
        public Object getItem(int position) {
            return listRow.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row view is inflated only when there is none to recycle; otherwise the cached
            // ViewHolder avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_car_basic_info, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                // The et_value view is held as a TextView, which also covers an EditText subclass.
                viewHolder.tvValue = (TextView) convertView.findViewById(R.id.et_value);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            InfoRow notice = listRow.get(position);
            viewHolder.tvName.setText(notice.name);
            viewHolder.tvValue.setText(notice.value);

            return convertView;
        }

    }

    /**
     * Static so it holds no reference to the fragment; it caches a row's two text views in the
     * view's tag.
     */
    static class ViewHolder {
        public TextView tvName;
        public TextView tvValue;

    }

}
