/*
 * Shows the current driver's carpool orders as a paged, pull-to-refresh list, and opens an order's
 * detail fragment when a row is tapped. Each fetch runs on a new background thread that requests
 * the page held in pageList, and then posts WHAT_LOAD_DATA to mHandler. The handler hides the
 * spinner, completes whichever gesture started the load and clears the isRefreshing and
 * isLoadingMore flags. Pulling down, the data-changed broadcast and load-more all lead to
 * loadOrderData; the two flags keep a refresh and a load-more from running at the same time.
 */
package com.evdevik.android.taxi.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevik.android.entity.Driver;
import com.evdevik.android.entity.OrderPinche;
import com.evdevik.android.entity.PageList;
import com.evdevik.android.taxi.driver.driver_utils.PullDownListView;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewLoading;
import com.evdevik.android.taxi.driver.order.OrderPinCheDetail;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryPinche extends Fragment implements PullDownListView.OnRefreshListioner {

    /**
     * Backs the adapter directly, so it must only be changed together with a notify to the
     * adapter, as Utils.showRows is handed the adapter to do.
     */
    private ArrayList<OrderPinche> listOrder = new ArrayList<OrderPinche>();

    private ActivityMain activity;

    private ViewLoading viewLoading;

    private PullDownListView listView;
    private ListView mListView;
    private MyAdapter adapter;

    private PageList pageList;

    /**
     * Sent once after every fetch attempt, whether it succeeded or not.
     */
    private final int WHAT_LOAD_DATA = 101;

    /**
     * Each flag is set before its fetch starts and cleared by the handler; onRefresh and
     * onLoadMore check the other flag to refuse overlapping loads.
     */
    private boolean isRefreshing = false;
    private boolean isLoadingMore = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails with ClassCastException unless the host activity is an ActivityMain.
        activity = (ActivityMain)getActivity();
        IntentFilter filter = new IntentFilter("action_order_pinche_data_changed");
        // Paired with unregisterReceiver in onDestroy so the receiver lives exactly as long as the
        // fragment.
        activity.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.order_pinche_list, container, false);

        viewLoading = (ViewLoading)layout.findViewById(R.id.view_loading);

        listView = (PullDownListView)layout.findViewById(R.id.pullDownlistView);
        listView.setRefreshListioner(this);
        mListView = listView.mListView;

        listView.setAutoLoadMore(true);


        adapter = new MyAdapter(activity);
        mListView.setAdapter(adapter);


        // The resource must hold a plain integer, or parseInt throws NumberFormatException; the
        // handler parses it again for its threshold.
        String rowPerPageStr = getResources().getString(R.string.row_per_page);

        pageList = new PageList(Integer.parseInt(rowPerPageStr));

        // Each time the view is created, a fetch is started for the page pageList currently holds.
        loadOrderData();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent,View view, int position,long id){
                log("onItemClick(" + position + ")");

                // Click positions run one ahead of listOrder indexes, so position 1 maps to the
                // first order.
                OrderPinche order = listOrder.get(position-1);
                if(activity != null) {
                    OrderPinCheDetail orderDetail = new OrderPinCheDetail();
                    orderDetail.setOrderId("" + order.getId());
                    activity.addFragment(orderDetail);
                }
            }
        });

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("HistoryPinche onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        log("History onPause");
    }

    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment, so
     * handleMessage runs there rather than on the fetch thread.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
            switch(msg.what){
                case WHAT_LOAD_DATA:
                    log("----loagding---");
                    if(adapter != null) adapter.notifyDataSetChanged();
                    viewLoading.hide();
                    // The "no more" toast appears when a load-more page added no rows.
                    if(listOrder.size() <= (pageList.getCurPage() - 1) * Integer.parseInt(activity.getString(R.string.row_per_page)) && isLoadingMore){
                        Utils.toast(activity,"没有更多了",Toast.LENGTH_LONG);
                    }

                    // Only the gesture that started this load is told to finish.
                    if(isRefreshing) listView.onRefreshComplete();
                    if(isLoadingMore) listView.onLoadMoreComplete();

                    isRefreshing = false;
                    isLoadingMore = false;
                    break;
            }
        }
    };


    /**
     * The fetch runs on a background thread; its rows go into listOrder on the main thread, where
     * the adapter is told at once.
     */
    private void loadOrderData() {
        Thread thread = new Thread(){
            @Override
            public void run() {
                // The full-screen spinner is only for the first page; later pages rely on the
                // list's own load-more indicator.
                if(pageList.getCurPage() == 1)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewLoading.showLoading();
                    }
                });

                try {
                    Driver curDriver = activity.getCurDriver();

                    // The page number is read when the request is built, so it must already be
                    // advanced or reset by the caller.
                    String url =  "https://api.example/taxi_driver/orderPinCheList.faces?driverId=" + curDriver.getId() + "&curPage=" + pageList.getCurPage();
                    JSONObject result = Utils.doHttpGet(activity, url);
                    String resultCode = null;
                    try {
                        // A reply without "Result" leaves resultCode null, which the checks below
                        // treat as a server error.
                        resultCode = result.getString("Result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    log("resultCode:==" + resultCode);
                    // A failed load-more goes back to the page before it, so the next one asks again.
                    if(!TextUtils.equals(resultCode, "OK") && pageList.getCurPage() > 1) {
                        pageList.setCurPage(pageList.getCurPage() - 1);
                    }


                    // Any result code other than these three and "OK" ends silently with no rows
                    // and no toast.
                    if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")){
                        Utils.toastServerError(activity);
                    }else if(TextUtils.equals(resultCode, "network_error")){
                        Utils.toastNetworkError(activity);
                    }else if(TextUtils.equals(resultCode, "OK")) {
                        // An OK reply without orderList leaves listOrder untouched.
                        if (result.has("orderList")){

                        ArrayList<OrderPinche> rows = new ArrayList<OrderPinche>();
                        JSONArray orderArray = result.getJSONArray("orderList");
                        for(int i = 0; i < orderArray.length(); i++) {
                            JSONObject json = orderArray.getJSONObject(i);
                            OrderPinche orderPinChe = new OrderPinche(json);
                            rows.add(orderPinChe);
                        }
                        // With the flag true for page 1 the rows replace the list, otherwise they
                        // are added after it; gotoFirstPage uses the same call with an empty list
                        // to clear it.
                        Utils.showRows(activity, listOrder, rows, pageList.getCurPage() == 1, adapter);
                        }
                    }


                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // Kept in finally so the flags are reset and the spinner hidden even when the
                    // fetch throws.
                    mHandler.sendEmptyMessage(WHAT_LOAD_DATA);
                }

            }
        };
        thread.start();
    }

    /**
     * The list is emptied (and the adapter told) before the fetch starts, so it is empty until the
     * first page arrives.
     */
    private void gotoFirstPage(){
        Utils.showRows(activity, listOrder, new ArrayList<OrderPinche>(), true, adapter);
        // Setting isRefreshing before the fetch makes any load-more during the reload finish at
        // once.
        pageList.setCurPage(1);
        isRefreshing = true;
        loadOrderData();
    }

    class MyAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listOrder.size();
        }

        @Override
        public Object getItem(int position) {
            return listOrder.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id passed to the click listener carries no meaning.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new view is inflated only when none is offered, and its
            // looked-up TextViews are kept in the tag.
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.item_order_pinche, null);
                holder = new ViewHolder();
                holder.tvPrice = (TextView)convertView.findViewById(R.id.price);
                holder.tvStartTime = (TextView)convertView.findViewById(R.id.tv_start_time);
                holder.tvStartAddr = (TextView)convertView.findViewById(R.id.tv_addr_start);
                holder.tvEndAddr = (TextView)convertView.findViewById(R.id.tv_addr_end);
                holder.tvPeopleNum = (TextView)convertView.findViewById(R.id.people_num);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            OrderPinche order = listOrder.get(position);
            holder.tvPrice.setText("" + order.getPrice());
            holder.tvStartTime.setText(order.getStartTime());
            holder.tvStartAddr.setText(order.getStartAddr());
            holder.tvEndAddr.setText(order.getEndAddr());

            // Shown as joined over total, for example "2/4".
            holder.tvPeopleNum.setText(order.getJoinCount() + "/" + order.getPeopleCount());

            return convertView;
        }

    }

    /**
     * Static so it holds no reference to the fragment.
     */
    static class ViewHolder {
        public TextView tvPrice;
        public TextView tvStartTime;
        public TextView tvStartAddr;
        public TextView tvEndAddr;
        public TextView tvPeopleNum;
    }

    @Override
    public void onRefresh() {
        // A pull-down while a load-more is running is ended immediately instead of starting a
        // second fetch.
        if (isLoadingMore) {
            listView.onRefreshComplete();
        } else{
            gotoFirstPage();
        }
    }

    @Override
    public void onLoadMore() {
        // Likewise a load-more during a refresh is ended without advancing the page.
        if (isRefreshing) {
            listView.onLoadMoreComplete();
        } else {
            // The page number moves forward before the request is sent and is moved back if that
            // request fails.
            pageList.setCurPage(pageList.getCurPage() + 1);
            isLoadingMore = true;
            loadOrderData();
        }
    }

    /**
     * Returns the zero-based day of the year (0 to 365) of a millisecond time, taken in the
     * default time zone.
     */
    private int getYearDay(long timeLong) {
        Time time = new Time();
        time.set(timeLong);
        return time.yearDay;
    }

    /**
     * Listens for "action_order_pinche_data_changed" through the filter built in onCreate.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the list from the first page.
            gotoFirstPage();
        }
    };

    private void log(String msg){
        // Logs at error level, tagged with the runtime class's simple name.
        Log.e(getClass().getSimpleName(),msg);
    }

}
