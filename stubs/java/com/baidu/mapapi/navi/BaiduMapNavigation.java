// Stand-in for the Baidu map SDK's BaiduMapNavigation: hands the route to a navigation app through a
// VIEW intent for Baidu Map's URI, "baidumap://map/direction?origin=latlng:LAT,LNG|name:NAME
// &destination=latlng:LAT,LNG|name:NAME&mode=driving", and throws when no app handles it.
package com.baidu.mapapi.navi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.baidu.mapapi.model.LatLng;

public class BaiduMapNavigation {
    public static void openBaiduMapNavi(NaviParaOption option, Context context)
            throws BaiduMapAppNotSupportNaviException {
        Uri uri = Uri.parse("baidumap://map/direction?origin=" + Uri.encode(place(option.startPoint, option.startName))
                + "&destination=" + Uri.encode(place(option.endPoint, option.endName)) + "&mode=driving");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            throw new BaiduMapAppNotSupportNaviException("no app handles " + uri);
        }
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static String place(LatLng point, String name) {
        return "latlng:" + point.latitude + "," + point.longitude + (name == null ? "" : "|name:" + name);
    }
}
