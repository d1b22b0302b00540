package com.evdevik.android.taxi.driver;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.evdevik.android.entity.CurBDLocation;
import com.evdevik.android.entity.DriverOrder;

/**
 * The background service: locates the car, keeps the dispatch socket and the chat connection, and
 * plays the voice prompts. Bound by ActivityMain through a local binder (activity.mService).
 */
public class ServiceLocation extends Service {

    public final String start_work = "start_work";
    public final String stop_work = "stop_work";
    public final String pay_success = "pay_success";

    private final IBinder binder = new LocalBinder();
    private BDLocation currentLocation;

    public class LocalBinder extends Binder {
        public ServiceLocation getService() {
            return ServiceLocation.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public BDLocation getCurrentlocation() {
        return currentLocation;
    }

    public CurBDLocation getCurBDLocation() {
        return currentLocation == null ? null : new CurBDLocation(currentLocation, System.currentTimeMillis());
    }

    public String getThisCity() {
        return currentLocation == null ? null : currentLocation.getCity();
    }

    public void startLocating(boolean show) {
    }

    public void setOnDuty(boolean onDuty) {
    }

    public void playLocalVoice(String voice) {
    }

    public void playAccpetSucess() {
    }

    public void newOrder(DriverOrder order) {
    }
}
