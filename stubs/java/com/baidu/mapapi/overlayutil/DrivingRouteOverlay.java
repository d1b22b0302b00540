// Stand-in for the driving-route overlay of Baidu's map SDK samples (overlayutil): puts a route on a
// BaiduMap as one Polyline and fits the map to it.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

public class DrivingRouteOverlay {
    private final BaiduMap map;
    private DrivingRouteLine route;

    public DrivingRouteOverlay(BaiduMap map) {
        this.map = map;
    }

    public void setData(DrivingRouteLine route) {
        this.route = route;
    }

    public void addToMap() {
        if (route != null) map.addOverlay(new Polyline(route.getPoints()));
    }

    /** Centres the map on the route's bounds, at the highest zoom level (3 to 21) that holds them. */
    public void zoomToSpan() {
        if (route == null) return;
        double south = 90, north = -90, west = 180, east = -180;
        for (LatLng p : route.getPoints()) {
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            west = Math.min(west, p.longitude);
            east = Math.max(east, p.longitude);
        }
        // At level z the map shows about 360 / 2^(z - 3) degrees across.
        double span = Math.max(Math.max(north - south, east - west), 1e-6);
        float zoom = (float) Math.max(3, Math.min(21, Math.floor(3 + Math.log(360 / span) / Math.log(2))));
        map.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(new LatLng((south + north) / 2, (west + east) / 2)).zoom(zoom).build()));
    }
}
