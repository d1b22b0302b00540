/*
 * Lets a driver compose a shared-ride offer (departure time, start and end address, seat count,
 * per-seat price, chartered price and car type) and posts it to the server. On creation the start
 * address is prefilled from the activity's service location, named by reverse geocoding with the
 * nearest POI. Time and address pickers are separate activities launched with request codes, and
 * their results come back through onActivityResult into shared fields. The submit handler
 * validates the form, copies those fields into onlineOrder, and starts TaskNewOrderPinChe. That
 * task posts the order off the UI thread and, on an "OK" result, replaces this fragment with
 * HistoryPinche.
 */
package com.evdevik.android.taxi.driver.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.evdevik.android.entity.AddressInfo;
import com.evdevik.android.entity.Driver;
import com.evdevik.android.entity.OrderPinche;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.HistoryPinche;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.CommMethod;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewOrderPinche extends Fragment implements OnTouchListener {

	/**
	 * Assigned in onCreate, which the fragment lifecycle runs before onCreateView; onCreateView
	 * depends on it for mService and as the Intent context.
	 */
	private ActivityMain activity;
	/**
	 * Request codes that let onActivityResult tell which picker returned; each click handler uses
	 * its own code.
	 */
	private final int SELECT_USE_TIME = 1;
	private final int SELECT_START_ADDRESS = 2;
	private final int SELECT_END_ADDRESS = 3;
	private TextView useTimeText;

	private TextView startText;
	private TextView endText;
	private TextView shushi;
	private TextView shangwu;
	private TextView haohua;
	private RelativeLayout shushiLayout;
	private RelativeLayout shangwuLayout;
	private RelativeLayout haohuaLayout;
	private ImageView shushiSelect;
	private ImageView shangwuSelect;
	private ImageView haohuaSelect;
	private ProgressDialog mProgressDialog;
	private TaskNewOrderPinChe taskNewOrderPinChe;
	private ViewEditText peopleCountEdit;
	private ViewEditText priceEdit;
	private ViewEditText charteredPriceEdit;
	/**
	 * Created in onCreateView holding only the GPS coordinates; the reverse-geocode callback later
	 * fills its name, and the start picker can replace the whole object.
	 */
	private AddressInfo startAddressInfo;
	/**
	 * Stays null until the end picker is opened. Submit can only pass its non-empty endText check
	 * after onActivityResult has assigned this, so it is non-null by then.
	 */
	private AddressInfo endAddressInfo;
	/**
	 * Built on the UI thread in the submit handler just before the task starts; doInBackground
	 * only reads it.
	 */
	private OrderPinche onlineOrder;
	/**
	 * 1, 2 or 3, set by the three car-type layouts and sent as carTypeId.
	 */
	private int carTypeId = 1;
	private GeoCoder mGeoCoder;

	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("----------------------------------------->onCreate("
				+ savedInstanceState + ")");
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("----------------------------------------->onCreateView()");

		View layout = inflater.inflate(R.layout.order_pinche, container, false);
		// May be null when the service has no fix; then the start address keeps no coordinates and
		// no reverse-geocode request is made.
		BDLocation location = activity.mService.getCurrentlocation();
		startAddressInfo = new AddressInfo();
		if (location != null) {
			startAddressInfo.setLati("" + location.getLatitude());
			startAddressInfo.setLongi("" + location.getLongitude());
			log("location===" + location);
		}

		startText = (TextView) layout.findViewById(R.id.startText);
		endText = (TextView) layout.findViewById(R.id.endText);
		useTimeText = (TextView) layout.findViewById(R.id.useTimeText);
		shushi = (TextView) layout.findViewById(R.id.shushi);
		shangwu = (TextView) layout.findViewById(R.id.shangwu);
		haohua = (TextView) layout.findViewById(R.id.haohua);
		shushiLayout = (RelativeLayout) layout.findViewById(R.id.shushiLayout);
		shangwuLayout = (RelativeLayout) layout.findViewById(R.id.shangwuLayout);
		haohuaLayout = (RelativeLayout) layout.findViewById(R.id.haohuaLayout);
		shushiSelect = (ImageView) layout.findViewById(R.id.shushiSelect);
		shangwuSelect = (ImageView) layout.findViewById(R.id.shangwuSelect);
		haohuaSelect = (ImageView) layout.findViewById(R.id.haohuaSelect);
		peopleCountEdit = (ViewEditText) layout
				.findViewById(R.id.et_people_count);
		priceEdit = (ViewEditText) layout.findViewById(R.id.et_price);
		charteredPriceEdit = (ViewEditText) layout
				.findViewById(R.id.et_chartered_price);

		// Both watchers recompute the chartered price on every keystroke, so a manual edit of that
		// field is overwritten whenever seats or price change.
		peopleCountEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
				setChareteredPrice();
			}

			@Override
			public void beforeTextChanged(CharSequence cs, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		priceEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {
				setChareteredPrice();
			}

			@Override
			public void beforeTextChanged(CharSequence cs, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mGeoCoder = GeoCoder.newInstance();
		// Only reverse geocoding is requested here, so the forward-geocode callback is left empty.
		OnGetGeoCoderResultListener getoCoderlistener = new OnGetGeoCoderResultListener() {
			public void onGetGeoCodeResult(GeoCodeResult result) {
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				log("onGetReverseGeoCodeResult");
				// On a null or failed result nothing changes, and the start text stays empty until
				// the user picks an address.
				if (result != null
						&& result.error == SearchResult.ERRORNO.NO_ERROR) {

					// pick the POI closest to the reverse-geocoded point
					List<PoiInfo> poiInfoList = result.getPoiList();
					PoiInfo nearestInfo = null;
					// Only a placeholder: the first POI is always taken through the null check,
					// and later ones replace it only when strictly closer. For distances 80, 40,
					// 40, the second POI wins and the tie keeps it.
					double nearestDistanct = 0;
					if (poiInfoList != null && poiInfoList.size() > 0) {
						for (PoiInfo info : poiInfoList) {
							// Distance between the reverse-geocoded point and each POI, passed as
							// longitude before latitude for both points.
							double distanct = CommMethod.getShortDistance(
									result.getLocation().longitude,
									result.getLocation().latitude,
									info.location.longitude,
									info.location.latitude);
							System.out.println(info.name + " distanct:"
									+ distanct);
							if (nearestInfo == null) {
								nearestInfo = info;
								nearestDistanct = distanct;
							} else {
								if (distanct < nearestDistanct) {
									nearestInfo = info;
									nearestDistanct = distanct;
								}
							}
						}
					}

					if (nearestInfo != null) {
						startText.setText(nearestInfo.name);
						// Only the name is taken from the POI; the coordinates sent with the order
						// remain the device's own fix.
						startAddressInfo.setName(nearestInfo.name);
					} else {
						// With no POIs, the full address is used with the province and city names
						// removed. For example, province P plus city C plus "Road 5" becomes "Road
						// 5".
						String addrStr = result.getAddress();
						addrStr = addrStr.replace(result.getAddressDetail().province, "");
						addrStr = addrStr.replace(result.getAddressDetail().city, "");
						startText.setText(addrStr);
						startAddressInfo.setName(addrStr);
					}

				}

			}

		};
		mGeoCoder.setOnGetGeoCodeResultListener(getoCoderlistener);
		if(location != null){
			LatLng ll = new LatLng(location.getLatitude(),location.getLongitude());
			ReverseGeoCodeOption 	reverseGeoCodeOptionnew = new ReverseGeoCodeOption();
			reverseGeoCodeOptionnew.location(ll);
			// Asynchronous: the listener above runs later, so the start text can be blank briefly
			// after the view appears.
			mGeoCoder.reverseGeoCode(reverseGeoCodeOptionnew);
		}
		
		layout.findViewById(R.id.useTimeLayout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						System.out.println("----select use time----");
						Intent i = new Intent(activity,
								SelectTimeDialogActivity.class);
						startActivityForResult(i, SELECT_USE_TIME);
					}
				});
		layout.findViewById(R.id.startPlaceLayout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(activity,
								SuggestAddressActivity.class);
						// The current start info is handed to the picker; its chosen result
						// returns under the same "addressInfo" key.
						i.putExtra("addressInfo", startAddressInfo);
						startActivityForResult(i, SELECT_START_ADDRESS);
					}
				});
		layout.findViewById(R.id.endPlaceLayout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(activity,
								SuggestAddressActivity.class);
						// Created lazily so the picker always receives a non-null object.
						if(endAddressInfo == null){
							endAddressInfo = new AddressInfo();
						}
						i.putExtra("addressInfo", endAddressInfo);
						startActivityForResult(i, SELECT_END_ADDRESS);
					}
				});

		// Each of the three car-type handlers sets its id, shows only its own check mark and gives
		// only its own label the highlight colour.
		shushiLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				carTypeId = 1;
				shushiSelect.setVisibility(View.VISIBLE);
				shangwuSelect.setVisibility(View.INVISIBLE);
				haohuaSelect.setVisibility(View.INVISIBLE);
				shushi.setBackgroundColor(getResources().getColor(
						R.color.normal));
				shangwu.setBackgroundColor(getResources().getColor(
						R.color.layout_bg_color));
				haohua.setBackgroundColor(getResources().getColor(
						R.color.layout_bg_color));

			}
		});

		shangwuLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				carTypeId = 2;
				shushiSelect.setVisibility(View.INVISIBLE);
				shangwuSelect.setVisibility(View.VISIBLE);
				haohuaSelect.setVisibility(View.INVISIBLE);
				shushi.setBackgroundColor(getResources().getColor(
						R.color.layout_bg_color));
				shangwu.setBackgroundColor(getResources().getColor(
						R.color.normal));
				haohua.setBackgroundColor(getResources().getColor(
						R.color.layout_bg_color));
			}
		});
		haohuaLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				carTypeId = 3;
				shushiSelect.setVisibility(View.INVISIBLE);
				shangwuSelect.setVisibility(View.INVISIBLE);
				haohuaSelect.setVisibility(View.VISIBLE);
				shushi.setBackgroundColor(getResources().getColor(
						R.color.layout_bg_color));
				shangwu.setBackgroundColor(getResources().getColor(
						R.color.layout_bg_color));
				haohua.setBackgroundColor(getResources().getColor(R.color.normal));
			}
		});

		// Checks run in a fixed order and stop at the first failure with a short toast, so only
		// one problem is reported per tap.
		layout.findViewById(R.id.submitLayout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {

						if (TextUtils.isEmpty(useTimeText.getText())) {
							Utils.toast(activity, "请选择出发时间！",
									Toast.LENGTH_SHORT);
							return;
						}
						if (TextUtils.isEmpty(startText.getText())) {
							Utils.toast(activity, "请输入出发地！",
									Toast.LENGTH_SHORT);
							return;
						}
						if (TextUtils.isEmpty(endText.getText())) {
							Utils.toast(activity, "请输入目的地！",
									Toast.LENGTH_SHORT);
							return;
						}

						if (TextUtils.isEmpty(peopleCountEdit.getText())) {
							Utils.toast(activity, "请输入可坐人数！",
									Toast.LENGTH_SHORT);
							return;
						}
						// Seat count must pass CommMethod.checkNum as well as being non-empty
						// before Integer.parseInt below.
						if (!CommMethod.checkNum(peopleCountEdit.getText()
								.toString())) {
							Utils.toast(activity, "人数输入有误！",
									Toast.LENGTH_SHORT);
							return;
						}
						if (TextUtils.isEmpty(priceEdit.getText())) {
							Utils.toast(activity, "请输入金额！", Toast.LENGTH_SHORT);
							return;
						}
						if (!CommMethod
								.isMoney(priceEdit.getText().toString())) {
							Utils.toast(activity, "金额输入有误！",
									Toast.LENGTH_SHORT);
							return;
						}

						if (TextUtils.isEmpty(charteredPriceEdit.getText())) {
							Utils.toast(activity, "请输入包车金额！",
									Toast.LENGTH_SHORT);
							return;
						}

						onlineOrder = new OrderPinche();
						// useTimeText and reserveTimeStr are only set together in
						// onActivityResult, so passing the time check means this is set.
						onlineOrder.setStartTime(reserveTimeStr);
						onlineOrder.setStartAddr(startAddressInfo.getName());
						onlineOrder.setStartLati(startAddressInfo.getLati());
						onlineOrder.setStartLongti(startAddressInfo.getLongi());
						onlineOrder.setEndAddr(endAddressInfo.getName());
						onlineOrder.setEndLati(endAddressInfo.getLati());
						onlineOrder.setEndLongti(endAddressInfo.getLongi());
						int peopleCount = Integer.parseInt(peopleCountEdit
								.getText().toString());
						onlineOrder.setPeopleCount(peopleCount);
						double price = Double.parseDouble(priceEdit.getText()
								.toString());
						onlineOrder.setPrice(price);
						double charteredPriceDouble = Double
								.parseDouble(charteredPriceEdit.getText()
										.toString());
						onlineOrder.setCharteredPrice(charteredPriceDouble);

						// A fresh task is made for each submit because an AsyncTask instance can
						// execute only once.
						taskNewOrderPinChe = new TaskNewOrderPinChe();
						taskNewOrderPinChe.execute();

					}
				});

		// The layout consumes its own touches through onTouch below.
		layout.setOnTouchListener(this);
		return layout;
	}

	/**
	 * Fills the chartered price as people count times per-seat price, for example 3 seats at 12.5
	 * gives 37.5. It runs on every edit of either field and does nothing until the count is
	 * non-empty and the price is money as the submit check accepts it.
	 */
	public void setChareteredPrice() {
		if (!TextUtils.isEmpty(peopleCountEdit.getText())
				&& CommMethod.isMoney(priceEdit.getText().toString())) {
			int peopleCount = Integer.parseInt(peopleCountEdit.getText()
					.toString());
			double price = Double.parseDouble(priceEdit.getText().toString());
			// String concatenation of a double: 3 seats at 12.5 gives "37.5", and 2 at 10 gives
			// "20.0".
			charteredPriceEdit.setText("" + peopleCount * price);
		}

	}

	/**
	 * Departure time normalised to "yyyy-MM-dd HH:mm"; it is sent as startTime, while useTimeText
	 * shows a display form.
	 */
	private String reserveTimeStr;

	/**
	 * Posts onlineOrder with the current driver's id as form fields and hands the JSON reply to
	 * onPostExecute.
	 */
	private class TaskNewOrderPinChe extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Routes through onProgressUpdate so the progress dialog is created on the UI thread.
			publishProgress(1);
			Driver curDriver = activity.getCurDriver();
			String url = "https://server.example/taxi_driver/newOrderPinChe.faces";
			System.out.println("url:" + url);
			List<NameValuePair> paramsArray = new ArrayList<NameValuePair>();
			paramsArray.add(new BasicNameValuePair("driverId", ""
					+ curDriver.getId()));
			paramsArray.add(new BasicNameValuePair("startLati", onlineOrder
					.getStartLati()));
			paramsArray.add(new BasicNameValuePair("startLongti", onlineOrder
					.getStartLongti()));
			paramsArray.add(new BasicNameValuePair("startAddr", onlineOrder
					.getStartAddr()));
			paramsArray.add(new BasicNameValuePair("endLati", onlineOrder
					.getEndLati()));
			paramsArray.add(new BasicNameValuePair("endLongti", onlineOrder
					.getEndLongti()));
			paramsArray.add(new BasicNameValuePair("endAddr", onlineOrder
					.getEndAddr()));
			paramsArray.add(new BasicNameValuePair("peopleCount", ""
					+ onlineOrder.getPeopleCount()));
			paramsArray.add(new BasicNameValuePair("price", ""
					+ onlineOrder.getPrice()));
			paramsArray.add(new BasicNameValuePair("startTime", onlineOrder
					.getStartTime()));
			paramsArray.add(new BasicNameValuePair("charteredPrice", ""
					+ onlineOrder.getCharteredPrice()));
			// The car type sent is the one picked on this screen (舒适, 1, until another is picked).
			String carTypeIdStr = "" + carTypeId;
			paramsArray.add(new BasicNameValuePair("carTypeId", carTypeIdStr));

			// The reply's "Result" string drives every outcome in onPostExecute.
			JSONObject result = Utils.doHttpPost(activity, url, paramsArray);
			return result;
		}

		/**
		 * The dialog can be cancelled; cancel(true) makes AsyncTask skip onPostExecute, so no
		 * result toast or fragment switch follows.
		 */
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在发布，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskNewOrderPinChe != null) {
								taskNewOrderPinChe.cancel(true);
							}
						}
					});
		}

		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			// Stays null when the key is absent, which the check below treats as a server error.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {// 服务器错误
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				Utils.toast(activity, "发布成功。", Toast.LENGTH_SHORT);
				// On success this form is removed and the history list is shown in its place.
				activity.removeFragment(NewOrderPinche.this);
				activity.addFragment(new HistoryPinche());
			} else {
				// Any other value is shown to the user verbatim as a long toast.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		log("OrderPinChe onResume ");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SELECT_USE_TIME: {
			if (resultCode == Activity.RESULT_OK) {
				// Parsed and re-formatted with the same pattern, so the stored value is always in
				// that normalised form.
				String reservetime = data.getStringExtra("reservetime");
				System.out.println("reservetime==" + reservetime);
				// A cancelled or empty pick leaves both the stored time and the displayed time
				// unchanged.
				if (!CommMethod.isEmpty(reservetime)) {
					Date reserveDate = CommMethod.convertStrToDate(reservetime,
							"yyyy-MM-dd HH:mm");
					reservetime = CommMethod
							.formatDate(reserveDate, "yyyy-MM-dd HH:mm");
					reserveTimeStr = reservetime;
					String dateStr = CommMethod.getDateStr(reserveDate);
					useTimeText.setText(dateStr);
				}
			}
			break;
		}
		case SELECT_START_ADDRESS: {
			if (resultCode == Activity.RESULT_OK) {
				// Replaces the whole start object, including the coordinates taken from the GPS
				// fix.
				startAddressInfo = (AddressInfo) data.getExtras()
						.getSerializable("addressInfo");
				System.out.println("startAddressInfo.getName():"
						+ startAddressInfo.getName());
				startText.setText(startAddressInfo.getName());
			}
			break;
		}
		case SELECT_END_ADDRESS: {
			if (resultCode == Activity.RESULT_OK) {
				endAddressInfo = (AddressInfo) data.getExtras().getSerializable(
						"addressInfo");
				endText.setText(endAddressInfo.getName());
			}
			break;
		}
		}
	}

	// consume touches so they don't fall through to views underneath
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true marks every touch on the layout as handled, so it does not pass to views
		// behind this fragment.
		return true;
	}

}
