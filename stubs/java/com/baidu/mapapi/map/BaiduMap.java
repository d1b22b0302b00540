// Stand-in for the Baidu map SDK's BaiduMap: draws nothing, keeps the map status, the my-location
// layer's configuration and the UI settings the code reads back.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {
    // The SDK opens on Beijing at zoom level 12.
    private MapStatus mapStatus = new MapStatus(new LatLng(39.915, 116.404), 12);
    private MyLocationConfiguration locationConfiguration =
            new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
    private final UiSettings uiSettings = new UiSettings();

    public void setMapStatus(MapStatusUpdate update) {
        mapStatus = update.applyTo(mapStatus);
    }

    /** Nothing is drawn, so the animation ends at once. */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        setMapStatus(update);
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationData(MyLocationData data) {
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        locationConfiguration = configuration;
    }

    public MyLocationConfiguration getLocationConfigeration() {
        return locationConfiguration;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * This returns its argument, whereas the SDK builds the overlay from OverlayOptions.
     */
    public Polyline addOverlay(Polyline overlay) {
        return overlay;
    }
}
