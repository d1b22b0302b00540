// Stand-in for the Baidu map SDK's GeoCoder: geocodes by place name and reverse-geocodes to the
// nearest place, both from the stand-in's PlaceList, answering on the main thread as the SDK does.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.core.PlaceList.Place;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GeoCoder {
    /** Farther than this from every place, a point is outside the covered cities. */
    private static final double COVERED_METRES = 50000;
    private static final double POI_METRES = 5000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** The place whose name the address holds (the longest such name), else one whose name holds the address. */
    public boolean geocode(GeoCodeOption option) {
        // Baidu's GeoCoder asks Baidu's online service; this stub matches only the names in
        // PlaceList and answers RESULT_NOT_FOUND for any other address.
        if (destroyed || option.address == null || option.address.isEmpty()) return false;
        Place found = null;
        for (Place p : PlaceList.PLACES) {
            if (PlaceList.inCity(p, option.city) && option.address.contains(p.name)
                    && (found == null || p.name.length() > found.name.length())) found = p;
        }
        for (Place p : PlaceList.PLACES) {
            if (found == null && PlaceList.inCity(p, option.city) && p.name.contains(option.address)) found = p;
        }
        final GeoCodeResult result = new GeoCodeResult();
        if (found == null) result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        else result.location = found.location;
        main.post(new Runnable() {
            public void run() {
                if (!destroyed && listener != null) listener.onGetGeoCodeResult(result);
            }
        });
        return true;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option.location == null) return false;
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        result.location = option.location;
        ArrayList<Place> near = new ArrayList<>(PlaceList.PLACES);
        Collections.sort(near, new Comparator<Place>() {
            public int compare(Place a, Place b) {
                return Double.compare(PlaceList.distance(a.location, result.location),
                        PlaceList.distance(b.location, result.location));
            }
        });
        Place nearest = near.get(0);
        // Baidu's service reverse-geocodes points anywhere it covers; this stub answers
        // RESULT_NOT_FOUND beyond 50 km of every listed place, and lists as POIs only places
        // within 5 km.
        if (PlaceList.distance(nearest.location, result.location) > COVERED_METRES) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            result.addressDetail = new ReverseGeoCodeResult.AddressComponent();
            result.addressDetail.province = nearest.province;
            result.addressDetail.city = nearest.city;
            result.addressDetail.district = nearest.district;
            result.cityCode = nearest.cityCode;
            result.address = (nearest.province.equals(nearest.city) ? "" : nearest.province)
                    + nearest.city + nearest.district + nearest.name;
            result.poiList = new ArrayList<>();
            for (Place p : near) {
                if (PlaceList.distance(p.location, result.location) > POI_METRES) break;
                PoiInfo poi = new PoiInfo();
                poi.name = p.name;
                poi.location = p.location;
                result.poiList.add(poi);
            }
        }
        main.post(new Runnable() {
            public void run() {
                if (!destroyed && listener != null) listener.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
    }
}
