/*
 * Shows one order to a driver and moves it through its service steps. The order is handed in by
 * setDriverOrder before the view is built. onCreateView wires the views and buttons and requests
 * the order's recorded GPS track; mPoint collects those points, drawAirLine asks RoutePlanSearch
 * for a driving route, and routePlanResultlistener draws the route on the map. Each onResume, and
 * each order-change broadcast, reloads the order through mOrderInfo, which replaces driverOrder
 * and redraws it with updateUIinfo. Buttons open confirmation dialogs that call RetrofitService,
 * and the observers update the status, send a broadcast, then open OrderFee or close the page. All
 * of them share driverOrder, dialog and mProgressDialog.
 */
package com.evdevik.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.blankj.utilcode.util.NetworkUtils;
import com.evdevik.android.entity.DriverGps;
import com.evdevik.android.entity.DriverOrder;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.DriverApp;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.CommEnum;
import com.evdevik.android.taxi.driver.driver_utils.CommMethod;
import com.evdevik.android.taxi.driver.driver_utils.Constants;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.service.RetrofitService;
import com.evdevik.android.taxi.driver.user.Coordinate;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host must be an ActivityMain, because onCreate casts getActivity() to it. setDriverOrder
 * must run before onCreateView, because onCreateView reads driverOrder's status and id without a
 * null check.
 */
public class OrderDetail extends Fragment {

    private ActivityMain activity;

    /**
     * Taken in onCreate from the activity's Application, cast to DriverApp.
     */
    private DriverApp myApp;

    private RelativeLayout layoutOrderDetail;
    private Button btnReassign;
    private Button btnGetOn;
    private Button btnFinish;
    private TextView tvOrderAmount;
    private TextView reasonTv;
    private TextView tvPeopleNum;
    private TextView tvReserveTime;
    private TextView tvOrderType;
    private TextView tvStartAddr;
    private TextView tvEndAddr;
    private TextView tvPassengerSex;
    private TextView tvStartTime;
    private TextView tvPassengerName;
    private TextView passengerPhoneNumTxt;
    private TextView tvMessage;
    private LinearLayout pinLayout;
    private LinearLayout reasonLayout;
    private LinearLayout layoutBottomBtn;
    private LinearLayout payLayout;
    private LinearLayout goPayLayout;
    private Button goPayBtn;//去付款按钮
    private ImageView ivBarCode;

    private TextView tvCallPassenger;
    private Button btnNav;
    /**
     * The one order this page works on. mOrderInfo and mFinishOrder replace it with a new
     * DriverOrder built from the server reply, and mGetOn changes its status in place. Views and
     * requests read whichever object is current.
     */
    private DriverOrder driverOrder;
    /**
     * Shared by the four network observers. Each onSubscribe stores a new progress dialog here,
     * and each onComplete dismisses it and sets the field back to null.
     */
    private ProgressDialog mProgressDialog;
    /**
     * The confirmation dialog built most recently. Every showDialog method overwrites this field,
     * so onDestroy can only dismiss the last one built.
     */
    private AlertDialog dialog;

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    /**
     * Created in onCreateView and destroyed in onDestroy. Its driving-route results arrive at
     * routePlanResultlistener.
     */
    private RoutePlanSearch mRoutePlanSearch;

    // 百度定位相关
    private final int WHAT_NEW_LOCATION = 107;
    /**
     * The zoom level used both by initLocationMap and by the handler's WHAT_NEW_LOCATION
     * animation.
     */
    private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;
    /**
     * Animation length in milliseconds, passed to mapAnimateTo as durationMs.
     */
    private final int MAP_ANIMATION_DEFAULT_DURATION = 300;

    /**
     * The latest known position of the car. It is set in onCreateView when a fix exists, refreshed
     * by the location broadcast, and read by the handler to move the map.
     */
    private BDLocation locationStart;
    private BDLocation locationEnd;

    // 已收到业务引擎初始化回调？
    private boolean mIsEngineInitSuccess = false;

    private TextView tvPayType;
    private TextView tvPayPrice;
    private TextView tvPayTime;
    /**
     * Bound to the looper of the thread that constructs the fragment. what == 1 runs drawAirLine,
     * and WHAT_NEW_LOCATION animates the map to locationStart. Returning false passes the message
     * on to Handler.handleMessage, which does nothing in a plain Handler.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    drawAirLine();
                    break;
                case WHAT_NEW_LOCATION:
                    // locationStart must already hold a fix when this message arrives, because its
                    // coordinates are read directly.
                    mapAnimateTo(locationStart.getLatitude(), locationStart.getLongitude(), BAIDU_MAP_DEFAULT_ZOOM_LEVEL, MAP_ANIMATION_DEFAULT_DURATION);
                    break;
                default:
                    break;
            }
            return false;
        }
    });


    /**
     * Must be called before the fragment's view is created, since onCreateView uses the order at
     * once.
     */
    public void setDriverOrder(DriverOrder driverOrder) {

        this.driverOrder = driverOrder;
    }

    /**
     * Turns every Coordinate in mList into a PlanNode and requests one driving route from the
     * first node to the last, choosing by distance (ECAR_DIS_FIRST). Nodes in between are not
     * passed as waypoints. The reply comes back later, through routePlanResultlistener.
     */
    public void drawAirLine() {
        Log.d("XXW", "drawAirLine--->" + mList.size());
        // Coordinates are strings. Double.valueOf throws NumberFormatException on non-numeric
        // text, which stops the loop with nodes only partly added. LatLng takes latitude first,
        // even though mList stores longitude first.
        for (int i = 0; i < mList.size(); i++) {
            String longi = mList.get(i).getLongi();
            String lati = mList.get(i).getLati();
            mPlanNodes.add(PlanNode.withLocation(new LatLng(Double.valueOf(lati), Double.valueOf(longi))));
        }

        // With no points, no search is sent. Nodes are appended to mPlanNodes and never removed,
        // so the route always runs from the oldest node to the newest.
        if (mPlanNodes.size() > 0) {
            DrivingRoutePlanOption mOption = new DrivingRoutePlanOption();
            mOption.from(mPlanNodes.get(0));
            mOption.to(mPlanNodes.get(mPlanNodes.size() - 1));
            mOption.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST);
            mRoutePlanSearch.drivingSearch(mOption);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate(" + savedInstanceState + ")");
        // The casts tie this fragment to ActivityMain and DriverApp; any other host throws
        // ClassCastException here.
        activity = (ActivityMain) getActivity();
        myApp = (DriverApp) activity.getApplication();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log("onCreateView()");

        View layout = inflater.inflate(R.layout.order_detail, container, false);
        pinLayout = (LinearLayout) layout.findViewById(R.id.pinLayout);
        tvPassengerSex = (TextView) layout.findViewById(R.id.passengerSex);
        tvOrderAmount = (TextView) layout.findViewById(R.id.orderTip);
        reasonTv = (TextView) layout.findViewById(R.id.reasonTv);
        tvPeopleNum = (TextView) layout.findViewById(R.id.peopleNum);
        tvReserveTime = (TextView) layout.findViewById(R.id.tv_reserve_time);
        tvStartTime = (TextView) layout.findViewById(R.id.tv_start_time);
        tvOrderType = (TextView) layout.findViewById(R.id.tv_order_type);
        tvStartAddr = (TextView) layout.findViewById(R.id.tv_start_addr);
        tvEndAddr = (TextView) layout.findViewById(R.id.tv_end_addr);
        tvCallPassenger = (TextView) layout.findViewById(R.id.tv_call_passenger);
        tvPassengerName = (TextView) layout.findViewById(R.id.tv_passenger_name);
        passengerPhoneNumTxt = (TextView) layout.findViewById(R.id.passengerPhoneNumTxt);
        tvMessage = (TextView) layout.findViewById(R.id.tv_message);
        btnReassign = (Button) layout.findViewById(R.id.btn_call_passenger);
        btnGetOn = (Button) layout.findViewById(R.id.btn_get_on);
        btnFinish = (Button) layout.findViewById(R.id.btn_finish_order);
        goPayBtn = (Button) layout.findViewById(R.id.goPayBtn);

        layoutBottomBtn = (LinearLayout) layout.findViewById(R.id.layout_bottom_btn);
        btnNav = (Button) layout.findViewById(R.id.btn_nav);
        mMapView = (MapView) layout.findViewById(R.id.bmapView);
        reasonLayout = (LinearLayout) layout.findViewById(R.id.reasonLayout);
        payLayout = (LinearLayout) layout.findViewById(R.id.payLayout);
        goPayLayout = (LinearLayout) layout.findViewById(R.id.goPayLayout);
        mBaiduMap = mMapView.getMap();

        tvPayType = (TextView) layout.findViewById(R.id.tvPayType);
        tvPayPrice = (TextView) layout.findViewById(R.id.tvPayPrice);
        tvPayTime = (TextView) layout.findViewById(R.id.tvPayTime);


        // Both calls need mMapView and mBaiduMap, which are assigned above. initLocationMap
        // centres the map only if the service already has a fix.
        hideZoomBar();
        initLocationMap();

        /**
         * 初始化路线规划
         */
        mRoutePlanSearch = RoutePlanSearch.newInstance();
        // The listener is attached before any search can start. drawAirLine may run as soon as
        // mPoint receives the track.
        mRoutePlanSearch.setOnGetRoutePlanResultListener(routePlanResultlistener);

        //百度地图
        BDLocation location = activity.mService.getCurrentlocation();
        // When there is no fix yet, locationStart keeps its earlier value, which is null the first
        // time the view is built.
        if (location != null) {
            locationStart = location;
        }

        // For status 2 the call view is greyed and disabled. Its click handler still checks the
        // same status, in case the view is enabled again.
        if (driverOrder.getOrderStatus() != null
                && driverOrder.getOrderStatus() == 2) {
            tvCallPassenger.setBackgroundResource(R.drawable.btn_grey_bg);
            tvCallPassenger.setEnabled(false);
        }

        // Calling is refused for status 2, or when the order was paid one or more days ago by
        // CommMethod.getDayFromNow. Otherwise it dials the passenger's number, if one exists. A
        // missing pay time skips the age check.
        tvCallPassenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //订单状态为2时不允许联系乘客
                if (driverOrder.getOrderStatus() != null && driverOrder.getOrderStatus() == 2) {
                    showDialogPhoneMsg();
                } else {
                    if (driverOrder.getPayTimeStr() != null) {
                        Date payDate = CommMethod.convertStrToDate(driverOrder.getPayTimeStr(), "yyyy-MM-dd HH:mm");
                        int day = CommMethod.getDayFromNow(new Date(), payDate);
                        if (day >= 1) {//支付满1天的，不允许电话联系乘客
                            showDialogPhoneMsg();
                            return;
                        }
                    }
                    // With no passenger number the click does nothing.
                    if (driverOrder != null && driverOrder.getPassengerTel() != null) {
                        Utils.call(activity, driverOrder.getPassengerTel());
                    }
                }
            }
        });
        btnReassign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogCancelOrder();
            }
        });
        btnGetOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An order whose status has not loaded yet has no step to take; both steps send
                // the car's position, so none is taken before the first fix.
                if (driverOrder != null && driverOrder.getOrderStatus() != null) {
                    if (activity.mService.getCurrentlocation() == null) {
                        Utils.toast(activity, "未获取到当前位置", Toast.LENGTH_SHORT);
                    } else if (driverOrder.getOrderStatus().equals(Constants.OrderStatus.UNFINISHED.getVauleInt())) {
                        // Every request on this page first checks the network by ping. If that
                        // fails, only a toast is shown and nothing is sent.
                        if (NetworkUtils.isAvailableByPing()) {
                            RetrofitService.getGetOn(getGetOnParams()).subscribe(mGetOn);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.net_work), Toast.LENGTH_SHORT).show();
                        }
                    } else if (driverOrder.getOrderStatus().equals(Constants.OrderStatus.ARRIVE_APPOINTMENT.getVauleInt())) {
                        showDialogConfirmGetOn();
                    }
                }
            }
        });
        // showDialogConfirmFinish sends the finish request only after the driver confirms.
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (driverOrder != null) {
                    showDialogConfirmFinish();
                }
            }
        });
        btnNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is the order's pickup or destination, unknown until the order loads.
                if (driverOrder.getOrderStatus() != null) {
                    navigationNew();
                }
            }
        });

        // Opens OrderFee with the current order. The button lives in goPayLayout, which
        // updateUIinfo shows only for finished orders with no pay type.
        goPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderFee orderFee = new OrderFee();
                orderFee.setDriverOrder(driverOrder);
                activity.addFragment(orderFee);
            }
        });

        // The order's recorded GPS track is requested each time the view is created. mPoint
        // appends the points and starts the route search. Failures, including exceptions thrown
        // inside mPoint, reach this error consumer and are only logged.
        String url = "https://erp.example/taxi_passenger/taxOrderGPS.faces?orderId=" + driverOrder.getId();
        if (NetworkUtils.isAvailableByPing()) {
            RetrofitService.getPoint(url).subscribe(mPoint, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable e) {
                    Log.d("XXW", "Point====" + e.toString());
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.net_work), Toast.LENGTH_SHORT).show();
        }

        return layout;
    }

    /**
     * Centres the map on the service's current fix at the default zoom and turns off the
     * my-location layer. With no fix, the map keeps whatever view it had.
     */
    private void initLocationMap() {
        BDLocation mBdLocation = activity.mService.getCurrentlocation();
        if (mBdLocation != null) {
            LatLng defaultCenter = new LatLng(mBdLocation.getLatitude(), mBdLocation.getLongitude());
            MapStatus mMapStatus = new MapStatus.Builder().target(defaultCenter).zoom(BAIDU_MAP_DEFAULT_ZOOM_LEVEL).build();
            MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
            mBaiduMap.setMapStatus(mMapStatusUpdate);
            mBaiduMap.setMyLocationEnabled(false);
        }
    }

    /**
     * Dismisses the last confirmation dialog and ends the map and route search together with the
     * fragment. No route search may be started after this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()");
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
        // Once destroyed, mRoutePlanSearch must not be used. A late mPoint reply that calls
        // drawAirLine would reach the destroyed object.
        mRoutePlanSearch.destroy();
    }

    /**
     * Removes this fragment from the host. It is used on reassignment, on another driver's order
     * and on the passenger-cancel broadcast.
     */
    public void finish() {
        log("finish()");
        activity.removeFragment(this);
    }

    /**
     * 到达预约地点/接到乘客请求的参数
     */

    public HashMap<String, Object> getGetOnParams() {
        // Both the arrival step and the boarding step send these four values. The service must
        // have a current fix: getCurrentlocation() is read twice with no null check, and only
        // btnGetOn's handler checks it beforehand.
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("driverId", activity.getCurDriver().getId());
        hashMap.put("orderId", driverOrder.getId());
        hashMap.put("drivingStartLatitude", activity.mService.getCurrentlocation().getLatitude());
        hashMap.put("drivingStartLongitude", activity.mService.getCurrentlocation().getLongitude());
        return hashMap;
    }

    /**
     * Each resume reloads the order, so changes made on other pages show up. The receiver is
     * registered here and unregistered in onPause, so each registration has a matching
     * unregistration.
     */
    @Override
    public void onResume() {
        super.onResume();
        log("order detail onResume");
        if (NetworkUtils.isAvailableByPing()) {
            RetrofitService.getOrderInfo(activity.getCurDriver().getId(), driverOrder.getId() + "").subscribe(mOrderInfo);
        } else {
            Toast.makeText(getActivity(), getString(R.string.net_work), Toast.LENGTH_SHORT).show();
        }
        // 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        mMapView.onResume();
        mBaiduMap.setMyLocationEnabled(false);

        // 注册相关广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("socket_broadcast_order_msg_change");
        // Order changes from the socket and location updates are the only actions added to the
        // filter.
        filter.addAction("action_location_received");
        activity.registerReceiver(orderChangeReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause");
        mMapView.onPause();
        mBaiduMap.setMyLocationEnabled(false);
        //取消注册
        activity.unregisterReceiver(orderChangeReceiver);
    }

    /**
     * All lifecycle and state traces use the tag "Map" at error level.
     */
    private void log(String msg) {
        Log.e("Map", msg);
    }

    /**
     * Confirming only removes this fragment on the device. No request goes to the server, unlike
     * showDialogCancelOrder.
     */
    @SuppressLint("NewApi")
    private void showDialogConfirmCancel(int value) {
        // The dark device theme is used from API 14 onward. Older versions get the default
        // builder.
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
                dialog.dismiss();
                activity.removeFragment(OrderDetail.this);
            }
        });

        dialog.setView(layout);
        dialog.show();
        // The size is set after show(), once the dialog window exists. The width is 80% of the
        // screen: 1080 px gives (int)(1080 * 0.8) = 864 px, and the height wraps the content.
        dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Rebuilds every view from driverOrder. mOrderInfo calls it after each reload. Fields that are
     * null usually leave the previous text in place, so one refresh never clears a value shown
     * earlier.
     */
    public void updateUIinfo() {
        if (driverOrder != null) {
            if (driverOrder.getPayPrice() != null) {
                tvOrderAmount.setText("" + driverOrder.getPayPrice());
            }
            log("tvPeopleNum==" + tvPeopleNum);
            log("driverOrder.getPeopleCount()==" + driverOrder.getPeopleCount());

            // String concatenation shows a null people count as the text "null".
            tvPeopleNum.setText("" + driverOrder.getPeopleCount());

            // A value of 1 picks the first title, and any other non-null value picks the second.
            // Null leaves the field as it was.
            if (driverOrder.getPassengerSex() != null) {
                if (driverOrder.getPassengerSex() == 1) {
                    tvPassengerSex.setText("先生");
                } else {
                    tvPassengerSex.setText("女士");
                }
            }

            tvStartTime.setText(driverOrder.getStartTime());

            // orderType must not be null, since equals is called on it. Types "p" and "b" show
            // pinLayout, and "b" also shows the use time. "d" hides the destination and pinLayout
            // and relabels the main button. "c" hides the pay and destination views and shows the
            // creation time.
            String orderType = driverOrder.getOrderType();
            // Reset before the branches, so only types "d" and "c" hide the destination on this
            // pass.
            tvEndAddr.setVisibility(View.VISIBLE);
            if (orderType.equals("p")) {
                pinLayout.setVisibility(View.VISIBLE);
            } else if (orderType.equals("b")) {
                tvReserveTime.setText(driverOrder.getUseTimeStr());
                pinLayout.setVisibility(View.VISIBLE);
            } else if (orderType.equals("d")) {
                tvEndAddr.setVisibility(View.GONE);
                pinLayout.setVisibility(View.GONE);
                btnGetOn.setText("确认\n开始代驾");
            } else if (orderType.equals("c")) {
                payLayout.setVisibility(View.GONE);
                tvEndAddr.setVisibility(View.GONE);
                tvReserveTime.setText(driverOrder.getCreateTimeStr());
            }
            tvOrderType.setText(CommEnum.OrderType.convertEnum(orderType).getCnName());

            System.out.println("orderType:" + orderType);
            System.out.println("useTime:" + driverOrder.getUseTimeStr());

            // The reserve-time view is hidden only for the driving-service type and shown for
            // every other type. This undoes any earlier hiding.
            if (orderType.equals(CommEnum.OrderType.DRIVING_SERVICE.getVaule())) {
                tvReserveTime.setVisibility(View.GONE);
            } else {
                tvReserveTime.setVisibility(View.VISIBLE);
            }
            tvStartAddr.setText("起点：" + driverOrder.getStartAddr());

            tvEndAddr.setText("终点：" + driverOrder.getEndAddr());

            String passengerTel = driverOrder.getPassengerTel();
            tvPassengerName.setText(driverOrder.getPassengerName());
            // 隐藏手机号中间四位
            if (passengerTel != null && passengerTel.length() >= 7) {
                passengerPhoneNumTxt.setText(passengerTel.substring(0, 3) + "****" + passengerTel.substring(7));
            }

            // The status picks the buttons. Finished or cancelled orders hide the whole bottom
            // bar. An unfinished order shows the arrival button, an order at the pickup point
            // shows the boarding button, and a boarded order shows only the finish button. With no
            // status, the bar is hidden.
            if (driverOrder.getOrderStatus() != null) {
                //完成状态的不显示按钮区域
                if (driverOrder.getOrderStatus().equals(Constants.OrderStatus.FINISHED.getVauleInt())
                        || driverOrder.getOrderStatus().equals(Constants.OrderStatus.CANCEL.getVauleInt())) {
                    layoutBottomBtn.setVisibility(View.GONE);
                } else {
                    layoutBottomBtn.setVisibility(View.VISIBLE);
                }

                if (driverOrder.getOrderStatus().equals(Constants.OrderStatus.UNFINISHED.getVauleInt())) {
                    btnFinish.setVisibility(View.GONE);
                    btnGetOn.setText("到达\n预约地点");
                    btnGetOn.setVisibility(View.VISIBLE);
                } else if (driverOrder.getOrderStatus().equals(Constants.OrderStatus.ARRIVE_APPOINTMENT.getVauleInt())) {
                    btnFinish.setVisibility(View.GONE);
                    btnGetOn.setText("接到\n乘客");
                    btnGetOn.setVisibility(View.VISIBLE);
                } else if (driverOrder.getOrderStatus().equals(Constants.OrderStatus.GETON.getVauleInt())) {
                    btnFinish.setVisibility(View.VISIBLE);
                    btnGetOn.setVisibility(View.GONE);
                }

                // Finished orders with a null pay type show the pay entry. Any pay type hides it.
                if (driverOrder.getOrderStatus().equals(Constants.OrderStatus.FINISHED.getVauleInt())) {
                    if (driverOrder.getPayType() == null) {//未支付的才显示支付选择项
                        goPayLayout.setVisibility(View.VISIBLE);
                    } else {
                        goPayLayout.setVisibility(View.GONE);
                    }

                }

            } else {
                layoutBottomBtn.setVisibility(View.GONE);
            }

            // A pay time means payment data exists, so type, amount and time are filled in. Type
            // "c" fills them but keeps payLayout hidden.
            if (driverOrder.getPayTimeStr() != null) {//支付时间
                //出租车订单不显示实收布局
                if (!orderType.equals("c")) {
                    payLayout.setVisibility(View.VISIBLE);
                }
                tvPayType.setText(CommEnum.PayTpyeEnum.convertEnum(driverOrder.getPayType()).getCnName());
                tvPayPrice.setText("" + driverOrder.getPayPrice() + "元");
                tvPayTime.setText(driverOrder.getPayTimeStr());
            }


            log("driverOrder.getOrderType()==" + driverOrder.getOrderType());
            log("driverOrder.getOrderStatus()==" + driverOrder.getOrderStatus());

            // Finished driving-service orders build the route with waypoints. All other types
            // build the plain start-to-end route. Driving-service orders that are not finished
            // build neither.
            if (driverOrder.getOrderType().equals(CommEnum.OrderType.DRIVING_SERVICE.getVaule())
                    && driverOrder.getOrderStatus() != null
                    && driverOrder.getOrderStatus().equals(Constants.OrderStatus.FINISHED.getVauleInt())) {
                requestDrivingServiceRoutePlan();
            } else if (!driverOrder.getOrderType().equals(CommEnum.OrderType.DRIVING_SERVICE.getVaule())) {
                requestRoutePlan();
            }

            // An unfinished driving-service order asks the activity to call the passenger. This
            // runs on every updateUIinfo, so each resume and each order-change broadcast asks
            // again.
            if (driverOrder.getOrderType().equals(CommEnum.OrderType.DRIVING_SERVICE.getVaule())
                    && driverOrder.getOrderStatus() != null && driverOrder.getOrderStatus().equals(Constants.OrderStatus.UNFINISHED.getVauleInt())) {
                activity.callPassenger(driverOrder.getPassengerTel());
            }
        }
    }

    /**
     * Hides the map view's child at index 1 when it is an ImageView or ZoomControls, then turns
     * off the SDK's scale and zoom controls.
     */
    private void hideZoomBar() {
        View child = mMapView.getChildAt(1);
        if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
            child.setVisibility(View.INVISIBLE);
        }
        mMapView.showScaleControl(false);
        mMapView.showZoomControls(false);
    }

    /**
     * When zoomLevel is positive, the zoom change is animated first. A second animation then moves
     * to the target over durationMs, carrying the same zoom. Any exception is printed and
     * swallowed, so a bad argument never reaches the caller.
     */
    public void mapAnimateTo(double latitude, double longitude, int zoomLevel, int durationMs) {
        try {
            // 地图动画跳动到当前空车位置
            if (zoomLevel > 0) {
                MapStatusUpdate u1 = MapStatusUpdateFactory.zoomTo(zoomLevel);
                if (u1 != null && mBaiduMap != null) {
                    mBaiduMap.animateMapStatus(u1);
                }
            }
            LatLng ll = new LatLng(latitude, longitude);
            MapStatus.Builder build = new MapStatus.Builder();
            MapStatus ms = build.zoom(zoomLevel).target(ll).build();
            MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(ms);
            if (u != null && mBaiduMap != null) {
                mBaiduMap.animateMapStatus(u, durationMs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据订单起终点构造路线节点，此处不发起驾车路线检索
     */
    private void requestRoutePlan() {
        log("requestRoutePlan()");
        if (activity != null && activity.mBound && activity.mService.getCurrentlocation() != null) {
            activity.mService.getCurrentlocation();
        }

        // Node building happens only when all four order coordinates are present. If any one is
        // null, nothing is parsed.
        if (driverOrder.getStartlati() != null
                && driverOrder.getStartLongi() != null
                && driverOrder.getEndLati() != null
                && driverOrder.getEndLongi() != null) {
            //若坐标非浮点数，会报错.(如：112,123)
            double startLati = Double.parseDouble(driverOrder.getStartlati());
            double startLongti = Double.parseDouble(driverOrder.getStartLongi());

            PlanNode.withLocation(new LatLng(startLati, startLongti));

            double endLati = Double.parseDouble(driverOrder.getEndLati());
            double endLongti = Double.parseDouble(driverOrder.getEndLongi());
            LatLng endLocation = new LatLng(endLati, endLongti);
            PlanNode.withLocation(endLocation);
        }

    }

    /**
     * 代驾服务路线规划参数构造（含途经点），此处不发起驾车路线检索
     */
    private void requestDrivingServiceRoutePlan() {
        // Unlike requestRoutePlan, this reads driving-service start and end values straight as
        // doubles, and adds the recorded pass-by points in list order.
        log("requestDrivingServiceRoutePlan()");
        double startLati = driverOrder.getDrivingStartLatitude();
        double startLongti = driverOrder.getDrivingStartLongitude();
        log("startLati==" + startLati);
        log("startLongti==" + startLongti);
        LatLng startLocation = new LatLng(startLati, startLongti);
        PlanNode stNode = PlanNode.withLocation(startLocation);

        double endLati = driverOrder.getDrivingEndLatitude();
        double endLongti = driverOrder.getDrivingEndLongitude();
        log("endLati==" + endLati);
        log("endLongti==" + endLongti);
        LatLng endLocation = new LatLng(endLati, endLongti);
        PlanNode enNode = PlanNode.withLocation(endLocation);

        if (mRoutePlanSearch != null) {
            try {
                DrivingRoutePlanOption drivingRoutePlanOption = new DrivingRoutePlanOption();
                List<PlanNode> planNodeList = new LinkedList<>();
                // A null pass-by list leaves planNodeList empty, so passBy gets an empty list
                // rather than null.
                if (driverOrder.getDrivingServicePassByGps() != null) {
                    for (DriverGps passByGps : driverOrder.getDrivingServicePassByGps()) {
                        double passLati = passByGps.getLati();
                        double passLongti = passByGps.getLongi();
                        LatLng passLocation = new LatLng(passLati, passLongti);
                        PlanNode passByNode = PlanNode.withLocation(passLocation);
                        planNodeList.add(passByNode);
                    }
                }
                log("planNodeList.size==" + planNodeList.size());

                drivingRoutePlanOption.from(stNode);
                drivingRoutePlanOption.passBy(planNodeList);
                drivingRoutePlanOption.to(enNode);

                drivingRoutePlanOption.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Opens external navigation from the car's current fix to the pickup point or, once the
     * passenger has boarded, to the destination. It stops with a toast if there is no fix, no
     * destination, or less than 50 m to go.
     */
    private void navigationNew() {
        log("navigationNew");
        BDLocation location = activity.mService.getCurrentlocation();
        if (location == null) {
            Utils.toast(activity, "未获取到当前位置", Toast.LENGTH_SHORT);
            return;
        }
        double startLati = location.getLatitude();
        double startLongti = location.getLongitude();
        // Pickup coordinates must be present. Double.parseDouble throws NullPointerException on
        // null and NumberFormatException on non-numeric text.
        double endLati = Double.parseDouble(driverOrder.getStartlati());
        double endLongti = Double.parseDouble(driverOrder.getStartLongi());
        //如果是已上车，则代表导航目的。 则以到达终点为目的
        if (driverOrder.getOrderStatus().equals(Constants.OrderStatus.GETON.getVauleInt())) {
            if (driverOrder.getEndLati() != null && driverOrder.getEndLongi() != null) {
                endLati = Double.parseDouble(driverOrder.getEndLati());
                endLongti = Double.parseDouble(driverOrder.getEndLongi());
            } else {
                Utils.toast(activity, "没有目的地！", Toast.LENGTH_SHORT);
                return;
            }
        }
        /**
         * 过近的距离就别导航了。跳出提示就好
         */
        double distance = getDistance(startLati, startLongti, endLati, endLongti);
        // The distance is in metres. For example, two points 0.0004 degrees of latitude apart give
        // about 44.5 m, so navigation is refused.
        log("距离：" + distance);
        if (distance < 50) {
            Utils.toast(activity, "距离过近无法导航", Toast.LENGTH_SHORT);
            return;
        }

        LatLng ptStart = new LatLng(startLati, startLongti);
        LatLng ptEnd = new LatLng(endLati, endLongti);

        // The start and end names are always the order's pickup and destination addresses, even
        // when the start point is the car's position.
        NaviParaOption para = new NaviParaOption()
                .startPoint(ptStart).endPoint(ptEnd)
                .startName(driverOrder.getStartAddr()).endName(driverOrder.getEndAddr());

        log("startLati=" + startLati);
        log("startLongti=" + startLongti);
        log("endLati=" + endLati);
        log("endLongti=" + endLongti);

        log("driverOrder.getStartAddr()=" + driverOrder.getStartAddr());
        log("driverOrder.getEndAddr()=" + driverOrder.getEndAddr());


        // When the map app cannot navigate, the library throws BaiduMapAppNotSupportNaviException,
        // and the install prompt dialog is shown instead.
        try {
            BaiduMapNavigation.openBaiduMapNavi(para, activity);
        } catch (BaiduMapAppNotSupportNaviException e) {
            e.printStackTrace();
            log("导航异常");
            showDialogDownloadBaiduApp();
        }
    }

    // 仅解析导航坐标，不发起导航
    protected void navigate() {
        // Uses the same target rule as navigationNew, pickup before boarding and destination
        // after, but without the distance check.
        BDLocation location = activity.mService.getCurrentlocation();

        if (activity != null && location != null) {
            double startLati = location.getLatitude();
            double startLongti = location.getLongitude();
            Double endLati = Double.parseDouble(driverOrder.getStartlati());
            Double endLongti = Double.parseDouble(driverOrder.getStartLongi());
            //如果是已上车，则以到达终点为目的
            if (driverOrder.getOrderStatus().equals(Constants.OrderStatus.GETON.getVauleInt())) {
                if (driverOrder.getEndLati() != null && driverOrder.getEndLongi() != null) {
                    endLati = Double.parseDouble(driverOrder.getEndLati());
                    endLongti = Double.parseDouble(driverOrder.getEndLongi());
                } else {
                    Utils.toast(activity, "没有目的地！", Toast.LENGTH_SHORT);
                    return;
                }

            }
        }
    }


    /**
     * Every button in this dialog only dismisses it.
     */
    @SuppressLint("NewApi")
    private void showDialogDownloadBaiduApp() {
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
        tvQuestion.setText("您尚未安装百度地图app或app版本过低，点击确认安装？");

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
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        dialog.setView(layout);
        dialog.show();
        dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Confirming sends the same request as the unfinished-order path. The order is still at the
     * pickup point, so mGetOn moves it to boarded.
     */
    @SuppressLint("NewApi")
    private void showDialogConfirmGetOn() {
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
        tvQuestion.setText("是否确认已接到乘客？");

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
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (NetworkUtils.isAvailableByPing()) {
                    RetrofitService.getGetOn(getGetOnParams()).subscribe(mGetOn);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.net_work), Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.setView(layout);
        dialog.show();
        dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The finish request is sent only from this dialog's confirm button.
     */
    @SuppressLint("NewApi")
    private void showDialogConfirmFinish() {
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
        tvQuestion.setText("确定完成订单？");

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
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (NetworkUtils.isAvailableByPing()) {
                    // Confirming sends the finish request. On OK, mFinishOrder hides the buttons and
                    // opens OrderFee.
                    RetrofitService.getFinishOrder(activity.getCurDriver().getId(), driverOrder.getId()).subscribe(mFinishOrder);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.net_work), Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.setView(layout);
        dialog.show();
        dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Confirming asks the server to reassign the order. mCancelOrder closes this page when the
     * server answers OK.
     */
    @SuppressLint("NewApi")
    private void showDialogCancelOrder() {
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
        tvQuestion.setText("改派后将静默3小时无法听单，确定改派吗？");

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
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (NetworkUtils.isAvailableByPing()) {
                    RetrofitService.getCancelOrder(activity.getCurDriver().getId(), driverOrder.getId()).subscribe(mCancelOrder);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.net_work), Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.setView(layout);
        dialog.show();
        dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    //电话联系乘客的弹窗提示
    @SuppressLint("NewApi")
    public void showDialogPhoneMsg() {
        // Uses the single-button layout, so only the close icon and the one centre button dismiss
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        } else {
            dialog = new AlertDialog.Builder(activity).create();
        }

        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout_only_enter, null);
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
        tvQuestion.setText("您的订单已经结束多时，不可以再联系乘客了！");

        Button btnCenter = (Button) layout.findViewById(R.id.btn_enter);
        btnCenter.setText("我知道了");
        btnCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setView(layout);
        dialog.show();
        dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
    }


    /**
     * The Earth's equatorial radius in kilometres. getDistance multiplies by it and then converts
     * to metres.
     */
    private static double EARTH_RADIUS = 6378.137;

    /**
     * Converts degrees to radians. For example, 180 becomes π.
     */
    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * 根据两点间经纬度坐标（double值），计算两点间距离，单位为米
     */

    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        // Great-circle distance by the haversine formula. a and b are the differences in latitude
        // and longitude, in radians.
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        // s is the central angle in radians. For points one degree of latitude apart at the same
        // longitude it equals π/180 ≈ 0.0174533.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Rounds to four decimal places of a kilometre, which is 0.1 m. The one-degree example
        // gives 0.0174533 × 6378.137 ≈ 111.3195 km.
        s = Math.round(s * 10000d) / 10000d;
        // Converts to metres, so the one-degree example returns about 111319.5.
        s = s * 1000;
        return s;
    }

    public final int POINT_OK = 1;
    public final int ERROR = 2;

    Timer timer;
    /**
     * Filled only by drawAirLine and never cleared. The search uses its first and last entries.
     */
    private List<PlanNode> mPlanNodes = new ArrayList<PlanNode>();
    private List<LatLng> points = new ArrayList<LatLng>();
    PlanNode mPlanNode;
    private Polyline mPolyline;
    /**
     * Track points from the server, stored as (longitude, latitude) strings. mPoint appends to it
     * and drawAirLine reads it.
     */
    private ArrayList<Coordinate> mList = new ArrayList<>();

    /**
     * Registered only between onResume and onPause, so broadcasts sent while the page is paused
     * are not seen.
     */
    BroadcastReceiver orderChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("commonReplyReceiver onReceive(" + intent + ")");

            if (TextUtils.equals(intent.getAction(), "socket_broadcast_passenger_cancel_order_notice")) {
                log("RECEIVE_ORDER_PASSENGER_FINISH_ORDER_BROADCAST");
                finish();
            } else if (TextUtils.equals(intent.getAction(), "socket_broadcast_order_msg_change")) {
                log("RECEIVE_ORDER_UPDATE_BROADCAST");
                if (NetworkUtils.isAvailableByPing()) {
                    RetrofitService.getOrderInfo(activity.getCurDriver().getId(), driverOrder.getId() + "").subscribe(mOrderInfo);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.net_work), Toast.LENGTH_SHORT).show();
                }
            }
            //定位广播监听
            else if (TextUtils.equals(intent.getAction(), "action_location_received")) {
                // A location broadcast only stores the new fix in locationStart. The map is not
                // moved here.
                log("order detail ACTION_LOCATION_RECEIVED");
                BDLocation location = activity.mService.getCurrentlocation();
                if (location != null) {
                    locationStart = location;
                }
            }
        }
    };

    /**
     * Only driving results are handled, because only drivingSearch is ever called. The walking,
     * transit and biking callbacks are left empty.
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

            // A null result or any error code shows a toast and draws nothing.
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Utils.toast(activity, "未找到合适线路！", Toast.LENGTH_SHORT);
                return;
            }

            //创建DrivingRouteOverlay实例
            if (mBaiduMap != null) {
                // Draws the first route line and zooms the map to fit it. Each result adds a new
                // overlay, and earlier ones are not removed here.
                DrivingRouteLine route = result.getRouteLines().get(0);
                DrivingRouteOverlay overlay = new DrivingRouteOverlay(mBaiduMap);
                overlay.setData(route);
                overlay.addToMap();
                overlay.zoomToSpan();
            }
        }

        @Override
        public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {

        }
    };

    /**
     * Handles the reply to both the arrival step and the boarding step. Which step it was is read
     * from driverOrder's status at the moment the reply arrives.
     */
    Observer<ResponseBody> mGetOn = new Observer<ResponseBody>() {
        @Override
        public void onSubscribe(Disposable d) {
            mProgressDialog = ProgressDialog.show(activity, null, "正在处理，请稍候…", false, true);
        }

        @Override
        public void onNext(ResponseBody responseBody) {
            String resultCode = null;
            try {
                // If the body is not JSON or has no "Result", resultCode stays null, and the
                // server-error toast is shown.
                JSONObject result = new JSONObject(responseBody.string());
                resultCode = result.getString("Result");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                // On OK the status moves forward on the device, and the buttons are set the way
                // updateUIinfo would set them: unfinished becomes arrived at pickup, and arrived
                // becomes boarded.
                if (driverOrder.getOrderStatus().equals(Constants.OrderStatus.UNFINISHED.getVauleInt())) {
                    driverOrder.setOrderStatus(Constants.OrderStatus.ARRIVE_APPOINTMENT.getVauleInt());
                    btnFinish.setVisibility(View.GONE);
                    btnGetOn.setText("接到\n乘客");
                    btnGetOn.setVisibility(View.VISIBLE);

                } else if (driverOrder.getOrderStatus().equals(Constants.OrderStatus.ARRIVE_APPOINTMENT.getVauleInt())) {
                    driverOrder.setOrderStatus(Constants.OrderStatus.GETON.getVauleInt());
                    btnFinish.setVisibility(View.VISIBLE);
                    btnGetOn.setVisibility(View.GONE);
                    // The order id becomes the activity's distance-tracking order once the
                    // passenger boards. mFinishOrder sets it back to null.
                    activity.setComputerDistanctOrderId("" + driverOrder.getId());
                }

                // Tells other parts of the app that the order data changed, for both status steps.
                activity.sendBroadcast(new Intent("action_order_data_changed"));

            } else {
                // Any other result code is shown to the driver as it is.
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }

        @Override
        public void onError(Throwable e) {
            Log.d("XXW", "GetOn====" + e.toString());
        }

        @Override
        public void onComplete() {
            // The progress dialog is closed here when the request completes.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    };
    /**
     * Needs "code" equal to "1" before it reads the list. JSON exceptions thrown here go to the
     * error consumer set in onCreateView, which only logs them.
     */
    Consumer<ResponseBody> mPoint =new Consumer<ResponseBody>() {
        @Override
        public void accept(ResponseBody responseBody) throws Exception {
            JSONObject result = new JSONObject(responseBody.string().trim());
            if (result.getString("code").equals("1")) {
                JSONArray jsonArray = result.getJSONArray("driverGpsList");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Coordinate is built with longitude first, then latitude, and drawAirLine
                    // reads them back in that order.
                    mList.add(new Coordinate(jsonArray.getJSONObject(i).getString("Longi"), jsonArray.getJSONObject(i).getString("Lati")));
                }
                drawAirLine();
            }
        }
    };

    /**
     * Reloads the order. Only a reply with "Result" OK and a "driverOrder" object replaces
     * driverOrder and redraws the page.
     */
    Observer<ResponseBody> mOrderInfo = new Observer<ResponseBody>() {
        @Override
        public void onSubscribe(Disposable d) {
            mProgressDialog = ProgressDialog.show(activity, null, "正在处理，请稍候…", false, true);
        }

        @Override
        public void onNext(ResponseBody responseBody) {
            JSONObject result = null;
            String resultCode = null;
            try {
                // On a parse failure resultCode stays null, so the server-error branch is taken
                // before result, possibly null, is used.
                result = new JSONObject(responseBody.string().trim());
                resultCode = result.getString("Result");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                if (result.has("driverOrder")) {
                    driverOrder = new DriverOrder(result.optJSONObject("driverOrder"));
                    // optInt gives 0 when "driverId" is missing. With current driver id 57, the
                    // check 0 != 57 closes the page.
                    int driverId = result.optInt("driverId");
                    // An order that belongs to another driver closes the page and is not shown.
                    if (driverId != activity.getCurDriver().getId()) {//不是当前司机的订单则关闭页面
                        finish();
                        return;
                    }
                    updateUIinfo();
                }
            } else {
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }

        @Override
        public void onError(Throwable e) {
            Log.d("XXW", "OrderInfo====" + e.toString());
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
     * On OK the order is replaced with the server's copy when one is sent, the bottom bar is
     * hidden, tracking is cleared and OrderFee opens.
     */
    Observer<ResponseBody> mFinishOrder = new Observer<ResponseBody>() {
        @Override
        public void onSubscribe(Disposable d) {
            mProgressDialog = ProgressDialog.show(activity, null, "正在处理，请稍候…", false, true);
        }

        @Override
        public void onNext(ResponseBody responseBody) {
            // Parsing and every UI step share this try, so any exception is only printed and the
            // page stays as it was.
            try {
                JSONObject result = new JSONObject(responseBody.string().trim());
                String resultCode = result.getString("Result");
                if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                    Utils.toastServerError(activity);
                } else if (TextUtils.equals(resultCode, "network_error")) {
                    Utils.toastNetworkError(activity);
                } else if (TextUtils.equals(resultCode, "OK")) {
                    if (result.has("driverOrder")) {
                        JSONObject jsonObject = result.getJSONObject("driverOrder");
                        driverOrder = new DriverOrder(jsonObject);
                    }
                    // 更新订单状态(完成后，隐藏订单处理按钮)
                    layoutBottomBtn.setVisibility(View.GONE);
                    // Clears the distance-tracking order id that mGetOn set when the passenger
                    // boarded.
                    activity.setComputerDistanctOrderId(null);
                    activity.sendBroadcast(new Intent("action_order_data_changed"));
                    // Only a finished order goes on to its fee page.
                    OrderFee orderFee = new OrderFee();
                    orderFee.setDriverOrder(driverOrder);
                    activity.addFragment(orderFee);
                } else {
                    Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Throwable e) {
            Log.d("XXW", "FinishOrder====" + e.toString());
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
     * Handles the reassign reply. Only an OK result closes this page. Any other code is shown as a
     * toast or error message.
     */
    Observer<ResponseBody> mCancelOrder = new Observer<ResponseBody>() {
        @Override
        public void onSubscribe(Disposable d) {
            mProgressDialog = ProgressDialog.show(activity, null, "正在处理，请稍候…", false, true);
        }

        @Override
        public void onNext(ResponseBody responseBody) {
            try {
                JSONObject result = new JSONObject(responseBody.string().trim());
                String resultCode = result.getString("Result");
                if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                    Utils.toastServerError(activity);
                } else if (TextUtils.equals(resultCode, "network_error")) {
                    Utils.toastNetworkError(activity);
                } else if (TextUtils.equals(resultCode, "OK")) {
                    // The page closes right after the success toast, so the order is no longer
                    // shown to this driver.
                    Utils.toast(activity, "改派成功。", Toast.LENGTH_SHORT);
                    finish();
                } else {
                    Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Throwable e) {
            Log.d("XXW", "CancelOrder====" + e.toString());
        }

        @Override
        public void onComplete() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The my-location layer stays off when the view is torn down, as it is on resume, on pause
        // and on map setup.
        mBaiduMap.setMyLocationEnabled(false);
    }
}
