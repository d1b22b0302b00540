/*
 * Shows the signed-in driver's profile (phone, name, avatar, plate, brand, services and
 * vehicle-type check boxes) and lets the driver change the avatar, the comfort-vehicle flag, the
 * password or log out. onCreate registers a picture broadcast receiver and starts a worker thread
 * that fetches one car type; that thread posts MESSAGE_WHAT to the main-thread handler, which runs
 * initData to fill the views and then clears the load flag. A picture arriving by broadcast is
 * written to private storage and sent by TaskUploadImage, and ticking the comfort box sends the
 * new flag through UpdateCompatibleVehicle. Each AsyncTask opens the shared progress dialog from
 * onProgressUpdate, closes it in onPostExecute and turns the "Result" field into a toast.
 * onDestroy closes the dialog, cancels the upload and unregisters the receiver.
 */
package com.evdevik.android.taxi.driver.user_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.util.TextUtil;
import com.evdevik.android.entity.CarType;
import com.evdevik.android.entity.Driver;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.DriverApp;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.AsyncImageLoader;
import com.evdevik.android.taxi.driver.driver_utils.CallbackImpl;
import com.evdevik.android.taxi.driver.driver_utils.CircularImage;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.user.ActivityPictureChoice;
import com.evdevik.android.taxi.driver.user.Login;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by ActivityMain, because onCreate casts getActivity() to it and every later step
 * reads the driver and preferences from that activity.
 */
public class UserCenter extends Fragment {
	/**
	 * Message code sent by LoadCarTypeTask when it finishes; the handler runs initData only for
	 * this value.
	 */
	private static int MESSAGE_WHAT = 1;
	private ActivityMain activity;
	/**
	 * Shared loader that loadImage asks for a cached drawable of the avatar URL.
	 */
	private AsyncImageLoader loader = AsyncImageLoader.getInstance();
	/**
	 * Stays true until initData has finished setting the check boxes, so those programmatic
	 * setChecked calls do not send an update request; the comfort listener acts only once it is
	 * false.
	 */
	private boolean load = true;//用于checkbox的初始化和用户使用的加以区分

	private CircularImage myIconImgeView;
	private ProgressDialog mProgressDialog;
	/**
	 * The portrait upload in flight, if any; it is cancelled and replaced before a new upload
	 * starts and cancelled again in onDestroy.
	 */
	private TaskUploadImage mTaskUploadImage;
	/**
	 * Read only by the cancel listener of ChangeDriverServiceTask's progress dialog, which checks
	 * it for null before cancelling.
	 */
	public ChangeDriverServiceTask changeDriverServiceTask;

	private UpdateCompatibleVehicle mTaskUpdateCompatibleVehicle;
	/**
	 * Driver read in onCreateView; TaskUploadImage stores the new photo URL on it and hands it
	 * back to the activity.
	 */
	private Driver mDriver;
	/**
	 * Name of the portrait file in internal storage, set only after the bitmap has been written
	 * successfully.
	 */
	private String imagePortraitName;
	private LinearLayout mLlCarType;

	private DriverApp myApp;
	/**
	 * Filled on the LoadCarTypeTask worker thread and read by getCarTypeName on the main thread,
	 * after the handler message has been posted.
	 */
	private List<CarType> carTypeList = new ArrayList<CarType>();
	private TextView carCodeTv;
	private TextView carBrand;
	private TextView carService;
	private CheckBox cbComfort;
	private CheckBox cbBusiness;
	private CheckBox cbLuxury;
	private TextView carType;
	/**
	 * Kept as a field so the close, cancel and confirm listeners of the logout dialog can dismiss
	 * it.
	 */
	private AlertDialog dialog;

	/**
	 * Registered in onCreate and unregistered in onDestroy; it reacts only to the picture action
	 * that the chooser is told to broadcast through the ReceiverCode extra.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (TextUtils.equals(intent.getAction(), "evdevik_driver.activity.action_picture")) {
				log("RECEIVER_CODE");
				onGainPicture(intent);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View layout = inflater.inflate(R.layout.user_center,
		                               container,
		                               false);
		// activity is set in onCreate, which the fragment lifecycle runs before onCreateView.
		Driver curDriver = activity.getCurDriver();
		TextView tvDriverTel = (TextView) layout.findViewById(R.id.tv_driver_tel);
		TextView tvDriverName = (TextView) layout.findViewById(R.id.tv_driver_name);
		myIconImgeView = (CircularImage) layout.findViewById(R.id.myIconImgeView);
		tvDriverTel.setText(curDriver.getTel());
		tvDriverName.setText(curDriver.getName());
		mLlCarType = (LinearLayout) layout.findViewById(R.id.ll_car_type);
		mDriver = activity.getCurDriver();
		carCodeTv = (TextView) layout.findViewById(R.id.carCodeTv);
		carBrand = (TextView) layout.findViewById(R.id.carBrand);
		carService = (TextView) layout.findViewById(R.id.carService);

		cbComfort = (CheckBox) layout.findViewById(R.id.checkBox1);
		cbBusiness = (CheckBox) layout.findViewById(R.id.checkBox2);
		cbLuxury = (CheckBox) layout.findViewById(R.id.checkBox3);

		// For a driver whose isCzService flag is set, the whole vehicle-type row is hidden.
		if (mDriver.isCzService()) {
			mLlCarType.setVisibility(View.GONE);
		}
		//CheckBox的监听事件
		cbComfort.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Skips the changes that initData makes while load is still true.
				if(!load){
					// Example: when the box's text is 舒适型 and it becomes checked, "1" is sent;
					// unchecking it, or any other text, sends "-1".
					int type = -1;
					if(isChecked&&buttonView.getText().toString().equals("舒适型"))
							type = 1;
						// Any running portrait upload is cancelled and dropped before the update
						// request starts.
						if (mTaskUploadImage != null) {
							mTaskUploadImage.cancel(true);
							mTaskUploadImage = null;
						}
						// A new task is built for each change because an AsyncTask instance can
						// execute only once.
						mTaskUpdateCompatibleVehicle = new UpdateCompatibleVehicle();
						mTaskUpdateCompatibleVehicle.execute("" + type);
				}

			}
		});
		// Password change and vehicle details open as sub-pages through the activity's
		// addFragment.
		layout.findViewById(R.id.item_update_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new UpdatePassword());

			}
		});
		layout.findViewById(R.id.car_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new DriveIdentifyInfo());
			}
		});
		layout.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showDialogConfirmLogout();
			}
		});

		layout.findViewById(R.id.myIconImgeView)
		      .setOnClickListener(new View.OnClickListener() {
			      @Override
			      public void onClick(View v) {
				      // The chosen picture comes back through the receiver above, as a broadcast
				      // with the action passed here, and then goes to onGainPicture.
				      Intent intent = new Intent(activity, ActivityPictureChoice.class);
				      intent.putExtra("ReceiverCode", "evdevik_driver.activity.action_picture");
				      startActivityForResult(intent, 1581);
			      }
		      });
		// Tapping anywhere on the profile row opens the same chooser as tapping the avatar.
		layout.findViewById(R.id.profileLayout)
		      .setOnClickListener(new View.OnClickListener() {
			      @Override
			      public void onClick(View v) {
				      Intent intent = new Intent(activity, ActivityPictureChoice.class);
				      intent.putExtra("ReceiverCode", "evdevik_driver.activity.action_picture");
				      startActivityForResult(intent, 1581);
			      }
		      });
		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Casting here fails with ClassCastException if the host activity is not ActivityMain.
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
		// Registered on the activity's context, so onDestroy must unregister it from the same
		// activity.
		activity.registerReceiver(receiver, new IntentFilter("evdevik_driver.activity.action_picture"));//此时注册广播
		// A plain thread that is not tied to the fragment lifecycle; it reports back only through
		// the handler.
		new Thread(new LoadCarTypeTask()).start();

	}



	/**
	 * Shows the new bitmap, saves it as a PNG in private storage, records its file name in
	 * preferences and starts the upload; if the bitmap is null, nothing is saved or sent.
	 */
	public void onGainPicture(Intent intent) {
		log("onGainPicture(" + intent + ")");
		if (intent != null) {
			// The chooser is expected to put the cropped bitmap in the "data" extra.
			Bitmap bm = intent.getParcelableExtra("data");
			log("bm:" + bm);
			myIconImgeView.setImageBitmap(bm);
			FileOutputStream outputStream = null;
			if (bm != null) {
				try {
					String tempImage = "portrait.png";
					// MODE_PRIVATE overwrites the same file name each time, so only the latest
					// portrait is kept.
					outputStream = activity.openFileOutput(tempImage, Context.MODE_PRIVATE);
					// PNG is lossless, so the quality value of 100 has no effect on the output.
					boolean compressRs = bm.compress(Bitmap.CompressFormat.PNG,
					                                 100,
					                                 outputStream);
					log("保存到内部存储：" + compressRs);
					// Preferences are updated and the upload started only when compress reports
					// success.
					if (compressRs) {
						imagePortraitName = tempImage;
						// commit writes synchronously, so the preference is stored before the
						// upload task begins.
						activity.prefs.edit()
						             .putString("register_portrait_image",
						                        imagePortraitName)
						             .commit();
						if (mTaskUploadImage != null) {
							mTaskUploadImage.cancel(true);
							mTaskUploadImage = null;
						}
						mTaskUploadImage = new TaskUploadImage();
						mTaskUploadImage.execute(imagePortraitName);
					}
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();

				} finally {
					// The stream is closed again here so it is also released when an exception
					// skipped the close above.
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				myIconImgeView.setImageBitmap(bm);

			}

		}
	}

	@SuppressLint("NewApi")
	private void showDialogConfirmLogout() {
		// The device-default light theme constructor exists only from API 14; older devices get
		// the plain builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_layout,
		                               null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("您确定要退出当前账号？");
		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming logs out, removes the menu fragments and then swaps in the Login
				// page, in that order.
				dialog.dismiss();
				activity.logout();
				activity.clearMenuFragments();
				activity.replaceFragment(new Login());
			}
		});
		dialog.setView(layout);
		dialog.show();
		// The width is set after show() so it applies to the created window; example: a
		// 1080-pixel-wide screen gives a dialog 864 pixels wide with content height.
		dialog.getWindow()
		      .setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f),
		                 WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Logs at error level under the tag UserCenter.
	 */
	private void log(String msg) {
		Log.e("UserCenter", msg);
	}

	/**
	 * Fetches the car type whose id is stored in preferences, adds it to carTypeList and then
	 * signals the handler.
	 */
	public class LoadCarTypeTask implements Runnable {

		@Override
		public void run() {
			Log.d("XXW", "LoadCarTypeTask");

			Log.d("XXW", "LoadCarTypeTask   isInterrupted");
			HttpClient httpclient = new DefaultHttpClient();


			Log.d("XXW", "--->" + ((ActivityMain) getActivity()).prefs.getString("register_car_type_id", ""));

			// The stored id is trimmed before parsing; example: " 3 " becomes 3, and when the key
			// is absent 1 is used.
			int cartype = Integer.parseInt(((ActivityMain) getActivity()).prefs.getString("register_car_type_id", "1").trim());

			String url = "http://api.taxi-service.example/taxi_passenger/car_type.faces?carTypeId=" + cartype;

			log("url:" + url);

			HttpGet request = new HttpGet(url);
			try {
				// BasicResponseHandler returns the body as a string and throws
				// HttpResponseException, a ClientProtocolException, for a status of 300 or above.
				String response = httpclient.execute(request, new BasicResponseHandler());

				Log.d("XXW", "car_type-" + response);

				JSONObject jsonObject = new JSONObject(response);
				Log.d("XXW", "car_type : " + jsonObject.toString());
				if (jsonObject != null) {
					// Each successful fetch appends one CarType built from the whole response
					// object.
					CarType carType = new CarType(jsonObject);
					carTypeList.add(carType);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// the driver's data is shown, and the check boxes answered, with or without the car type
				handler.sendEmptyMessage(MESSAGE_WHAT);
			}
		}
	}
	/**
	 * Bound to the looper of the thread that builds the fragment, so initData runs there and not
	 * on the worker thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MESSAGE_WHAT) {
				initData();
			}
			// Returning false lets the Handler's own handleMessage also run, which does nothing
			// here.
			return false;
		}
	});






	/**
	 * Closes the progress dialog and cancels the upload before the activity reference goes stale.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mTaskUploadImage != null) {
			mTaskUploadImage.cancel(true);
			mTaskUploadImage = null;
		}
		// Pairs with the registration in onCreate.
		activity.unregisterReceiver(receiver);
	}

	/**
	 * Fills the views from the current driver and the fetched car types, then sets load to false
	 * so later check box changes reach the server.
	 */
	public void initData() {
		log("initData");
		Driver driver = activity.getCurDriver();
		log("driver.getZcService()=-" + driver.isZcService());
		log("driver.getCzService()=-" + driver.isCzService());
		log("driver.getPcService()=-" + driver.isPcService());
		log("driver.getDjService()=-" + driver.isDjService());
		// Example: Zc and Pc services give "专车 拼车"; Cz alone gives " 出租车" with a leading space.
		String service = "";
		if (driver.isZcService()) {
			service += "专车";
		}
		if (driver.isCzService()) {
			service += " 出租车";
		}
		if (driver.isPcService()) {
			service += " 拼车";
		}
		if (driver.isDjService()) {
			service += " 代驾";
		}
		carService.setText(service);

		// Starts from the launcher icon and swaps in the avatar from the driver's photo URL.
		if (!TextUtil.isEmpty(driver.getPhotoProfile())) {
			String imageUrl = Utils.getImageUrl(driver.getPhotoProfile());
			loadImage(myIconImgeView, imageUrl, R.drawable.ic_launcher);
		}
		if (!TextUtil.isEmpty(driver.getCarCode())) {
			carCodeTv.setText(driver.getCarCode());
		}

		String carTypeName = null;
		// getCarTypeName returns null when the fetch failed or no type matches, in which case the
		// boxes keep their current state.
		if (!TextUtil.isEmpty(driver.getCarTypeId())) {
			int carTypeIdInt = Integer.valueOf(driver.getCarTypeId());
			carTypeName = getCarTypeName(carTypeIdInt);
			Log.d("XXW", "carTypeName-->" + carTypeName + "---carTypeId-->" + carTypeIdInt);
			if (carTypeName != null) {

				// A comfort base type checks its box and disables all three; a business or luxury
				// base type checks its box and disables only those two, leaving comfort editable.
				if ("舒适型".equals(carTypeName)) {
					cbComfort.setChecked(true);
					cbComfort.setEnabled(false);
					cbBusiness.setEnabled(false);
					cbLuxury.setEnabled(false);
				}
				if ("商务型".equals(carTypeName)) {
					cbBusiness.setChecked(true);
					cbBusiness.setEnabled(false);
					cbLuxury.setEnabled(false);
				}
				if ("豪华型".equals(carTypeName)) {
					cbLuxury.setChecked(true);
					cbBusiness.setEnabled(false);
					cbLuxury.setEnabled(false);
				}
			}
		}

		// Example: base type 商务型 with compatibleVehicle 0 leaves comfort unchecked and enabled; no
		// request follows because load is still true.
		if (driver.getCompatibleVehicle()==1) {
			cbComfort.setChecked(true);
		}else {
			if(!"舒适型".equals(carTypeName))
				cbComfort.setChecked(false);
		}
		if (!TextUtil.isEmpty(driver.getBrandName())) {
			carBrand.setText(driver.getBrandName());
		}
		// From here on a comfort box change is treated as the driver's own choice.
		load = false;
	}

	/**
	 * Shows the placeholder first, then the cached drawable if the loader returns one; otherwise
	 * the CallbackImpl wrapping the view is what the loader receives.
	 */
	private void loadImage(ImageView imageView, String url, int id) {
		try {
			imageView.setImageResource(id);
			CallbackImpl callbackImpl = new CallbackImpl(imageView);
			Drawable cacheImage = loader.loadDrawable(url,
			                                          callbackImpl);
			if (cacheImage != null) {
				imageView.setImageDrawable(cacheImage);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear search in carTypeList; the first matching id wins and null means none matched.
	 */
	public String getCarTypeName(int carTypeId) {
		if (carTypeList != null) {
			for (CarType carType : carTypeList) {
				if (carType.getId() == carTypeId) {
					Log.d("XXW", "carTypeId---->" + carTypeId + "----name----" + carType.getName());
					return carType.getName();
				}
			}
		}
		return null;
	}

	/**
	 * Sends the comfort flag ("1" or "-1" from the listener) with the driver id and stores the
	 * value the server returns.
	 */
	private class UpdateCompatibleVehicle extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = null;
			// With no current driver no request is made and the result stays null.
			if (activity.getCurDriver() == null) {
			} else {
				if (!Utils.isNetworkAvailable(activity)) {
					// When offline, the result comes from Utils.getNetworkErrorJson and no request
					// is sent.
					result = Utils.getNetworkErrorJson();
				} else {
					// The progress dialog is opened through publishProgress because doInBackground
					// cannot touch the UI.
					publishProgress(1);
					String urlStr = "https://api.taxi-service.example/taxi_driver/";
					urlStr += "updateCompatibleVehicle.faces";


					log(urlStr);
					Log.d("XXW", "urlStr-->" + urlStr);
					List<NameValuePair> pairs = new ArrayList<>();
					pairs.add(new BasicNameValuePair(
							"compatibleVehicle",
							params[0]
					));
					pairs.add(new BasicNameValuePair(
							"driverId",
							"" + activity.getCurDriver().getId()
					));
					Log.d("XXW", "pairs--compatibleVehicle--" + params[0] + "--driverId--" + activity.getCurDriver());
					result = Utils.doHttpPost(activity,
					                          urlStr,
					                          pairs);
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog is cancelable; cancelling it cancels and clears the pending portrait
			// upload.
			mProgressDialog = ProgressDialog.show(activity,
			                                      null,
			                                      "正在更新，请稍候…",
			                                      false,
			                                      true,
			                                      new DialogInterface.OnCancelListener() {
				                                      @Override
				                                      public void onCancel(DialogInterface dialog) {
					                                      if (mTaskUploadImage != null) {
						                                      mTaskUploadImage.cancel(true);
						                                      mTaskUploadImage = null;
					                                      }
				                                      }
			                                      }
			);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The dialog is closed first, before the result is read.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Empty or server_error gives the server toast, network_error the network toast, OK
			// the success path, and any other code the failure toast.
			if (TextUtils.isEmpty(resultCode) ||
			    TextUtils.equals(resultCode,
			                     "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode,
			                            "network_error")) {
				Utils.toastNetworkError(activity);
			} else {
				if (TextUtils.equals(resultCode,
				                     "OK")) {

					Driver driver = activity.getCurDriver();
					try {
						// If the response has no compatibleVehicle value, the driver is still
						// saved with its old value and the success toast is shown.
						driver.setCompatibleVehicle(result.getInt(
								"compatibleVehicle"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					activity.saveDriverToLocal(driver);
					Utils.toast(activity,
					            "更新成功！",
					            Toast.LENGTH_LONG);

				} else {
					Utils.toast(activity,
					            "更新失败！",
					            Toast.LENGTH_LONG);
				}
			}
		}
	}

	/**
	 * 更新司机的服务类型：type为服务类别，setService为是否开启
	 */
	private class ChangeDriverServiceTask extends AsyncTask<String, Integer, JSONObject> {
		public ChangeDriverServiceTask() {
		}
		/**
		 * Set by doInBackground and read by onPostExecute; params[0] is the service number and
		 * params[1] the on/off text.
		 */
		String type ;
		String setService;
		@Override
		protected JSONObject doInBackground(String... params) {
			publishProgress(1);
			type = params[0];
			setService = params[1];
			Driver driver = activity.getCurDriver();
			// The values go into the query string exactly as given, with no URL encoding.
			String requestUrl = "https://api.taxi-service.example/taxi_driver/changeDriverService.faces" +
					"?driverId=" + driver.getId() +
					"&type=" + type+
					"&setService=" + setService;

			log("url:" + requestUrl);

			JSONObject result = Utils.doHttpGet(activity,
					requestUrl
			);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity,
					null,
					"正在接单，请稍候…",
					false,
					true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Null is checked because this field is separate from the task
							// instance that opened the dialog.
							if (changeDriverServiceTask != null) {
								changeDriverServiceTask.cancel(true);
							}
						}
					}
			);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) ||
					TextUtils.equals(resultCode,
							"server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode,
					"network_error")) {
				Utils.toastNetworkError(activity);
			} else {
				if (TextUtils.equals(resultCode,
						"OK")) {
					// 1 sets Zc, 2 Cz, 3 Pc and 4 Dj; any other number changes nothing.
					// parseBoolean is true only for "true" in any case, so "TRUE" with type "3"
					// turns Pc on.
					int serviceType = Integer.parseInt(type);
					boolean enabled = Boolean.parseBoolean(setService);
					if(serviceType ==1){
						Driver driver = activity.getCurDriver();
						driver.setZcService(enabled);
						activity.saveDriverToLocal(driver);
					}else if(serviceType ==2){
						Driver driver = activity.getCurDriver();
						driver.setCzService(enabled);
						activity.saveDriverToLocal(driver);

					}else if(serviceType ==3){
						Driver driver = activity.getCurDriver();
						driver.setPcService(enabled);
						activity.saveDriverToLocal(driver);
					}else if(serviceType==4){
						Driver driver = activity.getCurDriver();
						driver.setDjService(enabled);
						activity.saveDriverToLocal(driver);
					}

				} else {
					// On a non-OK code the code text itself is shown as the toast.
					Utils.toast(activity,
							resultCode,
							Toast.LENGTH_LONG);
				}
			}
		}
	}
	/**
	 * Base64-encodes the saved portrait file and posts it with the type "p" and the driver id,
	 * then stores the returned image URL.
	 */
	private class TaskUploadImage extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = null;
			// The driver is read from the application object here, not from the activity as the
			// other tasks do.
			if (myApp.getCurDriver() == null) {
			} else {
				if (!Utils.isNetworkAvailable(activity)) {
					result = Utils.getNetworkErrorJson();
				} else {
					publishProgress(1);
					String urlStr = "https://api.taxi-service.example/taxi_driver/";
					urlStr += "uploadPic.faces";
					log(urlStr);
					List<NameValuePair> pairs = new ArrayList<>();
					pairs.add(new BasicNameValuePair(
							"type",
							"p"
					));
					// params[0] is the internal-storage file name that onGainPicture wrote.
					String imageStr = Utils.File2StrByBase64AfterEncoded(
							activity, params[0]);
					log("imageStr:" + imageStr);
					pairs.add(new BasicNameValuePair(
							"strbase64",
							imageStr
					));
					pairs.add(new BasicNameValuePair(
							"driverId",
							"" + myApp.getCurDriver().getId()
					));
					result = Utils.doHttpPost(activity,
					                          urlStr,
					                          pairs);
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity,
			                                      null,
			                                      "正在上传，请稍候…",
			                                      false,
			                                      true,
			                                      new DialogInterface.OnCancelListener() {
				                                      @Override
				                                      public void onCancel(DialogInterface dialog) {
					                                      if (mTaskUploadImage != null) {
						                                      mTaskUploadImage.cancel(true);
						                                      mTaskUploadImage = null;
					                                      }
				                                      }
			                                      }
			);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) ||
			    TextUtils.equals(resultCode,
			                     "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode,
			                            "network_error")) {
				Utils.toastNetworkError(activity);
			} else {
				if (TextUtils.equals(resultCode,
				                     "OK")) {
					String registerPortraitImageURL = null;
					try {
						// On OK the "Msg" field carries the stored image URL; if missing, null is
						// saved.
						registerPortraitImageURL = result.getString("Msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					SharedPreferences.Editor edit = activity.prefs.edit();
					edit.putString(
							"register_portrait_image_url",
							registerPortraitImageURL
					);
					// apply writes the preference asynchronously, unlike the commit used in
					// onGainPicture.
					edit.apply();

					// The activity's current driver is replaced with mDriver, now carrying the new
					// photo URL, so later calls to initData load the avatar from it.
					mDriver.setPhotoProfile(registerPortraitImageURL);
					activity.setCurDriver(mDriver);
					Utils.toast(activity,
					            "头像上传成功！",
					            Toast.LENGTH_LONG);

				} else {
					Utils.toast(activity,
					            "头像上传失败！",
					            Toast.LENGTH_LONG);
				}
			}
		}
	}
}
