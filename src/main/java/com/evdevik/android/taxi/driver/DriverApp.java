/*
 * Holds the app-wide state of the driver client and starts its background machinery when the
 * process is created. onCreate initialises the map, push, crash-report and network libraries,
 * opens the preferences and starts the location service. It then runs a thread that records once
 * per second whether the app is in the foreground. Other code reaches the single instance through
 * getApplication or getAppContext, which are set inside onCreate. The instance also stores the
 * current driver, the customer-service passenger, orders and chat messages, and it posts the
 * notifications that open an activity when tapped.
 */
package com.evdevik.android.taxi.driver;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.blankj.utilcode.util.Utils;
import com.evdevik.android.entity.Driver;
import com.evdevik.android.entity.DriverOrder;
import com.evdevik.android.entity.OrderInfo;
import com.evdevik.android.entity.OrderPinche;
import com.evdevik.android.entity.Passenger;
import com.evdevik.android.taxi.driver.im.ActivityFormClient;
import com.evdevik.android.taxi.driver.im.Msg;
import com.evdevik.android.taxi.driver.service.RetrofitService;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

public class DriverApp extends Application {


    /**
     * Static copy of isBackground for callers that have no instance; setBackground is the only
     * shown writer, and it updates both fields together.
     */
    public static boolean isBackgroundStatic = false;
    private static Context mContext;
    /**
     * Assigned in onCreate, so getApplication returns null until onCreate has reached that point.
     */
    private static DriverApp driverApp;
    public Driver curDriver;
    public SharedPreferences prefs;
    public String userNameCurrentTalkingTo;//当前正在和谁邓话，通话中才可用
    public List<Msg> listMsg = new ArrayList<>();
    public String currentActivity = "";
    public OrderInfo backgroudOrder;
    private boolean isBackground;
    private Passenger servicePassenger;// 客服
    private ActivityManager activityManager;
    private String packageName;
    public Bitmap selectAlbumPhotoBitmap;
    /**
     * The polling thread started in onCreate checks this flag before each one-second sleep and
     * keeps running while it is false.
     */
    private boolean isStop = false;
    private OrderPinche backgroudOrderPinche;
    private DriverOrder driverOrder;
    private String operateType;
    private String md5Key;

    public String getMd5Key() {
        return md5Key;
    }

    public void setMd5Key(String md5Key) {
        this.md5Key = md5Key;
    }

    public Bitmap getSelectAlbumPhotoBitmap() {
        return selectAlbumPhotoBitmap;
    }

    public void setSelectAlbumPhotoBitmap(Bitmap selectAlbumPhotoBitmap) {
        this.selectAlbumPhotoBitmap = selectAlbumPhotoBitmap;
    }

    public OrderPinche getBackgroudOrderPinche() {
        return backgroudOrderPinche;
    }

    public void setBackgroudOrderPinche(OrderPinche backgroudOrderPinche) {
        this.backgroudOrderPinche = backgroudOrderPinche;
    }

    public DriverOrder getDriverOrder() {
        return driverOrder;
    }

    public void setDriverOrder(DriverOrder driverOrder) {
        this.driverOrder = driverOrder;
    }

    public static Context getAppContext() {
        return mContext;
    }

    public Passenger getServicePassenger() {
        return servicePassenger;
    }

    public void setServicePassenger(Passenger servicePassenger) {
        this.servicePassenger = servicePassenger;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public OrderInfo getBackgroudOrder() {
        return backgroudOrder;
    }

    public void setBackgroudOrder(OrderInfo backgroudOrder) {
        this.backgroudOrder = backgroudOrder;
    }

    public boolean isBackground() {
        return isBackground;
    }

    /**
     * The polling thread in onCreate calls this every second, so any value set elsewhere is
     * overwritten on the next tick.
     */
    public void setBackground(boolean isBackground) {
        DriverApp.isBackgroundStatic = isBackground;
        this.isBackground = isBackground;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public Driver getCurDriver() {
        return curDriver;
    }

    public void setCurDriver(Driver curDriver) {
        this.curDriver = curDriver;
    }

    public static DriverApp getApplication() {

        return driverApp;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The map library is initialised first, before the other libraries and before any service
        // is started.
        SDKInitializer.initialize(getApplicationContext());
        try {
            // Loads the AsyncTask class on the main thread, so its static initialisation happens
            // here rather than on whichever thread first uses it.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Utils.init(this);

        System.out.println("------init jpush---------");
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        System.out.println("success ---------------------------------------------------");



        // The static instance and context are stored only after the push library is set up, so
        // code run during those earlier calls would still see them as null.
        driverApp = this;
        CrashReport.initCrashReport(this);
        mContext = this;
        // The preferences file is named after the app_name string; isLogin reads the driver's
        // unique code from it.
        prefs = this.getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

        RetrofitService.init();
        startService(new Intent(this, ServiceLocation.class));
        // Both activityManager and packageName must be set before the thread below starts, because
        // isAppOnForeground reads them on every tick.
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        packageName = getPackageName();
        System.out.println("启动服务");
        // Polls once per second whether the app is in the foreground
        new Thread() {
            // It sleeps before the first check, so the first background state is recorded one
            // second after start; any exception, including an interrupt during sleep, ends the
            // loop and the polling stops.
            public void run() {
                try {
                    while (!isStop) {
                        Thread.sleep(1000);
                        boolean isForeGround = isAppOnForeground();
                        if (isForeGround) {
                            setBackground(false);
                        } else {
                            setBackground(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();


    }


    /**
     * A missing key falls back to the empty string, so the driver counts as logged in only when a
     * non-empty code has been saved; for example "" gives false and "A1" gives true.
     */
    public boolean isLogin() {
        String driverId = prefs.getString("driver_unique_code", "");
        System.out.println("===driverId:" + driverId);
        if (TextUtils.isEmpty(driverId)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns false both when there is no active network and when the active network is not
     * connected.
     */
    public boolean isNetworkAvailable() {
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // 获取网络连接管理的对象
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // 判断当前网络是否已经连接
        return info != null && info.isConnected();
    }

    /**
     * Only read and written through its accessors here; this class itself never counts anything
     * with it.
     */
    private int receivedNetworkNotAvailableCount = 0;

    public int getReceivedNetworkNotAvailableCount() {
        return receivedNetworkNotAvailableCount;
    }

    public void setReceivedNetworkNotAvailableCount(int receivedNetworkNotAvailableCount) {
        this.receivedNetworkNotAvailableCount = receivedNetworkNotAvailableCount;
    }

    public void showToast(String msg) {

        com.evdevik.android.taxi.driver.driver_utils.Utils.toast(this, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Only the process whose name equals the package name exactly is checked, so extra processes
     * named with a suffix after the package never count; a null process list counts as background.
     */
    public boolean isAppOnForeground() {
        boolean isOnForeground = false;
        // Returns a list of application processes that are running on the
        // device

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return isOnForeground;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with
            if (appProcess.processName.equals(packageName)) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isOnForeground = true;
                }
            }
        }
        return isOnForeground;
    }

    /**
     * uniqueId is the notification id and its PendingIntent's request code, so reusing it replaces
     * an earlier notification. text is only logged, never shown.
     */
    public void sendNotification(String title, String text, String activityName, String sourceClassName, int uniqueId) {
        System.out.println("sendNotification(" + title + ", " + text + ", " + activityName + ")");
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(title);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL); // 声音，闪光(LED)，震动(vibrate)
        builder.setAutoCancel(true);

        Intent notificationIntent = new Intent();
        notificationIntent.setClassName(this.getBaseContext(), activityName);
        if (sourceClassName != null) {
            notificationIntent.putExtra("sourceClass", sourceClassName);
        }


        // The chat extras are added only when the target is the chat activity and the
        // customer-service passenger is known. USERID is the driver's phone number with "d"
        // appended, so this path needs curDriver to be set and a numeric passenger id, because
        // Integer.parseInt throws on any other text.
        if (activityName.equals(ActivityFormClient.class.getName())) {
            Passenger servicePassenger = getServicePassenger();
            if (servicePassenger != null) {
                notificationIntent.putExtra("THE_OTHER_USER_NICKNAME", "客服");
                notificationIntent.putExtra("USERID", curDriver.getTel() + "d");
                notificationIntent.putExtra("THE_OTHER_USER_USERNAME", servicePassenger.getPhoneNum());
                notificationIntent.putExtra("THE_OTHER_USER_USERTYPE", "1");
                notificationIntent.putExtra("THE_OTHER_USER_USERID", Integer.parseInt(servicePassenger.getId()));
            }
        }

        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity; CLEAR_TOP brings an existing instance of the target to the top.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the notification id, so FLAG_UPDATE_CURRENT replaces only the extras
        // of a notification with the same id; each other notification keeps its own.
        PendingIntent intent = PendingIntent.getActivity(this.getBaseContext(), uniqueId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(intent);
        Notification notif = builder.build();
        nm.notify(uniqueId, notif);
    }

    /**
     * Like sendNotification, but adds the order as the "newOrder" extra and omits the chat extras;
     * each notification id keeps its own order, as in sendNotification.
     */
    public void sendNotificationNewOrder(String title, String text, String activityName, String sourceClassName, int uniqueId, OrderInfo newOrder) {
        System.out.println("sendNotification(" + title + ", " + text + ", " + activityName + ")");
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(title);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL); // 声音，闪光(LED)，震动(vibrate)
        builder.setAutoCancel(true);

        Intent notificationIntent = new Intent();
        notificationIntent.setClassName(this.getBaseContext(), activityName);
        // The target activity reads the order back under the "newOrder" key.
        notificationIntent.putExtra("newOrder", newOrder);

        if (sourceClassName != null) {
            notificationIntent.putExtra("sourceClass", sourceClassName);
        }

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent intent = PendingIntent.getActivity(this.getBaseContext(), uniqueId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(intent);
        Notification notif = builder.build();
        nm.notify(uniqueId, notif);
    }

    /**
     * Posts a notification with only the app's icon and all defaults, just to play sound, light
     * and vibration; it uses app_name as its id, so repeated calls replace each other.
     */
    public void NotificationAlert() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notif = new Notification();
        notif.icon = R.drawable.ic_launcher;
        notif.defaults = Notification.DEFAULT_ALL;

        nm.notify(R.string.app_name, notif);

    }

}
