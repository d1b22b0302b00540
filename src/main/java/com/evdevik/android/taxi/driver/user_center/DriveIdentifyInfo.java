/*
 * Shows and submits a driver's identity and vehicle details: onCreateView inflates the form, then
 * initElement fills it from the current Driver, reveals the rows for the services that driver has
 * enabled and loads stored document photos. Tapping a licence row records a photo type in
 * currentDealPhotoType and opens the picture chooser, whose bitmap comes back as a broadcast;
 * onGainPicture saves it to internal storage and starts TaskUploadImage, which on success stores
 * the server's reply under the matching preference key. The submit button checks the required
 * photos and service fields, then runs TaskUpdate, which reads those preferences back, posts the
 * form and, on success, replaces the stored Driver and removes this fragment. The receiver is
 * registered in onCreate and unregistered in onDestroy, which also cancels both tasks.
 */
package com.evdevik.android.taxi.driver.user_center;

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
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.util.TextUtil;
import com.evdevik.android.entity.Driver;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.AsyncImageLoader;
import com.evdevik.android.taxi.driver.driver_utils.CallbackImpl;
import com.evdevik.android.taxi.driver.driver_utils.CommEnum;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditText;
import com.evdevik.android.taxi.driver.user.ActivityPictureChoice;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted only by ActivityMain: onCreate casts getActivity() to it, and prefs, getCurDriver,
 * setCurDriver, saveDriverToLocal and removeFragment are all reached through that reference.
 */
public class DriveIdentifyInfo extends Fragment{

	// 请求码相关常量
		private static final int REQUEST_CODE_CHOOSE_FROM_GALLERY = 201;
		private static final int REQUEST_CODE_TAKE_PHOTO = 202;

		/**
		 * Set in onCreate and used by the view callbacks, the receiver and both tasks, so it must
		 * be assigned before onCreateView runs.
		 */
		private ActivityMain activity;

		/**
		 * Photo previews; only ivJiashizheng and ivXingshizheng are refreshed from a received
		 * broadcast, while the two id card views are filled only from the Driver's stored photo
		 * names in initElement.
		 */
		private ImageView ivXingshizheng, ivJiashizheng, ivIdcard,ivIdcardfm,
				shushiSelect, shangwuSelect, haohuaSelect;

		private TextView shushi, shangwu, haohua;

		private AsyncImageLoader loader = AsyncImageLoader.getInstance();

		/**
		 * initElement only ever makes these rows visible, so their starting visibility comes from
		 * the layout; jiashizhengLayout and xingshizhengLayout also open the picture chooser.
		 */
		private RelativeLayout shushiLayout, shangwuLayout, haohuaLayout,
				xingshizhengLayout, jiashizhengLayout, idcardLayout,
				carCodeLayout,yyzLayout,chuzucheCompanyLayout,jialingLayout;

		/**
		 * Starts at the SHUSHI value so the car type check on submit has a value even when the
		 * driver has none stored; initElement replaces it with a non-empty stored value.
		 */
		private String carTypeId = CommEnum.CarType.SHUSHI.getVaule();
		private Button btnSetPhoto, btnEnterAndUpload;

		/**
		 * Shared by both tasks: each shows the dialog from onProgressUpdate and dismisses and
		 * clears it in onPostExecute, and onDestroy dismisses whatever is still showing.
		 */
		private ProgressDialog mProgressDialog;

		// 更新
		private TaskUpdate mTaskUpdate;
		// 上传照片
		private TaskUploadImage mTaskUploadImage;
		
		private LinearLayout chexingLayout;
		/**
		 * Which inputs are required on submit depends on the enabled services; et_brand is sent
		 * with every update but never checked.
		 */
		private ViewEditText et_yyz_number,et_plate_number,et_company,et_brand,et_jialing;

		// 当前处理照片的类型 1驾驶证，2行驶证
		public int currentDealPhotoType;

		/**
		 * Photo names are checked on submit only for emptiness: they start from saved preferences,
		 * initElement overwrites them with the Driver's stored names, and onGainPicture with a
		 * freshly saved file name.
		 */
		private String imageJiashizhengName;
		private String imageXingshizhengName;
		private String imageIdcardName;
		private String imageYYZName;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The cast throws ClassCastException if the host is any other activity.
			activity = (ActivityMain) this.getActivity();
			// One receiver serves both picture actions; the action on the delivered Intent is what
			// later tells onGainPicture which preview to update, and a single unregisterReceiver
			// in onDestroy removes both filters.
			activity.registerReceiver(receiver, new IntentFilter(
					"evdevik_driver.activity.action_picture_register_jiashizheng"));
			
			activity.registerReceiver(receiver, new IntentFilter(
					"evdevik_driver.activity.action_picture_register_xingshizheng"));
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
				@Nullable ViewGroup container,
				@Nullable Bundle savedInstanceState) {
			View layout = inflater.inflate(R.layout.driver_identifify_info,
					container, false);

			ivJiashizheng = (ImageView) layout.findViewById(R.id.ivJiashizheng);// 驾驶证照片
			ivXingshizheng = (ImageView) layout.findViewById(R.id.ivXingshizheng);
			ivIdcard = (ImageView) layout.findViewById(R.id.ivIdcard);
			ivIdcardfm = (ImageView) layout.findViewById(R.id.ivIdcardfm);
			
			// A null here means nothing saved yet, which fails the submit check unless initElement
			// finds a stored name on the Driver.
			imageXingshizhengName = activity.prefs.getString(
					"register_xingshizheng_image", null);
			imageJiashizhengName = activity.prefs.getString(
					"register_jiashizheng_image", null);
			imageIdcardName = activity.prefs.getString(
					"register_idcard_image", null);
			
			log("imageJiashizhengName===" + imageJiashizhengName);
			log("imageXingshizhengName===" + imageXingshizhengName);
			log("imageIdcardName===" + imageIdcardName);
			
			chexingLayout = (LinearLayout) layout.findViewById(R.id.chexingLayout);
			btnEnterAndUpload = (Button) layout
					.findViewById(R.id.btn_enter_and_upload);
			// Validation stops at the first failure with one toast: first the three photos in the
			// order id card, xingshizheng, jiashizheng, then each enabled service's fields.
			// Services add up, so with both isZcService and isPcService set the plate number is
			// checked in both blocks, and TaskUpdate starts only when every check passes.
			btnEnterAndUpload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// The flags are re-read from the current Driver on every click, so a Driver
					// replaced by a successful update is honoured on the next tap.
					boolean openZhuanche = activity.getCurDriver().isZcService();
					boolean openChuzuche = activity.getCurDriver().isCzService();
					boolean openPinche = activity.getCurDriver().isPcService();
					boolean openDaijia= activity.getCurDriver().isDjService();
					

					if (TextUtils.isEmpty(imageIdcardName)) {
						Utils.toast(activity, "请设置身份证照片！", Toast.LENGTH_LONG);
					} 
					else if (TextUtils.isEmpty(imageXingshizhengName)) {
						Utils.toast(activity, "请设置行驶证照片！", Toast.LENGTH_LONG);
					}
					else if (TextUtils.isEmpty(imageJiashizhengName)) {
						Utils.toast(activity, "请设置驾驶证照片！", Toast.LENGTH_LONG);
					} else 
					{
						
						// A return from any of these blocks leaves a running TaskUpdate untouched
						// and starts no new one.
						if(openZhuanche)
						{
							if (TextUtils.isEmpty(et_plate_number.getText().toString())) {
								Utils.toast(activity, "请设置车牌号！", Toast.LENGTH_LONG);
								return;
							} 
							if(TextUtils.isEmpty(carTypeId))
							{
								Utils.toast(activity, "请设置车型！", Toast.LENGTH_LONG);
								return;
							}
						}
						
						if(openChuzuche)
						{
							if (TextUtils.isEmpty(et_yyz_number.getText().toString())) {
								Utils.toast(activity, "请设置运营资格证号！", Toast.LENGTH_LONG);
								return;
							} 
							if (TextUtils.isEmpty(et_plate_number.getText().toString())) {
								Utils.toast(activity, "请设置车牌号！", Toast.LENGTH_LONG);
								return;
							} 
							if (TextUtils.isEmpty(et_company.getText().toString())) {
								Utils.toast(activity, "请设置出租车公司！", Toast.LENGTH_LONG);
								return;
							} 
						}
						
						if(openPinche)
						{
							if (TextUtils.isEmpty(et_plate_number.getText().toString())) {
								Utils.toast(activity, "请设置车牌号！", Toast.LENGTH_LONG);
								return;
							} 
						}
						
						if(openDaijia)
						{
							if (TextUtils.isEmpty(et_jialing.getText().toString())) {
								Utils.toast(activity, "请设置驾龄！", Toast.LENGTH_LONG);
								return;
							} 
						}
						
						// A previous update still running is cancelled before a new one starts, so
						// at most one TaskUpdate is referenced at a time; cancel(true) may
						// interrupt its HTTP call.
						if (mTaskUpdate != null) {
							mTaskUpdate.cancel(true);
							mTaskUpdate = null;
						}
						mTaskUpdate = new TaskUpdate();
						mTaskUpdate.execute();
					}
				}
			});

			shushiLayout = (RelativeLayout) layout
					.findViewById(R.id.shushiLayout);
			shangwuLayout = (RelativeLayout) layout
					.findViewById(R.id.shangwuLayout);
			haohuaLayout = (RelativeLayout) layout
					.findViewById(R.id.haohuaLayout);
			jialingLayout = (RelativeLayout) layout
					.findViewById(R.id.jialingLayout);
			chuzucheCompanyLayout = (RelativeLayout) layout
					.findViewById(R.id.chuzucheCompanyLayout);

			xingshizhengLayout = (RelativeLayout) layout
					.findViewById(R.id.xingshizhengLayout);

			carCodeLayout = (RelativeLayout) layout
					.findViewById(R.id.carCodeLayout);
			jiashizhengLayout = (RelativeLayout) layout
					.findViewById(R.id.jiashizhengLayout);
			idcardLayout = (RelativeLayout) layout
					.findViewById(R.id.idcardLayout);
			yyzLayout =(RelativeLayout) layout
					.findViewById(R.id.yyzLayout);
			// Type 1 pairs with the jiashizheng action and type 2 with the xingshizheng action;
			// onGainPicture uses the stored type for saving and uploading and the broadcast action
			// for the preview, so both must match.
			jiashizhengLayout.setOnClickListener(new PhotoRow(1, "evdevik_driver.activity.action_picture_register_jiashizheng"));
			xingshizhengLayout.setOnClickListener(new PhotoRow(2, "evdevik_driver.activity.action_picture_register_xingshizheng"));
			
			shushiSelect = (ImageView) layout.findViewById(R.id.shushiSelect);
			shangwuSelect = (ImageView) layout.findViewById(R.id.shangwuSelect);
			haohuaSelect = (ImageView) layout.findViewById(R.id.haohuaSelect);
			shushi = (TextView) layout.findViewById(R.id.shushi);
			shangwu = (TextView) layout.findViewById(R.id.shangwu);
			haohua = (TextView) layout.findViewById(R.id.haohua);
			
			et_brand = (ViewEditText) layout.findViewById(R.id.et_brand);
			et_plate_number= (ViewEditText) layout.findViewById(R.id.et_plate_number);
			et_company = (ViewEditText) layout.findViewById(R.id.et_company);
			et_jialing = (ViewEditText) layout.findViewById(R.id.et_jialing);
			et_yyz_number = (ViewEditText) layout.findViewById(R.id.et_yyz_number);
			


			// Must follow every findViewById above, since initElement writes into these views.
			initElement();

			return layout;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Dismissed here because a cancelled AsyncTask runs onCancelled instead of
			// onPostExecute, so the tasks' own dismiss code will not run after the cancels below.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (mTaskUpdate != null) {
				mTaskUpdate.cancel(true);
				mTaskUpdate = null;
			}

			if (mTaskUploadImage != null) {
				mTaskUploadImage.cancel(true);
				mTaskUploadImage = null;
			}
			// Removes this receiver from both action filters registered in onCreate.
			activity.unregisterReceiver(receiver);
		}

		/**
		 * Runs on the main thread and hands the Intent and its action straight to onGainPicture.
		 */
		BroadcastReceiver receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				log("onReceive(" + intent + ")");
				String action = intent.getAction();
				onGainPicture(intent, action);

			}
		};

		// 用户到系统拍摄完照片，返回的图像数据
		public void onGainPicture(Intent data, String action) {
			// Only a non-null Intent carrying a Bitmap under the data extra is processed; anything
			// else is ignored without feedback.
			log("onActivityResult(" + data + ")");
			if (data != null) {
				Bitmap bm = data.getParcelableExtra("data");
				log("bm:" + bm);
				if (bm != null) {
					FileOutputStream outputStream = null;
					try {
						// Both photo types are written to this one internal file, so a later
						// capture overwrites the file of the earlier one while the same name stays
						// stored for both.
						String tempImage = "yyz.png";
						outputStream = activity
								.openFileOutput(tempImage, Context.MODE_PRIVATE);
						// PNG is lossless, so Bitmap.compress ignores the quality of 50; the
						// boolean says whether encoding to the stream succeeded.
						boolean compressRs = bm.compress(
								Bitmap.CompressFormat.PNG, 50, outputStream);
						log("保存到内部存储：" + compressRs);

						if (compressRs) {
							// The type set by the last PhotoRow click, not the broadcast action,
							// picks which preference key and name field are updated and what
							// TaskUploadImage sends; a type other than 1 or 2 saves the file but
							// uploads nothing.
							if (currentDealPhotoType == 1) {
								imageJiashizhengName = tempImage;
								activity.prefs
										.edit()
										.putString("register_jiashizheng_image",
												imageJiashizhengName).commit();
								// An upload still running is cancelled so that only the newest
								// photo's result reaches onPostExecute.
								if (mTaskUploadImage != null) {
									mTaskUploadImage.cancel(true);
									mTaskUploadImage = null;
								}
								mTaskUploadImage = new TaskUploadImage();
								mTaskUploadImage.execute(imageJiashizhengName);
							} else if (currentDealPhotoType == 2) {

								imageXingshizhengName = tempImage;
								activity.prefs
										.edit()
										.putString("register_xingshizheng_image",
												imageXingshizhengName).commit();
								if (mTaskUploadImage != null) {
									mTaskUploadImage.cancel(true);
									mTaskUploadImage = null;
								}
								mTaskUploadImage = new TaskUploadImage();
								mTaskUploadImage.execute(imageXingshizhengName);
							}
						}
					} catch (Exception e) {
						// Any failure opening, encoding or saving is only printed; the preview
						// below is still updated.
						e.printStackTrace();
					} finally {
						if (outputStream != null) {
							try {
								outputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					// The preview follows the broadcast action even when saving failed; the name
					// written here is whatever the field holds now, which is the older value when
					// compress returned false.
					if (TextUtils.equals(action,
							"evdevik_driver.activity.action_picture_register_jiashizheng")) {
						ivJiashizheng.setImageBitmap(bm);
						SharedPreferences.Editor edit = activity.prefs.edit();
						edit.putString("register_jiashizheng_image",
								imageJiashizhengName);
						edit.commit();
					} else if (TextUtils.equals(action,
							"evdevik_driver.activity.action_picture_register_xingshizheng")) {
						ivXingshizheng.setImageBitmap(bm);
						SharedPreferences.Editor edit = activity.prefs.edit();
						edit.putString("register_xingshizheng_image",
								imageXingshizhengName);
						edit.commit();
					}
				}
			}
		}

		/**
		 * Each enabled service only adds rows, so the visible set is the union of every enabled
		 * service's rows; with none enabled only rows visible by default in the layout appear.
		 */
		public void initElement() {
		
			Driver driver = activity.getCurDriver();
			boolean openZhuanche = driver.isZcService();
			boolean openChuzuche = driver.isCzService();
			boolean openPinche = driver.isPcService();
			boolean openDaijia= driver.isDjService();
			
			if(openZhuanche)
			{
				chexingLayout.setVisibility(View.VISIBLE);
				carCodeLayout.setVisibility(View.VISIBLE);
			}
			if(openChuzuche)
			{
				carCodeLayout.setVisibility(View.VISIBLE);
				yyzLayout.setVisibility(View.VISIBLE);
				chuzucheCompanyLayout.setVisibility(View.VISIBLE);
			}
			if(openPinche)
			{
				carCodeLayout.setVisibility(View.VISIBLE);
			}
			if(openDaijia)
			{
				jialingLayout.setVisibility(View.VISIBLE);
			}
			// Fields are pre-filled only from non-empty Driver values; otherwise their existing
			// text is left.
			if(!TextUtil.isEmpty(driver.getCarCode()))//车牌号
			{
				et_plate_number.setText(driver.getCarCode());
			}
			
			log("##driver.getCompanyName()==="+driver.getTaxiCompany());
			if(!TextUtil.isEmpty(driver.getTaxiCompany()))//出租车公司
			{
				et_company.setText(driver.getTaxiCompany());
			}
			if(!TextUtil.isEmpty(driver.getBrandName()))//品牌
			{
				et_brand.setText(driver.getBrandName());
			}
			if(!TextUtil.isEmpty(driver.getLicense()))//运营资格证号
			{
				et_yyz_number.setText(driver.getLicense());
			}
			log("###driver.getJialing()=="+driver.getJialing());
			if(!TextUtil.isEmpty(driver.getJialing()))//驾龄
			{
				et_jialing.setText(driver.getJialing());
			}
			
			log("@driver.getPhotoJiashizheng()=="+driver.getPhotoJiashizheng());
			log("@driver.getPhotoXingshizheng()=="+driver.getPhotoXingshizheng());
			
			// A stored photo name both satisfies the submit check and is turned into a display URL
			// by Utils.getImageUrl.
			if (!TextUtil.isEmpty(driver.getPhotoIdCard()))//身份证正面
			{
				imageIdcardName = driver.getPhotoIdCard(); 

				String imageUrl = Utils.getImageUrl(driver
						.getPhotoIdCard());
				loadImage(ivIdcard, imageUrl, R.drawable.ic_launcher);
			}
			if (!TextUtil.isEmpty(driver.getPhotoIdCardFm()))//身份证反面
			{
				imageIdcardName = driver.getPhotoIdCard(); 

				String imageUrl = Utils.getImageUrl(driver
						.getPhotoIdCardFm());
				loadImage(ivIdcardfm, imageUrl, R.drawable.ic_launcher);
			}
			if (!TextUtil.isEmpty(driver.getPhotoJiashizheng()))//驾驶证
			{
				imageJiashizhengName = driver.getPhotoJiashizheng();

				String imageUrl = Utils.getImageUrl(driver
						.getPhotoJiashizheng());
				loadImage(ivJiashizheng, imageUrl, R.drawable.ic_launcher);
			}
			if (!TextUtil.isEmpty(driver.getPhotoXingshizheng()))//行驶证
			{
				imageXingshizhengName = driver.getPhotoXingshizheng();

				String imageUrl = Utils.getImageUrl(driver
						.getPhotoXingshizheng());
				loadImage(ivXingshizheng, imageUrl, R.drawable.ic_launcher);
			}
			
			// Only the three known values update the marks and colours; an unknown value is still
			// kept in carTypeId and sent when isZcService is set, with the layout's default
			// appearance left.
			if (!TextUtil.isEmpty(driver.getCarTypeId())) 
			{
				carTypeId = driver.getCarTypeId();
				// The selected type gets the normal colour and a visible mark, the other two the
				// layout background colour and an invisible mark.
				if (carTypeId.equals(CommEnum.CarType.SHUSHI.getVaule())) {
					shushiSelect.setVisibility(View.VISIBLE);
					shangwuSelect.setVisibility(View.INVISIBLE);
					haohuaSelect.setVisibility(View.INVISIBLE);
					shushi.setBackgroundColor(getResources().getColor(
							R.color.normal));
					shangwu.setBackgroundColor(getResources().getColor(
							R.color.layout_bg_color));
					haohua.setBackgroundColor(getResources().getColor(
							R.color.layout_bg_color));
				} else if (carTypeId.equals(CommEnum.CarType.HAOHUA.getVaule())) {
					shushiSelect.setVisibility(View.INVISIBLE);
					shangwuSelect.setVisibility(View.INVISIBLE);
					haohuaSelect.setVisibility(View.VISIBLE);
					shushi.setBackgroundColor(getResources().getColor(
							R.color.layout_bg_color));
					shangwu.setBackgroundColor(getResources().getColor(
							R.color.layout_bg_color));
					haohua.setBackgroundColor(getResources().getColor(
							R.color.normal));
				} else if (carTypeId.equals(CommEnum.CarType.SHANGWU.getVaule())) {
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
			}
		}

		private void loadImage(ImageView imageView, String imageURL,
				int defaultResID) {
			try {
				imageView.setImageResource(defaultResID); // 从网络获取图片前先显示默认图片
				CallbackImpl callbackImpl = new CallbackImpl(imageView);
				// 异步加载图片，并返回图片的内存缓存
				Drawable memoryDrawable = loader.loadDrawable(imageURL,
						callbackImpl);
				// A null return leaves the default resource shown; any later image depends on the
				// loader calling back through callbackImpl.
				if (memoryDrawable != null) {
					imageView.setImageDrawable(memoryDrawable); // 在内存缓存中找到了图片就直接使用
				}
			} catch (Exception e) {
				// Loader errors are only printed and leave the default image in place.
				e.printStackTrace();
			}
		}

		/** 照片行：记下照片类型，打开选择照片界面，照片以该广播送回 */
		private class PhotoRow implements View.OnClickListener {
			/**
			 * Copied into currentDealPhotoType on click; 1 and 2 are the only values onGainPicture
			 * and TaskUploadImage act on.
			 */
			private final int type;
			private final String receiverCode;

			PhotoRow(int type, String receiverCode) {
				this.type = type;
				this.receiverCode = receiverCode;
			}

			@Override
			public void onClick(View v) {
				// Must be set before the chooser opens, because onGainPicture reads it when the
				// picture comes back.
				currentDealPhotoType = type;
				startActivity(new Intent(activity, ActivityPictureChoice.class).putExtra("ReceiverCode", receiverCode));
			}
		}

		/** 打印日志 */
		private void log(String message) {
			// Every message goes out at error level under one fixed tag, whatever part of this
			// fragment logs it.
			Log.e("ServiceSendTask", message);
		}
		
		/**
		 * 上传照片异步任务
		 *
		 */
		private class TaskUploadImage extends AsyncTask<String, Integer, JSONObject> {
			@Override
			protected JSONObject doInBackground(String... params) {
				// params[0] is an internal file name; with no network the canned network-error
				// JSON is returned before any dialog is shown.
				if (!Utils.isNetworkAvailable(DriveIdentifyInfo.this.activity)) {
					return Utils.getNetworkErrorJson();
				}
				
				// The only progress call; it makes onProgressUpdate show the dialog on the main
				// thread.
				publishProgress(1);
				String urlStr = "https://api.example/taxi_driver/";
				urlStr = urlStr + "uploadPic.faces";
				log(urlStr);
				
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("type",
						"p"));
				// 照片的base64编码内容
				String imageStr = Utils.File2StrByBase64AfterEncoded(
						DriveIdentifyInfo.this.activity, params[0]);
				log("imageStr:" + imageStr);
				// The whole image is sent as one base64 form field next to a fixed type of p.
				pairs.add(new BasicNameValuePair("strbase64", imageStr));
				return Utils.doHttpPost(DriveIdentifyInfo.this.activity, urlStr,
						pairs);
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Cancelling the dialog cancels the task and clears the field, so onPostExecute
				// does not run and no preference is written.
				mProgressDialog = ProgressDialog.show(
						DriveIdentifyInfo.this.activity, null, "正在上传，请稍候…",
						false, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mTaskUploadImage != null) {
							mTaskUploadImage.cancel(true);
							mTaskUploadImage = null;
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

				String resultCode = null;
				try {
					// A missing Result key leaves resultCode null, which takes the server-error
					// branch below.
					resultCode = result.getString("Result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Empty or server_error gives the server-error toast, network_error the network
				// toast, OK stores the reply, and any other code a generic failure toast.
				if (!TextUtils.isEmpty(resultCode)
						&& !TextUtils.equals(resultCode,
						"server_error")) {
					if (TextUtils.equals(resultCode, "network_error")) {
						Utils.toastNetworkError(DriveIdentifyInfo.this.activity);
					} else if (TextUtils.equals(resultCode, "OK")) {

						String uploadedImageUrl = null;
						try {
							// On OK the Msg value replaces the local file name under the key
							// chosen by currentDealPhotoType as it is at completion, so a row
							// tapped after the upload began decides the key; a missing Msg puts
							// null, which SharedPreferences treats as removing the key.
							uploadedImageUrl = result.getString("Msg");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						SharedPreferences.Editor edit = DriveIdentifyInfo.this.activity.prefs
								.edit();
						if (currentDealPhotoType == 1) {
							edit.putString("register_jiashizheng_image",
									uploadedImageUrl);
						} else if (currentDealPhotoType == 2) {
							edit.putString("register_xingshizheng_image",
									uploadedImageUrl);
						}

						edit.commit();
						
						Utils.toast(DriveIdentifyInfo.this.activity, "上传成功！",
								Toast.LENGTH_LONG);

					} else {
						Utils.toast(DriveIdentifyInfo.this.activity, "上传失败！",
								Toast.LENGTH_LONG);
					}
				} else {
					// Result为空或"server_error"
					Utils.toastServerError(DriveIdentifyInfo.this.activity);
				}
			}
		}

		/**
		 * 更新异步任务<br/>
		 * 返回信息：{"Result":"OK","Msg":"..."}
		 */
		private class TaskUpdate extends
				AsyncTask<Void, Integer, JSONObject> {
			@SuppressWarnings("deprecation")
			@Override
			protected JSONObject doInBackground(Void... params) {
				// Same network check and dialog trigger as the upload task.
				if (!Utils.isNetworkAvailable(DriveIdentifyInfo.this.activity)) {
					return Utils.getNetworkErrorJson();
				}

				publishProgress(1);

				// Read again here, so the fields sent follow the Driver current when the task
				// runs.
				boolean openZhuanche = activity.getCurDriver().isZcService();
				boolean openChuzuche = activity.getCurDriver().isCzService();
				boolean openPinche = activity.getCurDriver().isPcService();
				boolean openDaijia= activity.getCurDriver().isDjService();
				

				String register_yyz_number = et_yyz_number.getText().toString();
				String register_plate_number = et_plate_number.getText().toString();
				String register_chuzuche_company = et_company.getText().toString();
				String register_et_jialing = et_jialing.getText().toString();
				// The id number comes only from preferences, defaulting to empty; no id card photo
				// name is sent.
				String register_id_number = activity.prefs.getString(
						"register_id_number", "");
				
				
				
				// Photo names come from preferences, not the name fields checked on submit, so a
				// name held only on the Driver is sent as empty when its preference is missing.
				String register_xingshizheng_image_url = activity.prefs.getString(
						"register_xingshizheng_image", "");
				String register_jiashizheng_image_url = activity.prefs.getString(
						"register_jiashizheng_image", "");
				
				// Keeps only the text after the last slash: dir/sub/abc.png becomes abc.png, and
				// yyz.png is kept whole because lastIndexOf returns -1 and substring starts at 0.
				register_xingshizheng_image_url = register_xingshizheng_image_url
						.substring(register_xingshizheng_image_url
								.lastIndexOf("/") + 1);
				
				register_jiashizheng_image_url = register_jiashizheng_image_url
						.substring(register_jiashizheng_image_url
								.lastIndexOf("/") + 1);
				
				log("register_xingshizheng_image_url:"
						+ register_xingshizheng_image_url);
				
				log("register_jiashizheng_image_url:"
						+ register_jiashizheng_image_url);

				String urlStr = "https://api.example/taxi_driver/";
				urlStr = urlStr + "updateDriverIdentifiyInfo.faces";
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				
				// Every request carries driverId, identityCard and brandName; each enabled service
				// then appends its own fields.
				pairs.add(new BasicNameValuePair("driverId",activity.getCurDriver().getId()+""));
				pairs.add(new BasicNameValuePair("identityCard",register_id_number));
				pairs.add(new BasicNameValuePair("brandName",et_brand.getText().toString()));//品牌
				
				// Services are not exclusive, so names can repeat: with isZcService and
				// isDjService both set, jiashizhengImgName is added twice with the same value.
				if(openZhuanche)
				{
					pairs.add(new BasicNameValuePair("carTypeId",carTypeId));
					pairs.add(new BasicNameValuePair("xingshizhengImgName",register_xingshizheng_image_url));
					pairs.add(new BasicNameValuePair("jiashizhengImgName",register_jiashizheng_image_url));
					pairs.add(new BasicNameValuePair("carNumber",register_plate_number));
					
				}
				
				if(openChuzuche)
				{
					pairs.add(new BasicNameValuePair("jiashizhengImgName",register_jiashizheng_image_url));
					pairs.add(new BasicNameValuePair("permitNumber",register_yyz_number));
					pairs.add(new BasicNameValuePair("companyName",register_chuzuche_company));
					pairs.add(new BasicNameValuePair("carNumber",register_plate_number));
				}
				
				if(openPinche)
				{
					pairs.add(new BasicNameValuePair("xingshizhengImgName",register_xingshizheng_image_url));
					pairs.add(new BasicNameValuePair("jiashizhengImgName",register_jiashizheng_image_url));
					pairs.add(new BasicNameValuePair("carNumber",register_plate_number));
				}
				
				if(openDaijia)
				{
					pairs.add(new BasicNameValuePair("jiashizhengImgName",register_jiashizheng_image_url));
					pairs.add(new BasicNameValuePair("jialing",register_et_jialing));
				}
				
				

				return Utils
						.doHttpPost(DriveIdentifyInfo.this.activity, urlStr, pairs);
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Cancelling the dialog cancels the task but keeps mTaskUpdate set; the next
				// submit cancels it again before replacing it.
				mProgressDialog = ProgressDialog.show(
						DriveIdentifyInfo.this.activity, null, "正在保存，请稍候…", false,
						true, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (mTaskUpdate != null) {
									mTaskUpdate.cancel(true);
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

				String resultCode = null;
				try {
					resultCode = result.getString("Result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!TextUtils.isEmpty(resultCode)
						&& !TextUtils.equals(resultCode, "server_error")) {
					if (TextUtils.equals(resultCode, "network_error")) {
						Utils.toastNetworkError(DriveIdentifyInfo.this.activity);
					} else if (TextUtils.equals(resultCode, "OK")) {

						String retMsg = null;
						try {

							// A driver object in the reply becomes the current Driver and is saved
							// locally; without one the existing Driver stays.
							if (result.has("driver")) {
								log("###json.driver==" + result.getJSONObject("driver"));
								Driver driver = new Driver(
										result.getJSONObject("driver"));

								DriveIdentifyInfo.this.activity.setCurDriver(driver);

								DriveIdentifyInfo.this.activity.saveDriverToLocal(driver);
							}

							retMsg = result.getString("Msg");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The fragment is removed on OK even if parsing the driver object threw,
						// since that exception is caught above.
						activity.removeFragment(DriveIdentifyInfo.this);
						Utils.toast(DriveIdentifyInfo.this.activity,
								"保存成功！", Toast.LENGTH_LONG);

					} else {

						// Any other non-empty code is itself shown as the toast text.
						Utils.toast(DriveIdentifyInfo.this.activity, resultCode,
								Toast.LENGTH_LONG);
					}
				} else {
					// Result为空或"server_error"
					Utils.toastServerError(DriveIdentifyInfo.this.activity);
				}
			}
		}

}
