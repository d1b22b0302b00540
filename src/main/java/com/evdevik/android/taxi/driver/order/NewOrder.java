/*
 * Shows one incoming taxi order that the driver may grab, on a map with a countdown, and keeps a
 * queue of other pending orders that is written back to the hosting activity after each change.
 * onCreate reads the order id from the arguments. onCreateView wires the views, and initData
 * fetches the order through RetrofitService; its observer stores the order in driverOrder and
 * posts WHAT_SHOW_ORDER_DETAIL to mHandler, which fills the panel and adds the order to
 * historyList. A CountDownTimer posts WHAT_COUNT_DOWN each second, which ages every queued order;
 * every fifth second it also starts AsyncTasks that poll the server for withdrawn orders and tip
 * changes. When time runs out, the driver skips, or the passenger cancels, closeFrame drops the
 * current order and shows the last queued one or removes the fragment, while a successful grab
 * stores the order locally and opens an OrderDetail fragment.
 */
package com.evdevik.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.evdevik.android.entity.Driver;
import com.evdevik.android.entity.DriverOrder;
import com.evdevik.android.entity.OrderInfo;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.DriverApp;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.CommEnum;
import com.evdevik.android.taxi.driver.driver_utils.CommMethod;
import com.evdevik.android.taxi.driver.driver_utils.Constants;
import com.evdevik.android.taxi.driver.driver_utils.DatabaseHelper;
import com.evdevik.android.taxi.driver.driver_utils.MultiDirectionSlidingDrawer;
import com.evdevik.android.taxi.driver.driver_utils.Order;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.service.RetrofitService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment's state is split between driverOrder, the order now on screen, and historyList, the
 * queue of offered orders shown in the bottom list. UI changes coming from timers, broadcast
 * receivers and network callbacks are funnelled through mHandler as WHAT_ messages. Most paths
 * read driverOrder without a null check, so they assume an order has already been loaded or picked
 * from the queue.
 */
public class NewOrder extends Fragment {

    /**
     * 34 000 ms, used only for the first order loaded by initData. Orders taken later from the
     * queue restart the timer from their own remaining waitSecond instead. onTick turns the
     * remaining milliseconds into whole seconds by integer division, so the button text counts
     * down from about 34.
     */
    public static final long DEFAULT_COUNT_DOWN = 34 * 1000;//抢单倒计时时间
    /**
     * A new player is built by initMediaPlayer on each fresh play. After playback completes it is
     * released but the field still refers to it, so the next tap on play makes start() throw; the
     * catch then falls back to playOrder, which builds a new one. onDestroy releases whatever
     * player is left.
     */
    MediaPlayer mMediaPlayer = null;//订单语音播放器
    private boolean mIsEngineInitSuccess = false;

    private DriverApp myApp;
    private ActivityMain activity;
    private RelativeLayout layoutOrderDetail, layoutOrderTitle;
    private LinearLayout layoutOrderActionBg, layoutOrderAction, layoutOrderAction1, layoutOrderAction2, layoutZoomBar,
            layoutPinche;
    private Button btnCancel, btnPlay, btnPause, btnAccept, btnFinish, btnPass;
    private RoutePlanSearch mRoutePlanSearch = null;    // 搜索模块


    private DriverOrder driverOrder;
    private ImageView ivLocate, ivFullScreen;

    private Driver mDriver;
    /**
     * Created with the fragment. onCreate attaches geoCoderListener to it and onDestroy destroys
     * it, so the listener receives both forward and reverse lookups for this fragment only.
     */
    private GeoCoder mGeoCoder = GeoCoder.newInstance();
    /**
     * Taken from the location service in onCreate when the activity is bound to it, and
     * overwritten with the city of any successful reverse geocode result.
     */
    public String thisCity = null;

    //地图相关属性
    private BaiduMap mBaiduMap;
    private MapView mMapView;

    private String driverPhoneNum;

    /**
     * Set by startLocating and cleared by locationReceiver on the first fix it accepts, so each
     * locate request moves the map at most once even if the service keeps broadcasting.
     */
    private boolean locating = false;
    /**
     * 用户点击导航后等待正在进行的地址反查完成  为true时
     * 地址反查回调中开始导航
     */
    private boolean wait2Navigate = false;
    /**
     * locationStart is the driver's latest accepted fix, stored by locationReceiver and read by
     * the WHAT_NEW_LOCATION case. locationEnd is filled only from a forward geocode result while
     * wait2Navigate is set.
     */
    private BDLocation locationStart, locationEnd;
    /**
     * Zoom 16 is used both for the start-up jump to the last saved position and for each animation
     * to a new fix.
     */
    private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;
    private final int MAP_ANIMATION_DEFAULT_DURATION = 300;
    private final int MAP_ANIMATION_NONE = 0;

    /**
     * 进度条  用于在抢单 取消订单等操作是显示
     */
    private ProgressDialog mProgressDialog;//封装了进度条显示与更新
    /**
     * 进度条显示是 记录进度条标题 用于处理超时
     */
    private String mProgressDialgTitle;
    /**
     * Watchdog for the finish and cancel progress dialogs. Each one is started when its dialog
     * opens and cancelled by that dialog's dismiss listener, so it only fires if no reply closes
     * the dialog within TIME_WAIT_FOR_RESPONSE.
     */
    private CountDownTimer mProgressDialogTimer;

    private final int DEFAULT_APPOINTMENT_ORDER_ID = -1;//默认预约订单标识
    private int appoitmentOrderId = DEFAULT_APPOINTMENT_ORDER_ID;
    private int appointmentOrderId;
    private final int POS_REMOVED = -1;

    private OrderContainer orderContainer = null;

    /**
     * The timeout case compares the title captured when the watchdog fires against this text, and
     * only an equal title leads to getOrderFail; any other title is ignored.
     */
    private final String TITLE_TRYING_TO_GET_ORDER = "正在抢单，请稍候…";

    /**
     * 等待服务器响应的时间  超过这个时间会自动强制解锁
     */
    private final long TIME_WAIT_FOR_RESPONSE = 15 * 1000L;

    private TextView passengerNameTxt; //乘客名字

    private boolean fromHistory;

    private MyAdapter adapter;

    private AlertDialog dialog;

    private MultiDirectionSlidingDrawer drawer;

    /**
     * Passed as arg1 of WHAT_ORDER_FINISHED and WHAT_ORDER_CANCELED: socketReplyReceiver sends 200
     * when the reply's result extra is "00" and 201 for anything else, including a missing extra.
     */
    private final int ORDER_STATUS_UPDATED_OK = 200;
    private final int ORDER_STATUS_UPDATED_FAIL = 201;

    private TaskGetOrderInfo taskGetOrderInfo;
    private TaskGetOrderRemove taskGetOrderRemove;
    private TaskGetOrderTip taskGetOrderTip;

    /**
     * Message codes for mHandler. Timers, broadcast receivers and network callbacks post these
     * codes instead of touching views themselves, so all view updates run on the handler's thread.
     */
    private static final int WHAT_ORDER_FINISHED = 105;
    private static final int WHAT_ORDER_CANCELED = 106;
    private static final int WHAT_LOCATE = 101;
    private static final int WHAT_SHOW_ORDER_DETAIL = 103;
    private static final int WHAT_ORDER_CANCELED_BY_PASSENGER = 104;
    private static final int WHAT_COUNT_DOWN = 102;
    private static final int WHAT_NEW_LOCATION = 107;
    private static final int WHAT_WAIT_FOR_RESPONSE_TIME_OUT = 108;

    private static final int WHAT_SHOW_ORDER_TIP = 109;
    /**
     * Built with the thread that constructs the fragment, so messages are handled on that thread's
     * looper. The callback returns false in every case, which lets Handler.handleMessage run
     * afterwards as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_LOCATE:
                    startLocating();
                    break;
                case WHAT_COUNT_DOWN:
                    // arg1 is the whole seconds left on the grab timer. onFinish sends 0, which is
                    // what closes the current order.
                    int countDownTime = msg.arg1;
                    if (countDownTime > 0) {
                        btnAccept.setText("抢单\n" + countDownTime + "秒");
                        // Every tick ages each queued order by one second and drops those that
                        // reach zero. For example, an order queued with 31 seconds shows 1 after
                        // 30 ticks and is removed on the 31st. The order on screen is itself in
                        // the queue and ages the same way.
                        if (historyList != null && historyList.size() > 0) {
                            Iterator<DriverOrder> iter = historyList.iterator();
                            while (iter.hasNext()) {
                                DriverOrder order = iter.next();
                                int waitSecond = order.getWaitSecond();
                                waitSecond--;
                                if (waitSecond > 0) {
                                    //剩余秒数大于0更新倒计时显示
                                    order.setWaitSecond(waitSecond);
                                } else {
                                    //剩余秒数已为0，移除
                                    iter.remove();
                                }
                            }
                            //同步更新全局变量
                            activity.setHistoryNewOrderList(historyList);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        //倒计时结束
                        closeFrame();
                    }
                    break;
                // obj holds mProgressDialgTitle as it was when the watchdog finished.
                case WHAT_WAIT_FOR_RESPONSE_TIME_OUT:
                    String title = (String) msg.obj;
                    //检测到等待服务器响应时间到 且进度条标题匹配则显示对应操作失败提示
                    if (TextUtils.equals(title, TITLE_TRYING_TO_GET_ORDER)) {//当前正当抢单  则获取抢单失败
                        getOrderFail();
                    }
                    break;
                case WHAT_SHOW_ORDER_DETAIL:
                    log("WHAT_SHOW_ORDER_DETAIL");
                    // Handles a freshly loaded order, an order picked from the list, and the next
                    // order chosen by closeFrame; all of them set driverOrder before posting this
                    // message.
                    if (driverOrder != null) {
                        // A status other than 0 moves straight to the next order (closeFrame shows it
                        // or closes the page); this order is neither shown nor queued again.
                        if (driverOrder.getOrderStatus()!=0) {
                            closeFrame();
                            break;
                        }
                        // The start coordinates are stored as strings on the order, so a missing
                        // or malformed value makes parseDouble throw here.
                        double lon1 = Double.parseDouble(driverOrder.getStartLongi());
                        double lat1 = Double.parseDouble(driverOrder.getStartlati());
                        BDLocation curLocation = activity.mService.getCurrentlocation();
                        if (activity.mService != null) {
                            if (curLocation != null) {
                                // The distance check runs only when the service has a current
                                // location. An order whose pickup lies more than 30 000 from the
                                // driver (30 km according to the log text) is dropped through
                                // closeFrame before any view is filled.
                                int distance = (int) CommMethod.getShortDistance(lon1, lat1, curLocation.getLongitude(), curLocation.getLatitude());
                                System.out.println("======distanceStr:" + distance);
                                if (distance > 30 * 1000) {
                                    log("大于30公里 关闭===distance:" + distance);
                                    closeFrame();
                                    break;
                                }
                            }
                        }
                        Log.d("XXW", "driverOrder---->" + driverOrder.toString());
                        log("newOrder.getType()===" + driverOrder.getOrderType());
                        tvAaddrStart.setVisibility(View.VISIBLE);
                        tvAaddrStart.setText("起点：" + driverOrder.getStartAddr());

                        tvSpace.setText("距离为 :" + "2000");
                        if (driverOrder.getTips() != null) {
                            tvTipPrice.setText("小费: " + driverOrder.getTips() + "元");
                        }

                        // The order type number is mapped through CommEnum.OrderType to its
                        // display name.
                        tvRealtime.setText(CommEnum.OrderType.convertEnum(driverOrder.getOrderType()).getCnName());

                        layoutPinche.setVisibility(View.VISIBLE);

                        if (driverOrder.getPrice() > 0){
                            tvPrice.setText("预计费用：" + driverOrder.getPrice() + "元");
                        }

                        if (!TextUtils.isEmpty(driverOrder.getEndAddr())) {
                            tvAddrEnd.setText("终点：" + driverOrder.getEndAddr());
                            tvAddrEnd.setVisibility(View.VISIBLE);
                        } else {
                            tvAddrEnd.setText("");
                            tvAddrEnd.setVisibility(View.GONE);
                        }

                        // For a driver whose isCzService flag is set, the end address stays hidden
                        // even when the order has one.
                        if (mDriver != null && mDriver.isCzService()) {
                            tvAddrEnd.setVisibility(View.GONE);
                        }

                        // Only orders with a voice path get a play button. Pause starts hidden and
                        // is swapped in by the play handler.
                        if (TextUtils.isEmpty(driverOrder.getVoicePath())) {
                            btnPlay.setVisibility(View.GONE);
                            btnPause.setVisibility(View.GONE);
                        } else {
                            btnPlay.setVisibility(View.VISIBLE);
                            btnPause.setVisibility(View.GONE);
                        }

                        if (driverOrder.getPassengerName() != null) {
                            passengerNameTxt.setText(driverOrder.getPassengerName());
                        }
                        Log.d("XXW","driverOrder.getPassengerName()---》"+driverOrder.getPassengerName());

                        // Matching by id keeps an order that is shown again, after a list click or
                        // through closeFrame, at its remaining seconds. Only an order not yet
                        // queued starts at 31 seconds.
                        boolean alreadyListed = false;
                        for (DriverOrder order : historyList) {
                            if (order.getId().equals(driverOrder.getId())) {
                                //历史数据中已经存在  则有订单主动取消或超时移除时 不再增加相应订单
                                alreadyListed = true;
                                break;
                            }
                        }

                        if (!alreadyListed) {//有新的订单出现时
                            driverOrder.setWaitSecond(31);
                            historyList.add(driverOrder);
                        }

                        // With a single entry the queue holds just the order already on screen, so
                        // the list is shown only when at least two orders are queued.
                        if(historyList.size()>1){
                            historyListView.setVisibility(View.VISIBLE);
                            activity.setHistoryNewOrderList(historyList);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }else{
                            historyListView.setVisibility(View.GONE);
                        }

                        // Passes the shown order to the bound location service.
                        activity.mService.newOrder(driverOrder);


                    }
                    break;
                // Only this order leaves (the next queued one is shown, or the page closes); arg1 2
                // also opens the cancellation screen.
                case WHAT_ORDER_CANCELED_BY_PASSENGER:
                    switch (msg.arg1) {
                        case 1:
                            closeFrame();
                            break;
                        case 2:
                            closeFrame();
                            OrderCanceled orderCanceled = new OrderCanceled();
                            activity.addFragment(orderCanceled);
                            break;
                        default:
                            closeFrame();
                            break;
                    }
                    break;
                case WHAT_ORDER_FINISHED:
                    // Handles the server's reply to a finish request. The fragment is removed
                    // whatever the outcome, and a failure only adds a toast.
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    finish();
                    if (msg.arg1 != ORDER_STATUS_UPDATED_OK) {
                        Utils.toast(activity, "操作失败", Toast.LENGTH_SHORT);
                    }
                    break;
                // Same as WHAT_ORDER_FINISHED but for a cancel reply, with its own failure text.
                case WHAT_ORDER_CANCELED:
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    finish();
                    if (msg.arg1 != ORDER_STATUS_UPDATED_OK) {
                        Utils.toast(activity, "取消失败", Toast.LENGTH_SHORT);
                    }
                    break;
                // Runs once per accepted fix. It centres the map on the driver, draws the location
                // layer with the car icon, and replaces the distance text with the distance from
                // the driver to the passenger's pickup point.
                case WHAT_NEW_LOCATION:
                    mapAnimateTo(locationStart.getLatitude(), locationStart.getLongitude(), BAIDU_MAP_DEFAULT_ZOOM_LEVEL, MAP_ANIMATION_DEFAULT_DURATION);
                    // 构造定位数据
                    MyLocationData locData = new MyLocationData.Builder()
                            .accuracy(locationStart.getRadius())
                            .direction(100).latitude(locationStart.getLatitude())
                            .longitude(locationStart.getLongitude()).build();
                    // 设置定位数据
                    mBaiduMap.setMyLocationData(locData);

                    //定位图层自定义图标
                    BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory
                            .fromResource(R.drawable.car_position);

                    // Keeps the map's current location mode, turns off the direction arrow and
                    // sets the car icon as the marker.
                    MyLocationConfiguration config = new MyLocationConfiguration(
                            mBaiduMap.getLocationConfigeration().locationMode, false, mCurrentMarker);

                    mBaiduMap.setMyLocationConfigeration(config);

                    double lon1 = Double.parseDouble(driverOrder.getStartLongi());
                    double lat1 = Double.parseDouble(driverOrder.getStartlati());
                    Log.d("XXW", "start location-->" + locationStart.getLongitude() + "--end location-->" + locationStart.getLatitude());
                    int space = (int) CommMethod.getShortDistance(locationStart.getLongitude(),
                            locationStart.getLatitude(), lon1, lat1);
                    String mSpace = String.valueOf(space);
                    // Four or more digits switch to kilometres using integer division. For
                    // example, 1234 gives "1公里" and 987 gives "987米".
                    if (mSpace.length() >= 4) {
                        space = space / 1000;
                        tvSpace.setText("乘客距离为 :" + space + "公里");
                    } else {
                        tvSpace.setText("乘客距离为 :" + space + "米");
                    }
                    break;
                // Posted by TaskGetOrderTip after it has copied the server's tip onto driverOrder.
                case WHAT_SHOW_ORDER_TIP:
                    if (driverOrder.getTips() != null) {
                        tvTipPrice.setText("小费: " + driverOrder.getTips() + "元");
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    public String getOrderIdStr() {
        return orderIdStr;
    }

    public void setOrderIdStr(String orderIdStr) {
        this.orderIdStr = orderIdStr;
    }

    private String orderIdStr;

    /**
     * Taken from the activity in onCreateView. Every change made here is written back through
     * setHistoryNewOrderList, and the adapter reads it directly.
     */
    private List<DriverOrder> historyList;//用于底部fragment的listview
    private  int pos;

    // 规划当前位置到乘客起点的驾车路线
    private void requestRoutePlan() {
        // Uses the service's current location only when the activity is bound and a fix exists;
        // without one, or without a start address, no search is made. The search result arrives
        // asynchronously in routePlanResultlistener.
        log("requestRoutePlan()");
        BDLocation startLocation = null;

        if (activity != null) {
            if (activity.mBound && activity.mService.getCurrentlocation() != null) {
                startLocation = activity.mService.getCurrentlocation();
            }
        }
        if (driverOrder.getStartAddr() != null) {
            if (startLocation != null) {

                PlanNode stNode = PlanNode.withLocation(new LatLng(startLocation.getLatitude(), startLocation.getLongitude()));

                LatLng endLocation = new LatLng(Double.parseDouble(driverOrder.getStartlati()), Double.parseDouble(driverOrder.getStartLongi()));

                PlanNode enNode = PlanNode.withLocation(endLocation);
                if (mRoutePlanSearch != null) {
                    try {
                        mRoutePlanSearch.drivingSearch(new DrivingRoutePlanOption().from(stNode).to(enNode));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

        }
    }

    /**
     * Fills activity, orderContainer and orderIdStr, all of which onCreateView and the later
     * callbacks use, so it must have run before them. The container is found by its class-name
     * tag. Without arguments orderIdStr stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("----------------------------------------->onCreate(" + savedInstanceState + ")");

        myApp = (DriverApp) getActivity().getApplication();
        activity = (ActivityMain) getActivity();
        if (activity.mBound) {
            thisCity = activity.mService.getThisCity();
        }
        driverPhoneNum = activity.prefs.getString("register_phone_num", "");
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(OrderContainer.class.getName());
        if (fragment != null) {
            orderContainer = (OrderContainer) fragment;
        }
        mGeoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
        mDriver = activity.getCurDriver();
        if (getArguments() != null) {
            setOrderIdStr(((OrderInfo) getArguments().getSerializable("order")).getOrderId());
        }
    }

    /**
     * Removes this fragment through the activity, with the container that holds it (its pages share
     * one queue of orders, empty by now). It does not stop timers itself; they are stopped in
     * onDestroy.
     */
    public void finish() {
        log("finish()");
        activity.removeFragment(orderContainer != null ? orderContainer : NewOrder.this);
    }

    /**
     * 结束抢单等待
     */
    protected void getOrderFail() {
        // Clearing the activity's current order id marks that no grab is pending, before the
        // dialog is closed and the fragment removed.
        activity.currentRealOrderInfoId = null;
        if (mProgressDialog != null) {//处理WHAT_PROGRESS_DIALOG
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
        finish();
    }

    /**
     * 根据经纬度反编译地址
     */
    private boolean reverseGeocode(BDLocation location) {
        // Returns whether the lookup request was started. The address itself arrives later in
        // onGetReverseGeoCodeResult, which stores the city in thisCity.
        return mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(location.getLatitude(),
                location.getLongitude())));
    }

    // 使用百度地图.animateTo系列api实现
    //经度  纬度 缩放级别   动画时间
    public void mapAnimateTo(double latitude, double longitude,
                             int zoomLevel, int durationMs) {
        // Runs in two steps: an immediate zoom to zoomLevel when it is positive, then a move to
        // the target at that zoom over durationMs. A duration of 0, as used in onCreateView, makes
        // the move instant. Any exception is logged and the map is left as it was.
        try {
            if (zoomLevel > 0) {
                MapStatusUpdate status = MapStatusUpdateFactory.zoomTo(zoomLevel);
                if (status != null && mBaiduMap != null) {
                    mBaiduMap.animateMapStatus(status);
                }
            }
            LatLng ll = new LatLng(latitude, longitude);
            MapStatus.Builder build = new MapStatus.Builder();
            MapStatus status = build.zoom(zoomLevel).target(ll).build();
            MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(status);
            if (u != null && mBaiduMap != null) {
                mBaiduMap.animateMapStatus(u, durationMs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 格式化订单中的type属性
     *
     * @return 解析失败时返回-1
     */
    private int formatOrderType(String str) {
        // Drops the first character and parses the rest, so "T3" gives 3 and "Tx" gives -1. A null
        // or empty argument throws before the try is reached.
        String tempStr = str.substring(1);
        int parseInt=-1;
        try{
            parseInt = Integer.parseInt(tempStr);
        }catch (Exception e){
            e.printStackTrace();
        }
        return parseInt;
    }

    /**
     * Inflates the order layout, binds every view, wires the buttons and the sliding drawer,
     * restores the last known map position, and starts the first order load through initData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log("----------------------------------------->onCreateView()");
        View layout = inflater.inflate(R.layout.order, container, false);
        layoutOrderDetail = (RelativeLayout) layout.findViewById(R.id.layout_order_detail);
        // Consuming every touch on the detail panel keeps drags meant for the panel from reaching
        // the map underneath.
        layoutOrderDetail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mMapView = (MapView) layout.findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        hideZoomBar();
        // The last position saved in preferences is restored without animation, and only when both
        // latitude and longitude are present.
        String locationLastLatitude = activity.prefs.getString("location_last_latitude", "");
        String locationLastLongitude = activity.prefs.getString("location_last_longtitude", "");
        if (!TextUtils.isEmpty(locationLastLongitude) && !TextUtils.isEmpty(locationLastLatitude)) {
            double latitude = Double.parseDouble(locationLastLatitude);
            double longitude = Double.parseDouble(locationLastLongitude);
            mapAnimateTo(latitude, longitude, BAIDU_MAP_DEFAULT_ZOOM_LEVEL, MAP_ANIMATION_NONE);
        }

        // Destroyed in onDestroy. Its listener draws the first driving route it returns.
        mRoutePlanSearch = RoutePlanSearch.newInstance();
        mRoutePlanSearch.setOnGetRoutePlanResultListener(routePlanResultlistener);

        ivFullScreen = (ImageView) layout.findViewById(R.id.iv_full_screen);
        // Toggles between full-screen map and normal layout. Hiding the title and action panels
        // pins the locate button and zoom bar to the bottom; addRule with 0 removes that rule
        // again when returning.
        ivFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutOrderTitle.getVisibility() == View.VISIBLE) {
                    layoutOrderTitle.setVisibility(View.GONE);
                    layoutOrderActionBg.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams paramsLocate = (RelativeLayout.LayoutParams) ivLocate.getLayoutParams();
                    paramsLocate.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    ivLocate.setLayoutParams(paramsLocate);
                    RelativeLayout.LayoutParams paramsZoomBar = (RelativeLayout.LayoutParams) layoutZoomBar.getLayoutParams();
                    paramsZoomBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutZoomBar.setLayoutParams(paramsZoomBar);
                    ivFullScreen.setImageResource(R.drawable.zoom_in);
                } else {
                    layoutOrderTitle.setVisibility(View.VISIBLE);
                    layoutOrderActionBg.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams paramsLocate = (RelativeLayout.LayoutParams) ivLocate.getLayoutParams();
                    paramsLocate.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    ivLocate.setLayoutParams(paramsLocate);
                    RelativeLayout.LayoutParams paramsZoomBar = (RelativeLayout.LayoutParams) layoutZoomBar.getLayoutParams();
                    paramsZoomBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    layoutZoomBar.setLayoutParams(paramsZoomBar);
                    ivFullScreen.setImageResource(R.drawable.zoom_out);
                }
            }
        });

        layoutOrderTitle = (RelativeLayout) layout.findViewById(R.id.layout_order_title);
        layoutOrderActionBg = (LinearLayout) layout.findViewById(R.id.layout_order_action_background);
        layoutOrderAction = (LinearLayout) layout.findViewById(R.id.layout_order_action);
        layoutOrderAction1 = (LinearLayout) layout.findViewById(R.id.layout_1);
        layoutOrderAction2 = (LinearLayout) layout.findViewById(R.id.layout_2);
        ivLocate = (ImageView) layout.findViewById(R.id.iv_locate);
        layoutZoomBar = (LinearLayout) layout.findViewById(R.id.layout_zoom_bar);
        btnCancel = (Button) layout.findViewById(R.id.btn_cancel);
        btnPlay = (Button) layout.findViewById(R.id.btn_order_play);
        btnPause = (Button) layout.findViewById(R.id.btn_order_pause);
        btnAccept = (Button) layout.findViewById(R.id.btn_accept_order);
        btnPass = (Button) layout.findViewById(R.id.btn_pass);

        tvAaddrStart = (TextView) layout.findViewById(R.id.tv_addr_start);
        tvAddrEnd = (TextView) layout.findViewById(R.id.tv_addr_end);
        tvDistance = (TextView) layout.findViewById(R.id.tv_distance);
        btnFinish = (Button) layout.findViewById(R.id.btn_finish_order);

        tvRealtime = (TextView) layout.findViewById(R.id.tv_realtime);
        tvAppointment = (TextView) layout.findViewById(R.id.tv_appointment);
        tvArrangement = (TextView) layout.findViewById(R.id.tv_arrangement);
        tvSpace = (TextView) layout.findViewById(R.id.tv_space);
        tvpeopleNum = (TextView) layout.findViewById(R.id.people_num);
        passengerNameTxt = (TextView) layout.findViewById(R.id.passenger_name_txt);

        tvPrice = (TextView) layout.findViewById(R.id.price);
        tvTipPrice = (TextView) layout.findViewById(R.id.orderTipTv);

        // Opens a non-cancelable progress dialog and a 15-second watchdog. The dialog is closed by
        // the WHAT_ORDER_FINISHED reply or, if none comes, the watchdog posts the timeout message.
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = "正在操作，请稍候…";
                mProgressDialgTitle = title;
                mProgressDialog = ProgressDialog.show(activity, null, title, false, false, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });

                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mProgressDialgTitle = null;
                        if (mProgressDialogTimer != null) {
                            mProgressDialogTimer.cancel();
                        }
                    }
                });
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                /**
                 * 设置超时
                 */
                if (mProgressDialogTimer != null) {
                    mProgressDialogTimer.cancel();
                    mProgressDialogTimer = null;
                }
                // Any earlier watchdog is cancelled first so only one timer can post a timeout.
                mProgressDialogTimer = new CountDownTimer(TIME_WAIT_FOR_RESPONSE, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        Message msg = mHandler.obtainMessage(WHAT_WAIT_FOR_RESPONSE_TIME_OUT, mProgressDialgTitle);
                        msg.sendToTarget();
                    }
                };
                mProgressDialogTimer.start();
            }
        });
        btnPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping an order advances to the next one. The skipped order's timer stops
                // first; closeFrame starts the next order's own timer when another order follows.
                if (countDownAcceptOrder != null) {
                    countDownAcceptOrder.cancel();
                    countDownAcceptOrder = null;
                }
                closeFrame();
            }
        });
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks double taps until the accept request ends. Clicking is re-enabled in
                // onComplete, which onError calls too.
                btnAccept.setClickable(false);
                // The accept request carries the driver id, the id of the order on screen and its
                // order type.
                HashMap<String, Object> map = new HashMap<>();
                map.put("driverId", activity.getCurDriver().getId());
                map.put("orderId", driverOrder.getId()); //orderId
                map.put("orderType", driverOrder.getOrderType());

                // mAcceptOrder is a single observer shared by every tap. Its onSubscribe opens the
                // progress dialog, and onComplete closes it and re-enables the button.
                RetrofitService.getAcceptOrder(map).subscribe(mAcceptOrder);
            }
        });
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps to the pause button first. If the existing player cannot start, the catch
                // builds a new one through playOrder.
                btnPause.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);

                if (mMediaPlayer != null) {
                    try {
                        mMediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        playOrder();
                    }
                } else {
                    playOrder();
                }
            }
        });
        btnPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnPlay.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.GONE);
                pauseOrder();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogConfirmCancelOrder();
            }
        });
        layout.findViewById(R.id.iv_call_passenger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(driverOrder.getPassengerTel())) {
                    Utils.call(activity, driverOrder.getPassengerTel());
                } else {
                    Utils.toast(activity, "未获取到乘客手机号码", Toast.LENGTH_SHORT);
                }
            }
        });
        // Tapping the zoom bar switches which of the two action rows is visible.
        layoutZoomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutOrderAction1.getVisibility() == View.VISIBLE) {
                    layoutOrderAction1.setVisibility(View.GONE);
                    layoutOrderAction2.setVisibility(View.VISIBLE);
                } else {
                    layoutOrderAction1.setVisibility(View.VISIBLE);
                    layoutOrderAction2.setVisibility(View.GONE);
                }
            }
        });
        layout.findViewById(R.id.iv_locate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocating();
            }
        });

        // The first locate request is delayed by one second.
        mHandler.sendEmptyMessageDelayed(WHAT_LOCATE, 1000);


        final TextView tvHanderHint = (TextView) layout.findViewById(R.id.tv_handler_hint);

        drawer = (MultiDirectionSlidingDrawer) layout.findViewById(R.id.drawer);

        drawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {

            @Override
            public void onDrawerClosed() {
                tvHanderHint.setText("下滑查看订单");
            }
        });
        drawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {

            @Override
            public void onDrawerOpened() {
                tvHanderHint.setText("上滑查看地图");
            }
        });
        // The drawer starts open, so the first locate request asks the service for false;
        // startLocating passes true only while the drawer is closed.
        drawer.open();

        layoutPinche = (LinearLayout) layout.findViewById(R.id.pin_layout);

        // The adapter is created after historyList is assigned because getCount reads the list
        // directly.
        historyList = activity.getHistoryNewOrderList();
        historyListView = (ListView) layout.findViewById(R.id.historyListView);
        adapter = new MyAdapter(activity);
        historyListView.setAdapter(adapter);
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                log("onItemClick(" + position + ")");
                // The clicked order becomes the shown order, and the grab timer restarts from its
                // remaining seconds; for example, 12 seconds left gives a 12 000 ms timer.
                driverOrder = historyList.get(position);
                Message msg = mHandler.obtainMessage(WHAT_SHOW_ORDER_DETAIL);
                msg.sendToTarget();
                initCountDown(driverOrder.getWaitSecond() * 1000);
            }
        });
        initData();
        return layout;
    }

    public void initData() {
        log("initData()");
        // The grab timer starts right away rather than after the order arrives. The order is shown
        // only when mOrderInfo receives an "OK" result.
        RetrofitService.getOrderInfo(activity.getCurDriver().getId(), orderIdStr)
                .subscribe(mOrderInfo);
        initCountDown(DEFAULT_COUNT_DOWN);
    }

    /**
     * 初始化/重置抢单倒计时
     */
    private void initCountDown(long limitTime) {
        // Cancelling the old timer first guarantees that only one timer posts WHAT_COUNT_DOWN at a
        // time. Without it the queue would age twice per second.
        if (countDownAcceptOrder != null) {
            countDownAcceptOrder.cancel();
            countDownAcceptOrder = null;
        }
        countDownAcceptOrder = new CountDownTimer(limitTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int countDown = (int) (millisUntilFinished / 1000);
                Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
                msg.arg1 = countDown;
                msg.sendToTarget();
                // Every fifth second the removal check and tip refresh run.
                if (countDown % 5 == 0) {
                    if (historyList != null && historyList.size() > 0) {//历史大于0
                        // With the 34-second default this fires at about 30, 25, 20, 15, 10 and 5
                        // seconds left. Each firing starts new tasks, and the removal poll runs
                        // only while the queue has entries.
                        taskGetOrderRemove = new TaskGetOrderRemove();
                        taskGetOrderRemove.execute();
                    }

                    if (driverOrder != null) {
                        taskGetOrderTip = new TaskGetOrderTip();
                        taskGetOrderTip.execute();
                    }
                }
            }

            @Override
            public void onFinish() {
                Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
                msg.arg1 = 0;
                msg.sendToTarget();
            }
        };
        countDownAcceptOrder.start();
    }

    private CountDownTimer countDownAcceptOrder = null;

    /**
     * 初始化订单语音播放器
     */
    private void initMediaPlayer() {
        // The full path is the app's external path prefix followed by the order's voice path. An
        // IOException is only logged, which leaves the player without a data source.
        mMediaPlayer = new MediaPlayer();
        try {
            String filename = driverOrder.getVoicePath();
            String allFileName = Utils.getExternalPathPrefix(activity) + filename;
            System.out.println("allFileName:" + allFileName);
            mMediaPlayer.setDataSource(Utils.getExternalPathPrefix(activity) + filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void pauseOrder() {
        // Pauses only a player that is actually playing, so tapping pause on an idle or released
        // player does nothing.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                try {
                    mMediaPlayer.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void playOrder() {
        // Asks for audio focus on the music stream, and a player is built only if focus is
        // granted. Once prepared asynchronously it starts itself. On error it is reset, and on
        // completion it is released and the play button comes back.
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {

            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            initMediaPlayer();

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    log("onPrepared(" + mp + ")");
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    log("onError(" + mp + "," + what + "," + extra + ")");
                    mp.reset();
                    return true;
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    btnPlay.setVisibility(View.VISIBLE);
                    btnPause.setVisibility(View.GONE);
                    mp.release();
                }
            });

            mMediaPlayer.prepareAsync();
        }
    }

    protected void navigate() {
    }

    /**
     * Tears down the map view, the confirm dialog, the geocoder, the media player, the grab timer
     * and the route search.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()");
// 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        mGeoCoder.destroy();
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        if (countDownAcceptOrder != null) {
            countDownAcceptOrder.cancel();
            countDownAcceptOrder = null;
        }
        mRoutePlanSearch.destroy();
    }

    /**
     * Registers both receivers for as long as the fragment is resumed. onPause unregisters the
     * same two objects, so each registration here needs a matching unregister there.
     */
    @Override
    public void onResume() {
        super.onResume();
        log("onResume");
// 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        mMapView.onResume();
        mBaiduMap.setMyLocationEnabled(true);
        activity.registerReceiver(locationReceiver, new IntentFilter("action_location_received"));
        IntentFilter filter = new IntentFilter();
        filter.addAction("socket_broadcast_common_reply");
        filter.addAction("socket_broadcast_accpt_order_result");
        filter.addAction("socket_broadcast_passenger_send_finish_order");
        filter.addAction("socket_broadcast_passenger_cancel_order_notice");
        activity.registerReceiver(socketReplyReceiver, filter);
    }

    private void startLocating() {
        // Only works while bound to the service. The flag lets locationReceiver act on the next
        // fix, and the boolean passed to the service is true only when the drawer is closed.
        if (activity.mBound) {
            locating = true;
            if (drawer != null && !drawer.isOpened()) {
                activity.mService.startLocating(true);
            } else {
                activity.mService.startLocating(false);
            }
        }
    }

    /**
     * Pauses the map, turns off its location layer and unregisters both receivers registered in
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        log("onPause");
// 在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        mMapView.onPause();
        mBaiduMap.setMyLocationEnabled(false);
        activity.unregisterReceiver(locationReceiver);
        activity.unregisterReceiver(socketReplyReceiver);
    }

    /**
     * The dispatch centre's answers while an order is shown: the passenger cancelled or finished
     * this order, the centre answered a finish or cancel, or refused the grab.
     */
    BroadcastReceiver socketReplyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "socket_broadcast_common_reply")) {
                int operate = intent.getIntExtra("socketOperate", 0);
                // Any result other than "00" counts as failure. Only finish and cancel operations
                // are handled; other operation codes are ignored.
                int result = TextUtils.equals(intent.getStringExtra("result"), "00") ? ORDER_STATUS_UPDATED_OK : ORDER_STATUS_UPDATED_FAIL;
                if (operate == Constants.SocketOperate.FINISH_ORDER.getValue()) {
                    mHandler.obtainMessage(WHAT_ORDER_FINISHED, result, 0).sendToTarget();
                } else if (operate == Constants.SocketOperate.CANCEL_ORDER.getValue()) {
                    mHandler.obtainMessage(WHAT_ORDER_CANCELED, result, 0).sendToTarget();
                }
            } else if (TextUtils.equals(action, "socket_broadcast_accpt_order_result")) {
                // A refused grab ends the wait through getOrderFail. A missing extra or a
                // successful result does nothing here.
                OrderInfo result = (OrderInfo) intent.getSerializableExtra("orderDetail");
                if (result != null && !result.getIsSuccess()) {
                    getOrderFail();
                }
            } else if (driverOrder != null) {
                // 乘客取消或结束的是当前显示的订单
                DriverOrder canceled = (DriverOrder) intent.getSerializableExtra("cancelOrder");
                // The order id is taken from the first extra present: the cancelled order, then
                // the new order, then the operateId string. It matches when it equals either
                // orderIdStr or the id of the order on screen.
                OrderInfo order = (OrderInfo) intent.getSerializableExtra("newOrder");
                String id = canceled != null ? "" + canceled.getId()
                        : order != null ? order.getOrderId() : intent.getStringExtra("operateId");
                if (TextUtils.equals(id, orderIdStr) || TextUtils.equals(id, "" + driverOrder.getId())) {
                    boolean canceledByPassenger = TextUtils.equals(action, "socket_broadcast_passenger_cancel_order_notice");
                    mHandler.obtainMessage(WHAT_ORDER_CANCELED_BY_PASSENGER, canceledByPassenger ? 2 : 1, 0).sendToTarget();
                }
            }
        }
    };

    /**
     * Moves the map only for GPS or network fixes, only while a locate request is pending, and
     * only once an order is shown.
     */
    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BDLocation location = activity.mService.getCurrentlocation();
            if (location != null) {
                if (mMapView != null && locating) {
                    locating = false;
                    if (location.getLocType() == BDLocation.TypeGpsLocation
                            || location.getLocType() == BDLocation.TypeNetWorkLocation) {
                        if (driverOrder != null) {
                            locationStart = location;
                            mHandler.sendEmptyMessage(WHAT_NEW_LOCATION);
                        }
                    }
                }
            }
        }
    };

    /**
     * Logs at error level under the class's simple name.
     */
    private void log(String msg) {
        Log.e(getClass().getSimpleName(), msg);
    }

    /**
     * On API 14 and later the dialog uses the dark device theme. It is kept in the dialog field so
     * onDestroy can dismiss it.
     */
    @SuppressLint("NewApi")
    private void showDialogConfirmCancelOrder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        } else {
            dialog = new AlertDialog.Builder(activity).create();
        }
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
        ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
        tvQuestion.setText("取消订单将降低您的信誉度，是否取消？");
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
                // Confirming closes the question dialog and opens the same non-cancelable progress
                // dialog with a 15-second watchdog as the finish button. The WHAT_ORDER_CANCELED
                // reply closes it.
                if (dialog != null)
                    dialog.dismiss();
                String title = "正在操作，请稍候…";
                mProgressDialgTitle = title;
                mProgressDialog = ProgressDialog.show(activity, null, title, false, false, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });

                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mProgressDialgTitle = null;
                        if (mProgressDialogTimer != null) {
                            mProgressDialogTimer.cancel();
                        }
                    }
                });
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                /**
                 * 设置超时
                 */
                if (mProgressDialogTimer != null) {
                    mProgressDialogTimer.cancel();
                    mProgressDialogTimer = null;
                }
                mProgressDialogTimer = new CountDownTimer(TIME_WAIT_FOR_RESPONSE, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        Message msg = mHandler.obtainMessage(WHAT_WAIT_FOR_RESPONSE_TIME_OUT, mProgressDialgTitle);
                        msg.sendToTarget();
                    }
                };
                mProgressDialogTimer.start();
            }
        });
        dialog.setView(layout);
        dialog.show();
        // The dialog width is 80% of the screen.
        dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Only driving results are handled; the walking, transit and biking callbacks do nothing.
     */
    OnGetRoutePlanResultListener routePlanResultlistener = new OnGetRoutePlanResultListener() {

        @Override
        public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {

        }

        @Override
        public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {

        }

        @Override
        public void onGetDrivingRouteResult(DrivingRouteResult result) {
            if (result != null) {
                log("result.error:" + result.error);
            }

            // A null result or any error code shows the same toast and draws nothing.
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Utils.toast(activity, "未找到合适线路！", Toast.LENGTH_SHORT);
                return;
            }
            if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                if (mBaiduMap != null) {
                    // Only the first of the returned route lines is drawn, and the map is zoomed
                    // to fit it.
                    DrivingRouteLine route = result.getRouteLines().get(0);
                    DrivingRouteOverlay overlay = new DrivingRouteOverlay(mBaiduMap);
                    overlay.setData(route);
                    overlay.addToMap();
                    overlay.zoomToSpan();
                }
            }

        }

        @Override
        public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {

        }

    };
    private TextView tvAaddrStart;
    private TextView tvAddrEnd;
    private ListView historyListView;
    private TextView tvDistance, tvRealtime, tvAppointment, tvArrangement, tvSpace,tvpeopleNum,tvPrice,tvTipPrice;

    /**
     * Refetches the order info while it is still waiting to be grabbed, so the tip text can be
     * updated. It takes the tip of the order shown when it started from the server's copy.
     */
    private class TaskGetOrderTip extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            Driver curDriver = activity.getCurDriver();
            String url = "https://erp.taxi-backend.example/taxi_driver/getOrderInfo.faces?driverId=" + curDriver.getId() + "&orderId=" + shownOrder.getId();
            log("url:" + url);
            JSONObject result = Utils.doHttpGet(activity, url);
            return result;
        }

        /**
         * Initialised when the task is constructed on the main thread, so this task keeps the
         * order it started for. onPostExecute compares it with the current driverOrder by identity
         * and drops the tip if the screen has moved on.
         */
        private final DriverOrder shownOrder = driverOrder;

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(JSONObject result) {
//           处理通知订单数据回调    再未接单前获取订单价格 存在则更新小费
            if (mProgressDialog != null) {//处理WHAT_PROGRESS_DIALOG
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            String resultCode = null;
            try {
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only "OK" is acted on. An empty result, server_error and network_error are ignored
            // without a message.
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
            } else if (TextUtils.equals(resultCode, "network_error")) {
            } else if (TextUtils.equals(resultCode, "OK")) {
                if (result.has("driverOrder") && shownOrder == driverOrder) {
                    driverOrder.setTips(new DriverOrder(result.optJSONObject("driverOrder")).getTips());
                    Message msg = mHandler.obtainMessage(WHAT_SHOW_ORDER_TIP);
                    msg.sendToTarget();
                }
            }
        }
    }


    /**
     * 移除
     */
    private class TaskGetOrderRemove extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            String orderIds = "";
            // The queued ids are joined with commas and the trailing comma is cut, so ids 12 and
            // 15 give "12,15". An empty queue sends an empty list.
            if (historyList != null && historyList.size() > 0) {
                //将历史订单中的id传递给服务器 由服务器判断推送产生的匹配订单是否有效
                for (DriverOrder order : historyList) {
                    orderIds = orderIds + order.getId() + ",";
                }
                orderIds = orderIds.substring(0, orderIds.length() - 1);
            }
            String url = "https://erp.taxi-backend.example/taxi_driver/getOrderRemove.faces?orderIds=" + orderIds;
            log("url:" + url);
            JSONObject result = Utils.doHttpGet(activity, url);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (mProgressDialog != null) {//处理WHAT_PROGRESS_DIALOG
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            String resultCode = null;
            try {
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
            } else if (TextUtils.equals(resultCode, "network_error")) {
            } else if (TextUtils.equals(resultCode, "OK")) {
                // RemoveOrder is a comma-separated list of ids. Each one removes at most the first
                // queued order with that id, then the queue is written back and the list redrawn.
                if (result.has("RemoveOrder")) {
                    try {
                        String remoceOrderIds = result.getString("RemoveOrder");
                        if(remoceOrderIds!=null&&remoceOrderIds.length()>0){
                            String[] orderIdsArray = remoceOrderIds.split(",");
                            for (String rmOrderId : orderIdsArray) {
                                Iterator<DriverOrder> iter = historyList.iterator();
                                // Each id is parsed as an int and compared with the order id's int
                                // value.
                                int removedOrderId = Integer.parseInt(rmOrderId);
                                while (iter.hasNext()) {
                                    DriverOrder order = iter.next();
                                    if (order.getId().intValue() == removedOrderId) {
                                        System.out.println("＝＝＝监听移除：" + removedOrderId);
                                        iter.remove();
                                        break;
                                    }
                                }

                            }
                            activity.setHistoryNewOrderList(historyList);
                            adapter.notifyDataSetChanged();
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 获取订单
     */
    private class TaskGetOrderInfo extends AsyncTask<Void, Integer, JSONObject> {
        /**
         * Fetches the order on a background thread by orderIdStr and handles the result the same
         * way as mOrderInfo: on "OK" it replaces driverOrder and posts WHAT_SHOW_ORDER_DETAIL.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {
            Driver curDriver = activity.getCurDriver();
            String url = "https://erp.taxi-backend.example/taxi_driver/getOrderInfo.faces?driverId=" + curDriver.getId() + "&orderId=" + orderIdStr;
            log("url:" + url);
            JSONObject result = Utils.doHttpGet(activity, url);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (mProgressDialog != null) {//处理WHAT_PROGRESS_DIALOG
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            String resultCode = null;
            try {
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
            } else if (TextUtils.equals(resultCode, "network_error")) {
            } else if (TextUtils.equals(resultCode, "OK")) {
                if (result.has("driverOrder")) {
                    driverOrder = new DriverOrder(result.optJSONObject("driverOrder"));
                    Message msg = mHandler.obtainMessage(WHAT_SHOW_ORDER_DETAIL);
                    msg.sendToTarget();
                }
            }
        }
    }


    /**
     * Rows come straight from historyList, so notifyDataSetChanged must follow every change to the
     * list.
     */
    class MyAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return historyList.size();
        }

        @Override
        public Object getItem(int position) {
            return historyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are matched by position, as the list's click listener
            // does.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses its ViewHolder, so every field is set again below for the new
            // position.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_new_order_min, null);
                holder = new ViewHolder();
                holder.tvStartAddr = (TextView) convertView.findViewById(R.id.tv_addr_start);
                holder.tvEndAddr = (TextView) convertView.findViewById(R.id.tv_addr_end);
                holder.bglayout = (LinearLayout) convertView.findViewById(R.id.order_min_bg_layout);
                holder.secondBtn = (Button) convertView.findViewById(R.id.second_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DriverOrder order = historyList.get(position);
            holder.tvStartAddr.setText(order.getStartAddr());
            holder.tvEndAddr.setText(order.getEndAddr());
            holder.secondBtn.setText(order.getWaitSecond() + "秒");
            // The row of the order on screen is light grey with its seconds hidden, and other rows
            // are grey-white with seconds shown. With no order on screen the colours are left
            // untouched, so recycled rows keep whatever they had.
            if (driverOrder != null) {
                if (order.getId().equals(driverOrder.getId())) {
                    holder.bglayout.setBackgroundColor(getResources().getColor(R.color.light_gray));
                    holder.secondBtn.setVisibility(View.INVISIBLE);
                } else {
                    holder.bglayout.setBackgroundColor(getResources().getColor(R.color.gray_white));
                    holder.secondBtn.setVisibility(View.VISIBLE);
                }

            }
            return convertView;
        }
    }

    /**
     * Handles the grab request: it shows the dialog when subscribed, and on "OK" it clears the
     * queue, stores the order and opens OrderDetail. A passenger-cancelled reply or any unknown
     * code moves on through closeFrame.
     */
    Observer<ResponseBody> mAcceptOrder = new Observer<ResponseBody>() {
        @Override
        public void onSubscribe(Disposable d) {
            mProgressDialog = ProgressDialog.show(activity, null, "正在接单，请稍候…", false, false);
        }

        @Override
        public void onNext(ResponseBody response) {

            try {
                String strResponse = response.string();
                JSONObject result = new JSONObject(strResponse);
                String resultCode = result.getString("Result");
                // Empty, server_error and network_error only toast and leave the order on screen.
                // The literal "乘客已取消订单" and any unrecognised code both move to the next order.
                if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                    Utils.toastServerError(activity);
                } else if (TextUtils.equals(resultCode, "network_error")) {
                    Utils.toastNetworkError(activity);
                } else if (TextUtils.equals(resultCode, "乘客已取消订单")) {
                    Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
                    closeFrame();
                } else if (TextUtils.equals(resultCode, "OK")) {
                    if (result.has("driverOrder")) {
                        activity.mService.playAccpetSucess();
                        // 订单成功后去掉历史列表订单
                        historyList.clear();
                        // The queue is emptied before the accepted order opens, so no other offer
                        // is left once the driver has an order.
                        activity.setHistoryNewOrderList(historyList);
                        DriverOrder driverOrder = new DriverOrder(result.optJSONObject("driverOrder"));
                        // the local history the dispatch centre's fare, payment, finish and cancellation
                        // messages update, by the order's 8 hex digit operate id
                        new DatabaseHelper(activity).insert(new Order(0, driverPhoneNum, 0, System.currentTimeMillis(),
                                driverOrder.getStartAddr(), driverOrder.getEndAddr(), 0, 0, 0, 0, 0,
                                Constants.OrderStatus.UNFINISHED.getVauleInt(), driverOrder.getPassengerTel(),
                                String.format("%08x", driverOrder.getId()), driverOrder.getVoicePath()));
                        // Counts the orders taken during this duty period in preferences.
                        int orderCount = activity.prefs.getInt("on_duty_order_coumt", 0);
                        activity.prefs.edit().putInt("on_duty_order_coumt", ++orderCount).apply();
                        OrderDetail orderDetail = new OrderDetail();
                        orderDetail.setDriverOrder(driverOrder);
                        // The menu fragments are cleared before OrderDetail is added. The
                        // broadcast then notifies receivers of action_order_data_changed that the
                        // order data has changed.
                        activity.clearMenuFragments();
                        activity.addFragment(orderDetail);
                        activity.sendBroadcast(new Intent("action_order_data_changed"));
                    }
                } else {
                    Utils.toast(activity, "乘客已取消订单", Toast.LENGTH_LONG);
                    closeFrame();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Throwable e) {
            Log.d("XXW", "acceptOrder--->" + e.toString());
            // onComplete is not called after an error: close the dialog and free the button here
            onComplete();
        }

        @Override
        public void onComplete() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            btnAccept.setClickable(true);
        }

    };

    Observer<ResponseBody> mOrderInfo = new Observer<ResponseBody>() {
        @Override
        public void onSubscribe(Disposable d) {
            // This dialog is cancelable, unlike the finish and cancel dialogs.
            mProgressDialog = ProgressDialog.show(activity, null, "正在处理，请稍候…", false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        }

        @Override
        public void onNext(ResponseBody responseBody) {
            String resultCode = null;
            JSONObject result = null;
            try {
                String strResponse = responseBody.string();
                result = new JSONObject(strResponse);
                // Any read or parse failure leaves resultCode null, and the empty check below then
                // ignores the response.
                resultCode = result.getString("Result");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
            } else if (TextUtils.equals(resultCode, "network_error")) {
            } else if (TextUtils.equals(resultCode, "OK")) {
                if (result.has("driverOrder")) {
                    driverOrder = new DriverOrder(result.optJSONObject("driverOrder"));
                    Message msg = mHandler.obtainMessage(WHAT_SHOW_ORDER_DETAIL);
                    msg.sendToTarget();
                }
            }
        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onComplete() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    };

    /**
     * Caches the four views of a queue row.
     */
    static class ViewHolder {
        public LinearLayout bglayout;//背景图层
        public TextView tvStartAddr;//上车点
        public TextView tvEndAddr;//下车点
        public Button secondBtn;//按钮显示时间
    }

    private void hideZoomBar() {
        // Hides the map view's second child when it is an image or zoom control, then turns off
        // the scale and zoom controls.
        View child = mMapView.getChildAt(1);
        if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
            child.setVisibility(View.INVISIBLE);
        }
        mMapView.showScaleControl(false);
        mMapView.showZoomControls(false);
    }

    private void hideScale() {
        // Looks for the first ZoomControls child of the map view and hides it.
        int count = mMapView.getChildCount();
        View child = null;
        View scale = null;
        for (int i = 0; i < count; i++) {
            child = mMapView.getChildAt(i);
            // 隐藏缩放按钮
            if (child instanceof ZoomControls) {
                scale = child;
                break;
            }
        }
        scale.setVisibility(View.GONE);
    }

    private void hideCompass() {
        // Refreshes mBaiduMap from the map view before turning off the compass.
        mBaiduMap = mMapView.getMap();
        mBaiduMap.getUiSettings().setCompassEnabled(false);
    }

    OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {

        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {
            log("GEOCODER...onGetGeoCodeResult(" + result + ")");
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Utils.toast(activity, "无效地址，请尝试输入具体一点！", Toast.LENGTH_LONG);
            } else {
                // A forward geocode result is used only while wait2Navigate is set. The flag is
                // cleared first so that one request leads to at most one navigate call.
                if (wait2Navigate) {
                    wait2Navigate = false;
                    locationEnd = new BDLocation();
                    locationEnd.setLatitude(result.getLocation().latitude);
                    locationEnd.setLongitude(result.getLocation().longitude);
                    navigate();
                }
            }
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            log("GEOCODER...onGetReverseGeoCodeResult(" + result + ")");
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            } else {
                ReverseGeoCodeResult.AddressComponent addrDetail = result.getAddressDetail();
                // Only the city of a successful reverse lookup is kept.
                thisCity = addrDetail.city;
            }
        }

    };

    private void closeFrame() {
        // Removes the order on screen from the queue by id and writes the queue back. This needs
        // driverOrder to be set.
        Iterator<DriverOrder> iter = historyList.iterator();
        while (iter.hasNext()) {
            DriverOrder order = iter.next();
            if (order.getId().equals(driverOrder.getId())) {
                iter.remove();
                break;
            }
        }
        //同步更新全局变量
        activity.setHistoryNewOrderList(historyList);
        if (historyList != null && historyList.size() > 0) {
            // The last queued order, the one added most recently, is shown next, and the timer
            // restarts from its remaining seconds. For example, with queue [A 20 s, B 25 s] and A
            // on screen, A is removed and B is shown with a 25 000 ms timer; an empty queue
            // removes the fragment instead.
            driverOrder = historyList.get(historyList.size() - 1);
            Message msgTemp = mHandler.obtainMessage(WHAT_SHOW_ORDER_DETAIL);
            msgTemp.sendToTarget();
            initCountDown(driverOrder.getWaitSecond() * 1000);
        } else {
            finish();
        }
    }

}
