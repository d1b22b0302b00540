/*
 * Pairs one Baidu location fix with a caller-supplied timestamp and with the time string the fix
 * itself reported when this holder was built.
 */
package com.evdevik.android.entity;

import com.baidu.location.BDLocation;

/**
 * 保存一次百度定位结果及其定位时间
 *
 * @see BDLocation
 */
public class CurBDLocation {
    // 当前定位
    private BDLocation currentlocation;
    // 本次定位时间
    private long locationTime;
    // 从GPS信息中获取的定位时间
    private String locateTimeFromGpsInfo;

    public String getLocateTimeFromGpsInfo() {
        return locateTimeFromGpsInfo;
    }

    public void setLocateTimeFromGpsInfo(String locateTimeFromGpsInfo) {
        this.locateTimeFromGpsInfo = locateTimeFromGpsInfo;
    }

    public CurBDLocation(BDLocation currentlocation, long locationTime) {
        this.currentlocation = currentlocation;
        this.locationTime = locationTime;
        // Copies the fix's own time once, so a null location throws NullPointerException here, and
        // a later setCurrentlocation call leaves this string unchanged.
        this.locateTimeFromGpsInfo = currentlocation.getTime();
    }

    public BDLocation getCurrentlocation() {
        return currentlocation;
    }

    public void setCurrentlocation(BDLocation currentlocation) {
        this.currentlocation = currentlocation;
    }

    public long getLocationTime() {
        return locationTime;
    }

    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }
}
