/*
 * Lets the user type an address, shows suggestions limited to one city, and returns the geocoded
 * point. The city comes from reverse-geocoding the incoming address's coordinates, or else the
 * saved last location. Until the city arrives, suggest does nothing; once it arrives, suggest is
 * rerun on the current text. Each text change requests suggestions. Enter geocodes the chosen
 * suggestion, and only a successful geocode sets the result and finishes.
 */
package com.evdevik.android.taxi.driver.order;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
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
import com.evdevik.android.entity.AddressInfo;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Addr;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditTextSuggestion;

import java.util.ArrayList;

/**
 * 选择地址：takes an AddressInfo as "addressInfo" (NewOrderPinche's start or end), offers Baidu's
 * suggestions in the city of that address, or of the car's last location, and hands back the
 * picked place with its point as "addressInfo".
 */
public class SuggestAddressActivity extends Activity {

	private AddressInfo addressInfo;
	private ViewEditTextSuggestion etAddr;
	/**
	 * Stays null until the reverse geocode succeeds; suggest ignores every keyword while it is
	 * null.
	 */
	private String city;
	private final SuggestionSearch mSuggestionSearch = SuggestionSearch.newInstance();
	private final GeoCoder mGeoCoder = GeoCoder.newInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggest_address);
		addressInfo = (AddressInfo) getIntent().getSerializableExtra("addressInfo");
		if (addressInfo == null) {
			addressInfo = new AddressInfo();
		}
		etAddr = (ViewEditTextSuggestion) findViewById(R.id.et_addr);
		mSuggestionSearch.setOnGetSuggestionResultListener(new OnGetSuggestionResultListener() {
			public void onGetSuggestionResult(SuggestionResult res) {
				ArrayList<Addr> list = new ArrayList<Addr>();
				// A null result or no suggestions still reaches setSuggestions, with an empty
				// list, so old suggestions are replaced.
				if (res != null && res.getAllSuggestions() != null) {
					for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
						list.add(new Addr(info.city, info.district, info.key));
					}
				}
				etAddr.setSuggestions(list);
			}
		});
		mGeoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
					city = result.getAddressDetail().city;
					// Text typed before the city was known produced no request, so the current
					// text is suggested again here.
					suggest(etAddr.getText().toString());
				}
			}

			public void onGetGeoCodeResult(GeoCodeResult result) {
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
					Utils.toast(SuggestAddressActivity.this, "无法定位该地址！", Toast.LENGTH_SHORT);
					return;
				}
				// Coordinates are stored as strings, e.g. 22.61 becomes "22.61". The name was
				// already set from the tag when enter was pressed.
				addressInfo.setLati("" + result.getLocation().latitude);
				addressInfo.setLongi("" + result.getLocation().longitude);
				setResult(RESULT_OK, new Intent().putExtra("addressInfo", addressInfo));
				finish();
			}
		});
		etAddr.addOnTextChangedListener(new ViewEditTextSuggestion.OnTextChangedListener() {
			@Override
			public void onTextChanged(Editable s) {
				suggest(s.toString());
			}
		});
		if (addressInfo.getName() != null) {
			etAddr.setText(addressInfo.getName());
		}

		// the city is the one of the address given, else of the last location the service saved
		SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
		// Each coordinate falls back on its own. The prefs keys, including the spelling
		// "longtitude", must match the keys the writer uses, as the test does. If either value
		// ends up empty, no reverse geocode is sent, city stays null and no suggestion ever
		// appears. A non-numeric value makes parseDouble throw.
		String lati = addressInfo.getLati() != null ? addressInfo.getLati() : prefs.getString("location_last_latitude", "");
		String longi = addressInfo.getLongi() != null ? addressInfo.getLongi() : prefs.getString("location_last_longtitude", "");
		if (!TextUtils.isEmpty(lati) && !TextUtils.isEmpty(longi)) {
			mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(
					new LatLng(Double.parseDouble(lati), Double.parseDouble(longi))));
		}

		findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!etAddr.isTextValid()) {
					Utils.toast(SuggestAddressActivity.this, "请输入有效的地址！", Toast.LENGTH_SHORT);
					return;
				}
				// the tag is "city,district,key": the point is looked up by the key in its city
				String[] parts = ((String) etAddr.getTag()).split(",", 3);
				addressInfo.setName(parts[2]);
				mGeoCoder.geocode(new GeoCodeOption().city(parts[0]).address(parts[2]));
			}
		});
	}

	private void suggest(String keyword) {
		// Loading is shown only when requestSuggestion returns true, that is, only for a request
		// that was actually sent.
		if (city != null && !TextUtils.isEmpty(keyword)
				&& mSuggestionSearch.requestSuggestion(new SuggestionSearchOption().keyword(keyword).city(city))) {
			etAddr.setLoading();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the two search objects created with the activity.
		mSuggestionSearch.destroy();
		mGeoCoder.destroy();
		super.onDestroy();
	}
}
