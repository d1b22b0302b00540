// Stand-in for the Baidu map SDK's DrivingRouteLine: one driving route, as the straight legs from the
// start through the pass-by points to the end.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class DrivingRouteLine {
    private final List<LatLng> points;
    private final int distance;

    DrivingRouteLine(List<LatLng> points, int distance) {
        this.points = points;
        this.distance = distance;
    }

    /** Start, pass-by points in order, end. */
    public List<LatLng> getPoints() {
        return points;
    }

    /** The length of the legs together, in metres. */
    public int getDistance() {
        return distance;
    }
}
