/*
 * Shows a driver's taxi order history as a paged list with pull-to-refresh and load-more inside
 * ActivityMain. Each load runs loadOrderData on a worker thread, which fetches one page for the
 * current driver, fills listHistoryOrder through Utils.showRows, and in every outcome posts
 * WHAT_LOAD_DATA to mHandler. The handler hides the loading view and ends the refresh or load-more
 * animation. pageList is shared state: onLoadMore advances it, gotoFirstPage resets it to 1, and a
 * failed later page rolls it back. isRefreshing and isLoadingMore keep the two gestures from
 * overlapping, and tapping a row opens its detail fragment.
 */
package com.evdevik.android.taxi.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevik.android.entity.Driver;
import com.evdevik.android.entity.DriverOrder;
import com.evdevik.android.entity.PageList;
import com.evdevik.android.taxi.driver.driver_utils.CommEnum;
import com.evdevik.android.taxi.driver.driver_utils.Constants;
import com.evdevik.android.taxi.driver.driver_utils.Order;
import com.evdevik.android.taxi.driver.driver_utils.PullDownListView;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewLoading;
import com.evdevik.android.taxi.driver.order.OrderDetail;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives pull-down and load-more callbacks from PullDownListView through OnRefreshListioner.
 */
public class HistoryChuzu extends Fragment implements PullDownListView.OnRefreshListioner {

    /**
     * Backing list for MyAdapter, which indexes it directly by position; rows are replaced or
     * appended through Utils.showRows.
     */
    private ArrayList<DriverOrder> listHistoryOrder = new ArrayList<>();
    /**
     * Per-day totals searched by getDayTotal, each keyed by its day of the year.
     */
    private ArrayList<DayTotal> listDayTotal = new ArrayList<>();
    private PullDownListView listView;

    private ListView mListView;
    private String driverPhoneNum;
    private MyAdapter adapter;
    /**
     * Holds the current page number, read by the loading thread and changed on the UI thread;
     * created in onCreateView from the rows-per-page resource.
     */
    private PageList pageList;
    /**
     * Captured once in onCreate and read by getView to decide whether the price and pin areas are
     * hidden; loadOrderData reads the driver again for each request.
     */
    private Driver mDriver;
    private ActivityMain activity;
    private ViewLoading viewLoading;

    /**
     * Replaced by a new instance on each initMediaPlayer call.
     */
    MediaPlayer mMediaPlayer = null;

    String sortOrder = "time DESC";

    /**
     * Message code sent by the loading thread when a request ends, whatever its outcome.
     */
    private final int WHAT_LOAD_DATA = 101;

    private final int WHAT_ARG1_ERROR = 201;
    private final int WHAT_ARG1_OK = 202;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be ActivityMain; its current driver, preferences and
        // fragment stack are used throughout.
        activity = (ActivityMain) getActivity();
        mDriver = activity.getCurDriver();
        driverPhoneNum = activity.prefs.getString("register_phone_num", "");
        // Registered on the activity here and removed in onDestroy, so order-change broadcasts
        // reach the fragment for its whole created lifetime, even while its view is gone.
        activity.registerReceiver(receiver, new IntentFilter("action_order_data_changed"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must pair with the registration in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        activity.unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("HistoryChuzu onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        log("HistoryChuzu onPause");
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any "action_order_data_changed" broadcast reloads the list from the first page.
            gotoFirstPage();
        }
    };

    /**
     * Runs the request on a plain thread; its rows go into listHistoryOrder on the main thread,
     * where the adapter is told at once.
     */
    private void loadOrderData() {
        // The network call cannot run on the main thread, so the request, parsing and result
        // checks all happen here.
        new Thread() {
            @Override
            public void run() {
                // Only a first-page load shows the loading view; load-more requests skip it.
                if (pageList.getCurPage() == 1) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewLoading.showLoading();
                        }
                    });
                }
                try {
                    // The driver is read again for each request rather than taken from mDriver.
                    Driver curDriver = activity.getCurDriver();
                    String url = "https://erp.example/taxi_driver/driverOrderList.faces?driverId="
                            + curDriver.getId() + "&curPage=" + pageList.getCurPage() + "&orderType="
                            + CommEnum.OrderType.TAXI.getVaule();
                    JSONObject result = Utils.doHttpGet(activity, url);

                    String resultCode = null;
                    try {
                        // A missing "Result" key leaves resultCode null, which then falls into the
                        // server-error branch below.
                        resultCode = result.getString("Result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    log("resultCode:==" + resultCode);
                    // A failed load-more goes back to the page before it, so the next one asks again.
                    if (!TextUtils.equals(resultCode, "OK") && pageList.getCurPage() > 1) {
                        pageList.setCurPage(pageList.getCurPage() - 1);
                    }
                    // Null or empty code, or "server_error", gives the server-error toast;
                    // "network_error" gives the network toast; "OK" loads rows; any other code
                    // shows nothing.
                    if (!TextUtils.isEmpty(resultCode) && !TextUtils.equals(resultCode, "server_error")) {
                        if (TextUtils.equals(resultCode, "network_error")) {
                            Utils.toastNetworkError(activity);
                        } else if (TextUtils.equals(resultCode, "OK")) {
                            if (result.has("orderList")) {
                                // Page 1 replaces the list so a pull-to-refresh or broadcast
                                // reload does not append duplicates; later pages append to what is
                                // already shown. The list changes on the UI thread.
                                ArrayList<DriverOrder> rows = new ArrayList<DriverOrder>();
                                JSONArray orderArray = result.getJSONArray("orderList");
                                for (int i = 0; i < orderArray.length(); i++) {
                                    JSONObject json = orderArray.getJSONObject(i);
                                    DriverOrder driverOrder = new DriverOrder(json);
                                    rows.add(driverOrder);
                                }
                                Utils.showRows(activity, listHistoryOrder, rows, pageList.getCurPage() == 1, adapter);
                            }
                        }
                    } else {
                        Utils.toastServerError(activity);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Posting from finally means the handler always closes the loading view and
                    // the refresh or load-more state, even after an exception.
                    mHandler.sendEmptyMessage(WHAT_LOAD_DATA);
                }
            }
        }.start();
    }

    /**
     * Built with the no-argument constructor, it handles messages on the looper of the thread that
     * creates the fragment, which is what lets it touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_LOAD_DATA:
                    log("----loagding---");
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    viewLoading.hide();
                    // A load-more that added no rows shows the "no more" toast.
                    if (listHistoryOrder.size() <= (pageList.getCurPage() - 1) * Integer.parseInt(activity.getString(R.string.row_per_page))) {
                        if (isLoadingMore) {
                            Utils.toast(activity, "没有更多了", Toast.LENGTH_LONG);
                        }
                    }
                    if (isRefreshing) {
                        listView.onRefreshComplete();
                    }
                    if (isLoadingMore) {
                        listView.onLoadMoreComplete();
                    }
                    // Both flags are cleared together so the next onRefresh or onLoadMore is
                    // accepted.
                    isRefreshing = false;
                    isLoadingMore = false;
                    break;
            }
        }
    };

    /**
     * Used by pull-to-refresh and by the change broadcast; it sets isRefreshing so a load-more
     * arriving meanwhile is turned away.
     */
    private void gotoFirstPage() {
        // Clearing here as well empties the list at once, before the first page replaces it.
        Utils.showRows(activity, listHistoryOrder, new ArrayList<DriverOrder>(), true, adapter);
        // Reset after the clear; the worker thread reads this page number for its request.
        pageList.setCurPage(1);
        isRefreshing = true;
        loadOrderData();
    }

    private boolean isRefreshing = false;
    private boolean isLoadingMore = false;

    /**
     * A refresh requested during a load-more does not start; only the pull animation is closed.
     */
    @Override
    public void onRefresh() {
        if (isLoadingMore) {
            listView.onRefreshComplete();
        } else {
            gotoFirstPage();
        }
    }

    /**
     * Mirrors onRefresh: a load-more requested during a refresh is closed at once.
     */
    @Override
    public void onLoadMore() {
        if (isRefreshing) {
            listView.onLoadMoreComplete();
        } else {
            // The page counter is advanced before the request, so the worker thread reads the new
            // page number; it is rolled back when the request fails.
            pageList.setCurPage(pageList.getCurPage() + 1);
            isLoadingMore = true;
            loadOrderData();
        }
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        public TextView tvOrderStatus;
        public TextView tvStartTime;
        public TextView tvOrderType;
        public TextView tvStartAddr;
        public TextView tvEndAddr;
        public TextView tvReserveTime;
        public TextView tvPrice;
        public TextView tvPeopleNum;
        public TextView tvPassengerSex;
        public LinearLayout pinLayout;
        public LinearLayout priceLayout;

    }

    /**
     * Reads listHistoryOrder live, so it must be notified after every change to that list.
     */
    class MyAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listHistoryOrder.size();
        }

        @Override
        public Object getItem(int position) {
            return listHistoryOrder.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A null convertView means a fresh row is inflated; otherwise the recycled view
            // carries its holder in its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_history, null);
                holder = new ViewHolder();
                holder.tvOrderStatus = (TextView) convertView.findViewById(R.id.tv_order_status);
                holder.tvPrice = (TextView) convertView.findViewById(R.id.price);
                holder.tvStartTime = (TextView) convertView.findViewById(R.id.tv_start_time);
                holder.tvOrderType = (TextView) convertView.findViewById(R.id.tv_order_type);
                holder.tvStartAddr = (TextView) convertView.findViewById(R.id.tv_addr_start);
                holder.tvEndAddr = (TextView) convertView.findViewById(R.id.tv_addr_end);
                holder.pinLayout = (LinearLayout) convertView.findViewById(R.id.pin_layout);
                holder.tvPeopleNum = (TextView) convertView.findViewById(R.id.people_num);
                holder.tvPassengerSex = (TextView) convertView.findViewById(R.id.passengerSex);
                holder.tvReserveTime = (TextView) convertView.findViewById(R.id.tv_reserve_time);
                holder.priceLayout = (LinearLayout) convertView.findViewById(R.id.layout_title_bar);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DriverOrder order = listHistoryOrder.get(position);
            holder.tvPrice.setText(order.getPrice() + "");
            // Order type "b" hides the pin area with INVISIBLE, which keeps its space, and shows
            // the reserve time; other types show the pin area and drop the reserve time with GONE.
            if(order.getOrderType().equals("b")){
                holder.pinLayout.setVisibility(View.INVISIBLE);
                holder.tvReserveTime.setVisibility(View.VISIBLE);
                holder.tvReserveTime.setText(order.getUseTimeStr());
            }else{
                holder.pinLayout.setVisibility(View.VISIBLE);
                holder.tvReserveTime.setVisibility(View.GONE);
            }
            // People count is written where the pin area shows; a null count is shown as an empty
            // string rather than "null".
            if(!order.getOrderType().equals("b")){
                String peopleCount;
                if(order.getPeopleCount() == null){
                    peopleCount = "";
                }else{
                    peopleCount = order.getPeopleCount() + "";
                }
                System.out.println("peopleCount==" + peopleCount);
                holder.tvPeopleNum.setText(peopleCount);
            }

            // A sex value of 1 is shown as 先生 and any other non-null value as 女士; a null value
            // clears the recycled row's previous text.
            if(order.getPassengerSex() != null){
                // The null case is handled first, so this comparison unboxes a non-null value.
                if(order.getPassengerSex() == 1){
                    holder.tvPassengerSex.setText("先生");
                }else{
                    holder.tvPassengerSex.setText("女士");
                }
            }else{
                holder.tvPassengerSex.setText("");
            }
            log("order is null===:" + (order != null));
            // Status text comes from the order-status enum's Chinese name, except for a finished
            // order with no pay type.
            if (order.getOrderStatus() != null) {
                if (order.getOrderStatus().equals(Constants.OrderStatus.FINISHED.getVauleInt())) {
                    // a finished order without a pay type has not been paid yet
                    if (order.getPayType() == null) {
                        holder.tvOrderStatus.setText("未收款");
                    } else {
                        holder.tvOrderStatus.setText(Constants.OrderStatus.convertEnum(order.getOrderStatus()).getCnName());
                    }
                } else {
                    holder.tvOrderStatus.setText(Constants.OrderStatus.convertEnum(order.getOrderStatus()).getCnName());
                }
            }
            holder.tvStartTime.setText(order.getStartTime());
            String orderType = order.getOrderType();
            // convertEnum maps the type code to the enum whose Chinese name labels the row.
            holder.tvOrderType.setText(CommEnum.OrderType.convertEnum(orderType).getCnName());
            holder.tvStartAddr.setText(order.getStartAddr());
            holder.tvEndAddr.setText(order.getEndAddr());
            // Drivers with the cz service flag see neither price nor pin area; this runs after the
            // type checks, so it overrides the pin visibility set above.
            if(mDriver != null && mDriver.isCzService()){
            	holder.priceLayout.setVisibility(View.GONE);
            	holder.pinLayout.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves attaching the view to the fragment manager.
        View layout = inflater.inflate(R.layout.history, container, false);
        viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
        listView = (PullDownListView) layout.findViewById(R.id.pullDownlistView);
        listView.setRefreshListioner(this);
        mListView = listView.mListView;
        listView.setAutoLoadMore(true);
        adapter = new MyAdapter(activity);
        mListView.setAdapter(adapter);
        String rowPerPageStr = getResources().getString(R.string.row_per_page);

        // Rows per page comes from a string resource and must parse as an integer, otherwise
        // NumberFormatException is thrown here.
        pageList = new PageList(Integer.parseInt(rowPerPageStr));
        // The first load starts as soon as the view and pageList exist.
        loadOrderData();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                log("onItemClick(" + position + ")");
                // Position p maps to backing index p - 1, so position 1 opens
                // listHistoryOrder.get(0).
                DriverOrder order = listHistoryOrder.get(position - 1);
                if (activity != null) {
                    OrderDetail orderDetail = new OrderDetail();
                    orderDetail.setDriverOrder(order);
                    activity.addFragment(orderDetail);
                }
            }
        });
        return layout;
    }

    /**
     * Requests music-stream focus with AUDIOFOCUS_GAIN; playback is set up only when focus is
     * granted, and the change listener ignores later focus changes.
     */
    private void playOrder(Order order) {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        int result = am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            initMediaPlayer(order);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    log("onPrepared(" + mp + ")");
                    mp.start();
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    log("onError(" + mp + "," + what + "," + extra + ")");
                    // Returning true marks the error handled, so the completion listener is not
                    // called and the player is reset rather than released.
                    mp.reset();
                    return true;
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releases after a single play; the instance cannot be used again, and the
                    // next playOrder builds a new one.
                    mp.release();
                }
            });
            // Preparation runs in the background; playback starts from onPrepared.
            mMediaPlayer.prepareAsync();
        }
    }

    private void initMediaPlayer(Order order) {
        mMediaPlayer = new MediaPlayer();
        try {
            // Only the part after the last '/' of voiceUrl is kept; with no '/', lastIndexOf gives
            // -1 and substring(0) keeps the whole string. Example: "a/b/c.mp3" gives "c.mp3", read
            // from under the external path prefix.
            int lastsign = order.voiceUrl.lastIndexOf("/");
            String filename = order.voiceUrl.substring(lastsign + 1);
            mMediaPlayer.setDataSource(Utils.getExternalPathPrefix(activity) + filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One day's total of order count and order fee.
     */
    class DayTotal {
        public int yearDay;
        public int totalOrderCount;
        public double totalOrderFee;

        public DayTotal(int yearDay, int totalOrderCount, double totalOrderFee) {
            super();
            this.yearDay = yearDay;
            this.totalOrderCount = totalOrderCount;
            this.totalOrderFee = totalOrderFee;
        }

    }

    /**
     * Linear scan returning the first entry for that day, or null when none exists.
     */
    private DayTotal getDayTotal(int yearDay) {
        for (DayTotal dayTotal : listDayTotal) {
            if (dayTotal.yearDay == yearDay) {
                return dayTotal;
            }
        }
        return null;
    }

    /**
     * Converts epoch milliseconds to a 0-based day of the year (0 to 365) in the device's default
     * time zone; the same day in different years gives the same value.
     */
    private int getYearDay(long timeLong) {
        Time time = new Time();
        time.set(timeLong);
        return time.yearDay;
    }

    private void log(String msg) {
        // Every message is logged at error level under the class's simple name.
        Log.e(getClass().getSimpleName(), msg);
    }

}
