// Stand-in for the Baidu map SDK's ReverseGeoCodeResult: the address at a point, its parts and the
// points of interest around it.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
    public static class AddressComponent {
        public String province;
        public String city;
        public String district;
    }

    LatLng location;
    String address;
    String cityCode;
    AddressComponent addressDetail;
    List<PoiInfo> poiList;

    /** The point asked about. */
    public LatLng getLocation() {
        return location;
    }

    /** Province, city, district and the nearest place, e.g. "广东省深圳市福田区深圳会展中心". */
    public String getAddress() {
        return address;
    }

    /** Baidu's code of the city, e.g. "340" for 深圳市. */
    public String getCityCode() {
        return cityCode;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    /** The places within 5 km of the point, nearest first. */
    public List<PoiInfo> getPoiList() {
        return poiList;
    }
}
