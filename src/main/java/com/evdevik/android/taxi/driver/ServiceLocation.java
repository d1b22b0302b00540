package com.evdevik.android.taxi.driver;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.evdevik.android.entity.CurBDLocation;
import com.evdevik.android.entity.DriverOrder;
import com.evdevik.android.socket.ThreadManager;
import com.evdevik.android.taxi.driver.driver_utils.Constants;
import com.evdevik.android.taxi.driver.driver_utils.ConvertUtil;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The background service: locates the car, keeps the dispatch socket and the chat connection, and
 * plays the voice prompts. Bound by ActivityMain through a local binder (activity.mService).
 */
public class ServiceLocation extends Service {

    /** The voice prompts playLocalVoice plays. */
    public final int start_work = R.raw.start_work;
    public final int stop_work = R.raw.stop_work;
    public final int pay_success = R.raw.pay_success;

    private final IBinder binder = new LocalBinder();
    private volatile BDLocation currentLocation;
    private long locationTime;
    private SharedPreferences prefs;
    private LocationManager locationManager;
    private GeoCoder geoCoder;
    /** The dispatch centre's client, made and written to on socketThread, off the main thread. */
    public volatile ThreadManager threadManager;
    private final ExecutorService socketThread = Executors.newSingleThreadExecutor();

    public class LocalBinder extends Binder {
        public ServiceLocation getService() {
            return ServiceLocation.this;
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }
    };

    /** Connects the chat once a driver has logged in. */
    private final SharedPreferences.OnSharedPreferenceChangeListener loginListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("driver_unique_code".equals(key)) {
                connectChat();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            public void onGetGeoCodeResult(GeoCodeResult result) {
            }

            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                BDLocation location = currentLocation;
                if (result.getAddressDetail() != null && location != null) {
                    location.setCity(result.getAddressDetail().city);
                    location.setCityCode(result.getCityCode());
                }
                Intent intent = new Intent("action_location_received");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        });
        startLocating(false);
        socketThread.execute(new Runnable() {
            public void run() {
                threadManager = new ThreadManager(ServiceLocation.this);
                threadManager.start();
            }
        });
        prefs.registerOnSharedPreferenceChangeListener(loginListener);
        connectChat();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(loginListener);
        locationManager.removeUpdates(locationListener);
        geoCoder.destroy();
        socketThread.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void connectChat() {
        if (((DriverApp) getApplication()).isLogin()) {
            OpenFireManager.getInstance(this).connection();
        }
    }

    public BDLocation getCurrentlocation() {
        return currentLocation;
    }

    public CurBDLocation getCurBDLocation() {
        BDLocation location = currentLocation;
        return location == null ? null : new CurBDLocation(location, locationTime);
    }

    public String getThisCity() {
        BDLocation location = currentLocation;
        return location == null ? null : location.getCity();
    }

    /**
     * Asks GPS and the network for fixes; each fix is kept, its city looked up, and
     * action_location_received sent. The last fix is sent again at once. show is the caller's
     * (whether it shows the fix); locating is the same either way.
     */
    public void startLocating(boolean show) {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        BDLocation location = currentLocation;
        if (location != null) {
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    private void onLocation(Location fix) {
        BDLocation location = new BDLocation();
        location.setLatitude(fix.getLatitude());
        location.setLongitude(fix.getLongitude());
        location.setRadius(fix.getAccuracy());
        location.setLocType(LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
        location.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(fix.getTime())));
        BDLocation last = currentLocation;
        if (last != null) {
            location.setCity(last.getCity());
            location.setCityCode(last.getCityCode());
        }
        currentLocation = location;
        locationTime = System.currentTimeMillis();
        prefs.edit().putString("location_last_latitude", "" + fix.getLatitude())
                .putString("location_last_longtitude", "" + fix.getLongitude()).apply();
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(fix.getLatitude(), fix.getLongitude())));
    }

    /** Tells the dispatch centre the driver goes on (true) or off duty, with the car's position. */
    public void setOnDuty(boolean onDuty) {
        BDLocation location = currentLocation;
        String longitude = location == null ? "" : "" + location.getLongitude();
        String latitude = location == null ? "" : "" + location.getLatitude();
        sendFrame(Constants.SocketOperate.ON_OFF_DUTY, Constants.SocketCmd.DRIVER_ON_OFF_DUTY_MSG_ID,
                (onDuty ? "01" : "00") + ConvertUtil.convert(longitude, 8, ConvertUtil.UINT32_TYPE)
                        + ConvertUtil.convert(latitude, 8, ConvertUtil.UINT32_TYPE));
    }

    /** The heartbeat; ThreadManager calls it every heart_time seconds. */
    public void sendHeartbeat() {
        sendFrame(null, Constants.SocketCmd.DRIVER_HEARTBEAT_MSG_ID, "");
    }

    /**
     * Sends a frame as ThreadManager writes its own: id, body length, ISU "10" + register_terminal,
     * serial, body, check code, 7E flags. operate, when given, is the reply ThreadManager waits for.
     */
    private void sendFrame(final Constants.SocketOperate operate, final String msgId, final String body) {
        socketThread.execute(new Runnable() {
            public void run() {
                ThreadManager manager = threadManager;
                if (operate != null) {
                    manager.curSocketOperate = operate.getValue();
                }
                int serial = manager.getOrderSerial() + 1;
                manager.setOrderSerial(serial);
                String cmd = msgId + String.format("%04x", body.length() / 2) + "10"
                        + prefs.getString("register_terminal", "") + ThreadManager.getSerialNumber(serial) + body;
                cmd = ConvertUtil.addFrameFlags(ConvertUtil.replace7E7d(ConvertUtil.addCheckCode(cmd)));
                try {
                    OutputStream out = manager.getSocket().getOutputStream();
                    out.write(ConvertUtil.stringToByte(cmd));
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    // a dead connection: ThreadManager's reader then reconnects
                    manager.setSocket(null);
                }
            }
        });
    }

    /** Plays one of the prompts above, or any raw sound. */
    public void playLocalVoice(int voice) {
        MediaPlayer player = MediaPlayer.create(this, voice);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    public void playAccpetSucess() {
        playLocalVoice(R.raw.dingdong);
    }

    /** A new order is on screen: the alert sound. */
    public void newOrder(DriverOrder order) {
        playLocalVoice(R.raw.dingdong);
    }
}
