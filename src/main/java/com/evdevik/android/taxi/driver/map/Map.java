/*
 * Shows a Baidu map for the driver and turns the driver's located position plus a typed
 * destination into a Baidu Maps navigation request. startLocating sets the locating flag and asks
 * the bound service for a fix. The broadcast receiver then reads the service's location once,
 * stores it as locationStart, moves the map and reverse-geocodes it into the start field. Typing
 * in the destination field posts messages to mHandler, which requests suggestions and records
 * which field gets them. The enter button geocodes the destination, and the geocode listener then
 * calls navigate; the receiver is live only between onResume and onPause.
 */
package com.evdevik.android.taxi.driver.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Addr;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditTextSuggestion;

import java.util.ArrayList;
import java.util.Timer;

public class Map extends Fragment{
	private ActivityMain activity;
	private boolean mIsEngineInitSuccess = false;
	private MapView mMapView;
	private RelativeLayout navigationPanel;
	private BaiduMap mBaiduMap;

	/**
	 * City used to narrow suggestion and geocode requests; it comes from the service in onCreate
	 * when bound and is replaced by each successful reverse geocode, and while it is null no
	 * suggestion request is made.
	 */
	public String thisCity = null;
	/**
	 * Set by startLocating and cleared by the first broadcast that finds a location, so only one
	 * broadcast per locate request moves the map and fills the start field.
	 */
	private boolean locating = false;
	/**
	 * Set only when a destination geocode request was accepted, so a geocode result opens
	 * navigation only in answer to the enter button.
	 */
	private boolean wait2Navigate = false;
	private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;
	private Timer mTimer = new Timer();
	private final int MAP_ANIMATION_DEFAULT_DURATION = 300;
	private final int MAP_ANIMATION_NONE = 0;


	/**
	 * Passed in Message.arg1 so the handler knows which field a suggestion request came from.
	 */
	private static final int ET_ADDR_FROM = 201;
	private static final int ET_ADDR_TO = 202;
	private ViewEditTextSuggestion etAddrFrom;
	private ViewEditTextSuggestion etAddrTo;
	private ViewEditTextSuggestion currentET;
	// The field the pending reverse geocode fills (the start), apart from currentET, the one the
	// suggestions go to, so typing the destination meanwhile changes neither.
	private ViewEditTextSuggestion geocodeET;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate(" + savedInstanceState + ")");
		activity = (ActivityMain) getActivity();

		// Without a bound service, thisCity stays null until a reverse-geocode result sets it.
		if(activity.mBound) {
			thisCity = activity.mService.getThisCity();
		}

		// The search objects are created by field initialisers, so listeners can be attached here
		// before any request is sent.
		mSuggestionSearch.setOnGetSuggestionResultListener(suggestionListener);
		mGeoCoder.setOnGetGeoCodeResultListener(geoCoderListener);


	}

	/**
	 * Zooms in two steps: when zoomLevel is positive, an immediate zoom update comes first, then a
	 * status with both target and zoom animates over durationMs; a zoomLevel of 0 or less skips
	 * the first step but still goes into the built status. Any exception is printed and dropped,
	 * so a failed move leaves the map where it was.
	 */
	public void mapAnimateTo(double latitude, double longitude, int zoomLevel, int durationMs) {
		try {
			if(zoomLevel > 0) {
				MapStatusUpdate status1 = MapStatusUpdateFactory.zoomTo(zoomLevel);
				if(status1 != null && mBaiduMap != null)
					mBaiduMap.animateMapStatus(status1);
			}
			LatLng ll = new LatLng(latitude, longitude);
			MapStatus.Builder build = new MapStatus.Builder();
			MapStatus status = build.zoom(zoomLevel).target(ll).build();

			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(status);
			if(u != null && mBaiduMap != null) {
				mBaiduMap.animateMapStatus(u, durationMs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		View layout = inflater.inflate(R.layout.map, container, false);

		mMapView = (MapView) layout.findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		hideZoomBar();

		//make map center at last gps coord
		String locationLastLatitude = activity.prefs.getString("location_last_latitude", "");
		String locationLastLongitude = activity.prefs.getString("location_last_longtitude", "");
		// Both saved coordinates must be non-empty; otherwise the map keeps the SDK's default
		// position. Duration MAP_ANIMATION_NONE (0) makes the first frame show the last known spot
		// without an animation.
		if(!TextUtils.isEmpty(locationLastLongitude) && !TextUtils.isEmpty(locationLastLatitude)) {
			double latitude = Double.parseDouble(locationLastLatitude);
			double longitude = Double.parseDouble(locationLastLongitude);
			mapAnimateTo(latitude, longitude, BAIDU_MAP_DEFAULT_ZOOM_LEVEL, MAP_ANIMATION_NONE);
		}

		layout.findViewById(R.id.iv_locate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLocating();
			}
		});

		etAddrFrom = (ViewEditTextSuggestion) layout.findViewById(R.id.et_addr_from);
		etAddrTo = (ViewEditTextSuggestion) layout.findViewById(R.id.et_addr_to);

		layout.findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The start text is checked first and the destination second, each with its own
				// toast. Only the destination is geocoded, because the start coordinates already
				// sit in locationStart.
				String addrFrom = etAddrFrom.getText().toString();
				if(addrFrom.length() == 0) {
					Utils.toast(activity, "起点不能为空！", Toast.LENGTH_SHORT);
				} else {
					String addrTo = etAddrTo.getText().toString();
					if(addrTo.length() == 0) {
						Utils.toast(activity, "终点不能为空！", Toast.LENGTH_SHORT);
					} else {
						boolean geocodeRs = mGeoCoder.geocode(new GeoCodeOption().city(thisCity).address(addrTo));
						if(geocodeRs) wait2Navigate = true;
					}
				}
			}
		});
		// The start field is disabled, so its text comes from the reverse geocode rather than from
		// typing.
		etAddrFrom.setEnabled(false);
		etAddrFrom.setCustomEllipsize();
		etAddrTo.addOnTextChangedListener(new ViewEditTextSuggestion.OnTextChangedListener() {
			@Override
			public void onTextChanged(Editable s) {
				log("etAddrTo onTextChanged(" + s + ")");
				String keyword = s.toString();
				// Each edit posts the keyword tagged ET_ADDR_TO to mHandler, and the handler sends
				// the suggestion request from the main looper.
				Message msg = mHandler.obtainMessage(WHAT_AUTO_SUGGEST, keyword);
				msg.arg1 = ET_ADDR_TO;
				mHandler.sendMessage(msg);
			}
		});
		etAddrTo.setCustomEllipsize();

		// Asks for a location one second after the view is built, in addition to the locate
		// button.
		mHandler.sendEmptyMessageDelayed(WHAT_LOCATE, 1000);
		return layout;
	}

	private static final int WHAT_AUTO_SUGGEST = 101;
	private static final int WHAT_LOCATE = 102;
	private SuggestionSearch mSuggestionSearch = SuggestionSearch.newInstance();
	private GeoCoder mGeoCoder = GeoCoder.newInstance();

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case WHAT_AUTO_SUGGEST:
					if (mSuggestionSearch != null) {
						String keyword = (String) msg.obj;
						// An empty keyword sends no request and leaves currentET unchanged.
						if (TextUtils.isEmpty(keyword)) {

						} else {
							log("mSuggestionSearch requestSuggestion(" + keyword + ")");
							boolean suggestionSearchRs = false;

							//调用 suggest 搜索获取实时输入时的排序，并将排序结果显示在 ViewEditTextSuggestion 控件中
							if(thisCity != null) {
								suggestionSearchRs = mSuggestionSearch.requestSuggestion(new SuggestionSearchOption().keyword(keyword).city(thisCity));
							}
							// currentET changes only when the request was accepted, so the
							// suggestion listener fills the field that asked last.
							if (suggestionSearchRs) {
								if(msg.arg1 == ET_ADDR_FROM)
									currentET = etAddrFrom;
								else if(msg.arg1 == ET_ADDR_TO)
									currentET = etAddrTo;
							}
						}
					}
					break;
				case WHAT_LOCATE:
					startLocating();
					break;
				default:
					break;
			}
		}
	};

	OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {
		/**
		 * 地理编码查询
		 */
		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			log("GEOCODER...onGetGeoCodeResult(" + result + ")");
			// Any error or null result only shows a toast; wait2Navigate stays set, so a later
			// successful result can still start navigation.
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				Utils.toast(activity, "无效地址，请尝试输入具体一点！", Toast.LENGTH_LONG);
			} else {
				if(wait2Navigate) {
					// The flag is cleared before navigate so that a second result cannot open
					// navigation twice.
					wait2Navigate = false;
					locationEnd = new BDLocation();
					locationEnd.setLatitude(result.getLocation().latitude);
					locationEnd.setLongitude(result.getLocation().longitude);
					navigate();
				}
			}
		}

		/**
		 * 反地理编码查询
		 */
		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			log("GEOCODER...onGetReverseGeoCodeResult(" + result + ")");
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			} else {
				ReverseGeoCodeResult.AddressComponent addrDetail = result.getAddressDetail();
				// thisCity is updated even when no field waits for the address, so later
				// suggestion and geocode requests use the located city.
				thisCity = addrDetail.city;
				String province = addrDetail.province;

				if(geocodeET != null){
					//去除省市，展示更精简的地址
					String addr = result.getAddress();
					if(addr.startsWith(province)) {
						addr = addr.substring(province.length());
					}
					if(addr.startsWith(thisCity)) {
						addr = addr.substring(thisCity.length());
					}

					geocodeET.setText(addr);
					// Puts the cursor at the end of the inserted address.
					geocodeET.setSelection(addr.length());
					// Clearing geocodeET makes sure a later reverse-geocode result does not
					// overwrite the field again.
					geocodeET = null;
				}
			}
		}
	};

	OnGetSuggestionResultListener suggestionListener = new OnGetSuggestionResultListener() {
		@Override
		public void onGetSuggestionResult(SuggestionResult res) {
			log("SUGGESTION_RESULT...onGetSuggestionResult(" + res + ")");
			// Results are dropped when no request has been accepted yet, because currentET is
			// still null.
			if(res != null && res.getAllSuggestions()!=null && currentET != null) {
				ArrayList<Addr> addrList = new ArrayList<>();
				for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
					log("-->" + info.city + ", " + info.district + ", " + info.key);
					// Each suggestion becomes an Addr of city, district and key, kept in the order
					// the SDK returns, and the whole list replaces the field's suggestions.
					addrList.add(new Addr(info.city, info.district, info.key));
				}
				currentET.setSuggestions(addrList);
			}
		}
	};

	/**
	 * Needs locationStart from the location receiver and locationEnd from the geocode listener;
	 * the point names are the texts in the two fields.
	 */
	protected void navigate() {
		NaviParaOption para = new NaviParaOption()
				.startPoint(new LatLng(locationStart.getLatitude(), locationStart.getLongitude()))
				.endPoint(new LatLng(locationEnd.getLatitude(), locationEnd.getLongitude()))
				.startName(etAddrFrom.getText().toString()).endName(etAddrTo.getText().toString());
		try {
			BaiduMapNavigation.openBaiduMapNavi(para, activity);
		} catch (BaiduMapAppNotSupportNaviException e) {
			e.printStackTrace();
			Utils.toast(activity, "您尚未安装百度地图app或app版本过低", Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		// Releases the map view and both search objects; no search or map call may follow this.
		mMapView.onDestroy();
		mSuggestionSearch.destroy();
		mGeoCoder.destroy();

	}

	@Override
	public void onResume() {
		super.onResume();
		log("onResume");
		// Map lifecycle and location layer follow the fragment, and the receiver registered here
		// is unregistered in onPause.
		mMapView.onResume();
		mBaiduMap.setMyLocationEnabled(true);
		activity.registerReceiver(locationReceiver, new IntentFilter("action_location_received"));
	}


	private BDLocation locationStart;
	private BDLocation locationEnd;
	BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The location is read from the service, not from the intent, so the broadcast works
			// only as a signal.
			BDLocation location = activity.mService.getCurrentlocation();
			if(location != null && mMapView != null && locating) {
				log("locationReceiver onReceive()");
				locating = false;
				// Only GPS and network fixes are used; any other type still clears locating, so
				// the map stays put until the next startLocating.
				if(location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation){
					locationStart = location;
					mapAnimateTo(location.getLatitude(), location.getLongitude(), BAIDU_MAP_DEFAULT_ZOOM_LEVEL, MAP_ANIMATION_DEFAULT_DURATION);
					boolean reverseGeocodeRs = mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(location.getLatitude(), location.getLongitude())));
					// The next reverse-geocode result fills the start field, whatever the driver
					// types into the destination meanwhile.
					if(reverseGeocodeRs) geocodeET = etAddrFrom;
					// Radius of the fix becomes the accuracy circle, with a fixed direction of
					// 100.
					MyLocationData locData = new MyLocationData.Builder()
							.accuracy(location.getRadius())
									// 此处设置开发者获取到的方向信息，顺时针0-360
							.direction(100).latitude(location.getLatitude())
							.longitude(location.getLongitude()).build();
					mBaiduMap.setMyLocationData(locData);
					BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory
							.fromResource(R.drawable.car_position);
					// Keeps the current location mode and swaps in the car icon as the position
					// marker.
					MyLocationConfiguration config = new MyLocationConfiguration(mBaiduMap.getLocationConfigeration().locationMode, false, mCurrentMarker);
					mBaiduMap.setMyLocationConfigeration(config);
				}
			}
		}
	};

	private void startLocating() {
		// Without a bound service nothing is requested and locating stays false, so broadcasts are
		// ignored.
		if(activity.mBound) {
			locating = true;
			activity.mService.startLocating(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		log("onPause");
		mMapView.onPause();
		mBaiduMap.setMyLocationEnabled(false);
		activity.unregisterReceiver(locationReceiver);
	}

	/**
	 * 隐藏缩放控件
	 */
	private void hideZoomBar() {
		// Scans the map view's direct children for the first ZoomControls and hides it.
		int childCount = mMapView.getChildCount();
		View zoom = null;
		for (int i = 0; i < childCount; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				zoom = child;
				break;
			}
		}
		zoom.setVisibility(View.GONE);
	}

	/**
	 * 隐藏比例尺控件
	 */
	private void hideScale() {
		// Uses the same scan as hideZoomBar, matching ZoomControls children.
		int count = mMapView.getChildCount();
		View scale = null;
		for (int i = 0; i < count; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				scale = child;
				break;
			}
		}
		scale.setVisibility(View.GONE);
	}

	/**
	 * 隐藏指南针
	 */
	private void hideCompass() {
		// Reads the map again from the view before turning its compass off.
		mBaiduMap = mMapView.getMap();
		UiSettings uiSettings = mBaiduMap.getUiSettings();
		uiSettings.setCompassEnabled(false);
	}

	private void log(String msg) {
		// Every message goes to the error log under the tag "Map".
		Log.e("Map", msg);
	}
}
