// Part of the Baidu map SDK stand-in (no SDK class): the small list of places the stand-in searches
// (GeoCoder, SuggestionSearch, RoutePlanSearch) compute their answers from, in place of Baidu's cloud.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PlaceList {
    /** One place: its name, city, district and point; province and cityCode come with the city. */
    public static class Place {
        public final String name, province, city, cityCode, district;
        public final LatLng location;

        Place(String name, String province, String city, String cityCode, String district, double lat, double lng) {
            this.name = name;
            this.province = province;
            this.city = city;
            this.cityCode = cityCode;
            this.district = district;
            this.location = new LatLng(lat, lng);
        }
    }

    public static final List<Place> PLACES = new ArrayList<>();

    private static void city(String province, String city, String cityCode, Object... rows) {
        for (int i = 0; i < rows.length; i += 4) {
            PLACES.add(new Place((String) rows[i], province, city, cityCode, (String) rows[i + 1],
                    (Double) rows[i + 2], (Double) rows[i + 3]));
        }
    }

    static {
        city("广东省", "深圳市", "340",
                "深圳北站", "龙华区", 22.6099, 114.0295,
                "深圳站", "罗湖区", 22.5315, 114.1179,
                "东门步行街", "罗湖区", 22.5463, 114.1206,
                "深圳会展中心", "福田区", 22.5366, 114.0597,
                "华强北", "福田区", 22.5445, 114.0870,
                "世界之窗", "南山区", 22.5370, 113.9739,
                "深圳大学", "南山区", 22.5337, 113.9362,
                "深圳宝安国际机场", "宝安区", 22.6393, 113.8107);
        city("广东省", "广州市", "257",
                "广州南站", "番禺区", 22.9889, 113.2693,
                "广州塔", "海珠区", 23.1064, 113.3245,
                "中山大学", "海珠区", 23.0963, 113.2988,
                "北京路步行街", "越秀区", 23.1257, 113.2694,
                "天河体育中心", "天河区", 23.1375, 113.3246,
                "广州白云国际机场", "白云区", 23.3924, 113.2988);
        city("北京市", "北京市", "131",
                "天安门广场", "东城区", 39.9055, 116.3976,
                "王府井", "东城区", 39.9142, 116.4105,
                "北京南站", "丰台区", 39.8652, 116.3786,
                "北京西站", "丰台区", 39.8949, 116.3220,
                "中关村", "海淀区", 39.9836, 116.3164,
                "国贸", "朝阳区", 39.9087, 116.4595,
                "北京首都国际机场", "顺义区", 40.0799, 116.6031);
    }

    /** Whether a place lies in the city named ("深圳" and "深圳市" alike); a null city matches all. */
    public static boolean inCity(Place place, String city) {
        return city == null || place.city.equals(city) || place.city.equals(city + "市");
    }

    /** The distance in metres between two points (haversine, on a sphere of the earth's mean radius). */
    public static double distance(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
