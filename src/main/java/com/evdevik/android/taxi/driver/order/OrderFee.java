/*
 * Shows the fare for an order and submits its payment. For orders of type "c", the cash button
 * shows and the web view is hidden, and submit opens a dialog for the meter amount. For other
 * types, a WebView shows the server's price page and submit posts the payment at once. Every
 * payment path builds its parameters with getPostMap from the shared fields payType and
 * meterPayPriceStr, then subscribes mPayOder to RetrofitService.getPayOrder. That observer shows
 * the toasts, clears the menus and sends the broadcasts. setDriverOrder must be called before the
 * view is created.
 */
package com.evdevik.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.blankj.utilcode.util.NetworkUtils;
import com.evdevik.android.entity.DriverOrder;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.DriverApp;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.service.RetrofitService;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单费用界面 WebView
 *
 */
public class OrderFee extends Fragment implements View.OnTouchListener {
	private final int MAP_ANIMATION_DEFAULT_DURATION = 300;
	private final int MAP_ANIMATION_NONE = 0;
	private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;
	/**
	 * Set through setDriverOrder. onCreateView and setWebView read it, so it has to be in place
	 * before the view is created.
	 */
	private DriverOrder driverOrder;
	/**
	 * Kept so that cancelling the progress dialog can cancel the running task.
	 */
	private TaskComputePrice taskComputePrice;
	private ActivityMain activity;
	private Button submitPayBtn, cashBtn, meterPayBtn;
	/**
	 * Shared by the page load, the payment request and the price task, so each of them dismisses
	 * and clears whatever dialog is current.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Sent as the "distance" parameter by TaskComputePrice.
	 */
	private double distance;
	private WebView web;

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setDriverOrder(DriverOrder driverOrder) {
		this.driverOrder = driverOrder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		View layout = inflater.inflate(R.layout.order_fee, container, false);
		submitPayBtn = (Button) layout.findViewById(R.id.submitPayBtn);
		cashBtn = (Button) layout.findViewById(R.id.cashBtn);
		meterPayBtn = (Button) layout.findViewById(R.id.meterPayBtn);
		web = (WebView) layout.findViewById(R.id.priceWebView);
		System.out.println("driverOrder.getOrderType()===:" + driverOrder.getOrderType());
		// Type "c" shows the cash button and hides the web view. Every other type shows only the
		// web view and hides both payment buttons.
		if (driverOrder != null && driverOrder.getOrderType().equals("c")) {
			cashBtn.setVisibility(View.VISIBLE);
			web.setVisibility(View.GONE);
		} else {
			web.setVisibility(View.VISIBLE);
			cashBtn.setVisibility(View.GONE);
			meterPayBtn.setVisibility(View.GONE);
		}

		// Runs for every order type, so the price page loads, with its progress dialog, even when
		// the web view is hidden.
		setWebView();

		submitPayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				if (driverOrder != null && driverOrder.getOrderType().equals("c")) {//显示打表金额输入界面
					showDialogMeterPay();
				} else {
					// Cleared so that getPostMap leaves payType out of this request.
					payType = null;
					// When the ping check fails, a toast shows instead and no request is made.
					if (NetworkUtils.isAvailableByPing()) {
						RetrofitService.getPayOrder(getPostMap()).subscribe(mPayOder);
					} else {
						Toast.makeText(getActivity(), getString(R.string.net_work), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		cashBtn.setOnClickListener(new View.OnClickListener() {//进行现金支付
			@Override
			public void onClick(View v) {
				showDialogCash();
			}
		});

		meterPayBtn.setOnClickListener(new View.OnClickListener() {//进行打表金额支付
			@Override
			public void onClick(View v) {
				showDialogMeterPay();
			}
		});

		layout.setOnTouchListener(this);

		return layout;
	}

	/**
	 * One observer shared by the submit, cash and meter paths.
	 */
	Observer<ResponseBody> mPayOder = new Observer<ResponseBody>() {
		@Override
		public void onSubscribe(Disposable d) {
			// A progress dialog is shown as the request starts. onComplete or onError closes it.
			mProgressDialog = ProgressDialog.show(activity, null, "正在提交，请稍候…", false, true);
		}

		@Override
		public void onNext(ResponseBody responseBody) {
			try {
				String strBody = responseBody.string();
				JSONObject payOderOrderBody = new JSONObject(strBody);
				String resultCode = payOderOrderBody.getString("Result");
				// An empty or "server_error" result gives the server-error toast and
				// "network_error" gives the network toast. "OK" runs the success steps, and any
				// other text is shown as it is. If the body is not JSON or has no "Result",
				// control ends in the catch block and no toast appears.
				if (!TextUtils.isEmpty(resultCode) && !TextUtils.equals(resultCode, "server_error")) {
					if (TextUtils.equals(resultCode, "network_error")) {
						Utils.toastNetworkError(activity);
					} else if (TextUtils.equals(resultCode, "OK")) {
						Utils.toast(activity, "提交成功！", Toast.LENGTH_LONG);
						// On success the menu fragments are cleared, the order-message broadcast
						// goes out, the title is refreshed, and then the data-changed broadcast
						// goes out.
						activity.clearMenuFragments();
						myApp.sendBroadcast(new Intent("socket_broadcast_order_msg_change"));
						activity.setTitle();
						myApp.sendBroadcast(new Intent("action_order_data_changed"));
					} else {
						Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
					}
				} else {
					Utils.toastServerError(activity);
				}
			} catch (Exception e) {

			}
		}

		@Override
		public void onError(Throwable e) {
			Log.d("XXW", "payOder=====" + e.toString());
			// onComplete is not called after an error, so close the progress dialog here
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

		@Override
		public void onComplete() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	};
	private DriverApp myApp;

	private String meterPayPriceStr;

	/**
	 * orderId is always included. payType is added only when set, and price only after a meter
	 * amount was entered. For example, a cash confirm gives {orderId, payType "C"}, and a meter
	 * entry of "58" adds price "58".
	 */
	public HashMap<String, Object> getPostMap() {
		HashMap<String, Object> mHashMap = new HashMap<>();
		mHashMap.put("orderId", driverOrder.getId());
		if (payType != null) {
			mHashMap.put("payType", payType);
		}
		if (meterPayPriceStr != null) {
			mHashMap.put("price", meterPayPriceStr);
		}
		return mHashMap;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Posts the distance and, when the location service has a fix, its city to the compute-price
	 * endpoint through Utils.doHttpPost. countPriceFromUrl starts it.
	 */
	private class TaskComputePrice extends AsyncTask<Void, Integer, JSONObject> {
		private TaskComputePrice() {
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Makes onProgressUpdate show the progress dialog on the UI thread before the blocking
			// post.
			publishProgress(1);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("distance", "" + distance));
			if (activity.mService != null) {
				BDLocation bdLocation = activity.mService.getCurrentlocation();
				if (bdLocation != null) {
					pairs.add(new BasicNameValuePair("city", bdLocation.getCity()));
				}
			}
			String urlStr = "https://server.example/taxi_driver/compute_price.faces";
			log("urlStr==" + urlStr);
			JSONObject obj = Utils.doHttpPost(activity, urlStr, pairs);
			return obj;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Cancelling this dialog cancels the task and may interrupt it.
			mProgressDialog = ProgressDialog.show(activity, null, "正在提交，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (taskComputePrice != null) {
						taskComputePrice.cancel(true);
					}
				}
			});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// Stays null when the response has no "Result", which leads to the server-error toast
			// below.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
				log("resultCode==" + resultCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!TextUtils.isEmpty(resultCode) && !TextUtils.equals(resultCode, "server_error")) {
				if (TextUtils.equals(resultCode, "network_error")) {
					Utils.toastNetworkError(activity);
				} else if (!TextUtils.equals(resultCode, "OK")) {
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				}
			} else {
				Utils.toastServerError(activity);
			}
		}

	}

	private void setWebView() {
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}
		});

		web.getSettings().setJavaScriptEnabled(true); //网页js//
		// The price page is chosen by the order id.
		String urlPath = "https://server.example/app/showOrderPrice.faces?orderId=" + driverOrder.getId();
		loadUrl(urlPath);
	}

	/**
	 * Does nothing until onCreateView has set web. Otherwise it starts the load and then shows a
	 * cancelable progress dialog, which onPageFinished closes.
	 */
	public void loadUrl(String url) {
		if (web != null) {
			web.loadUrl(url);
			mProgressDialog = ProgressDialog.show(activity, null, "正在加载，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Steps back through the web view's history first, and removes the fragment only when there is
	 * no page to go back to.
	 */
	public void onBackKey() {
		if (web.canGoBack()) {
			web.goBack();
		} else {
			activity.removeFragment(this);
		}
	}

	private AlertDialog dialog;
	/**
	 * "C" after a cash confirm, null after a plain submit, and sent only when not null.
	 */
	private String payType;

	@SuppressLint("NewApi")
	private void showDialogCash() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();

		}
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_layout, null);

		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}

		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("你确定已收取乘客现金？");

		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		Button btnCancel = (Button) layout.findViewById(R.id.btn_cancel);

		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The dialog closes before the request starts. The cash type is then recorded so
				// that getPostMap includes it.
				dialog.dismiss();
				payType = "C";
				if (NetworkUtils.isAvailableByPing()) {
					RetrofitService.getPayOrder(getPostMap()).subscribe(mPayOder);
				} else {
					Toast.makeText(getActivity(), getString(R.string.net_work), Toast.LENGTH_SHORT).show();
				}
			}
		});

		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void log(String msg) {
		Log.e("OrderFee", msg);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consuming every touch on the root layout keeps taps from reaching views beneath this
		// fragment.
		return true;
	}

	private void countPriceFromUrl(String urlStr) {
		taskComputePrice = new TaskComputePrice();
		taskComputePrice.execute();
	}

	@SuppressLint("NewApi")
	private void showDialogMeterPay() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();

		}
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_meter_pay_layout, null);

		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}

		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText(getResources().getString(R.string.input_by_meter_price));

		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		Button btnCancel = (Button) layout.findViewById(R.id.btn_cancel);

		final EditText editMeterPrice = (EditText) layout.findViewById(R.id.edit_name_text);

		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btnDialogEnter.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String priceStr = editMeterPrice.getText().toString();
				// Empty input keeps the dialog open and shows a toast. Other text is stored as it
				// is and sent as the price, for example "58".
				if (TextUtils.isEmpty(priceStr)) {
					Utils.toast(activity, "请输入打表金额！", Toast.LENGTH_LONG);
				} else {
					dialog.dismiss();
					meterPayPriceStr = priceStr;
					if (NetworkUtils.isAvailableByPing()) {
						RetrofitService.getPayOrder(getPostMap()).subscribe(mPayOder);
					} else {
						Toast.makeText(getActivity(), getString(R.string.net_work), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		dialog.setView(layout);
		dialog.show();
		// The same 80%-of-screen width as the cash dialog, applied after show().
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

}
