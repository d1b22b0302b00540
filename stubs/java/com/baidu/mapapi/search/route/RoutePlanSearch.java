// Stand-in for the Baidu map SDK's RoutePlanSearch: a driving route is the legs from the start through
// the pass-by points to the end, answered on the main thread as the SDK does.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceList;

import java.util.ArrayList;
import java.util.Collections;

public class RoutePlanSearch {
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;
    private boolean destroyed;

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        if (destroyed || option.from == null || option.to == null) return false;
        ArrayList<LatLng> points = new ArrayList<>();
        points.add(option.from.location);
        if (option.passBy != null) {
            for (PlanNode node : option.passBy) points.add(node.location);
        }
        points.add(option.to.location);
        double metres = 0;
        // The option's policy is ignored in this stub, while the SDK uses it to choose the road
        // route.
        for (int i = 1; i < points.size(); i++) metres += PlaceList.distance(points.get(i - 1), points.get(i));
        final DrivingRouteResult result = new DrivingRouteResult();
        result.routeLines = Collections.singletonList(new DrivingRouteLine(points, (int) Math.round(metres)));
        main.post(new Runnable() {
            public void run() {
                if (!destroyed && listener != null) listener.onGetDrivingRouteResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
    }
}
