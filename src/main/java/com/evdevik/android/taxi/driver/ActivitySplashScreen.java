/*
 * Runs the launch screen. It counts starts and stops at an expiry notice once the configured demo
 * date has passed; otherwise it checks runtime permissions and fetches system parameters and the
 * latest version from the server. The version answer either continues through goHead and
 * initDynamic to startManiActivity, or opens an upgrade dialog. That dialog downloads an APK on a
 * worker thread and reports progress to mHandler. It offers the APK for install only when its
 * package name and signatures match this app. The checking dialog, mTaskGetVersion and the
 * download loader are shared between these paths.
 */
package com.evdevik.android.taxi.driver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.downloader.DownloadProgressListener;
import com.evdevik.android.taxi.driver.driver_utils.downloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ActivitySplashScreen extends Activity {
	/**
	 * Published once at the start of the version request; onProgressUpdate ignores it.
	 */
	private static final int TOAST_MSG = 1;
	/**
	 * Kept so that cancelling the checking dialog, or destroying the screen, can stop the request.
	 */
	private TaskGetVersion mTaskGetVersion;
	/**
	 * Upgrade dialog; the download callback sets it to null once the file is complete.
	 */
	private AlertDialog dialog;
	private Button btnUpgradeCancel;
	private ProgressBar progressBarUpgrade;
	private TextView tvUpgradeProgress;
	/**
	 * Message code for download percentages, which travel in arg1 to mHandler.
	 */
	private final int WHAT_UPGRADE_PROGRESS = 101;
	/**
	 * A new download first exits any previous loader; the cancel button and both failure callbacks
	 * also exit it.
	 */
	private FileDownloader loader;
	private ProgressDialog mProgressDialog;
	/**
	 * Filled in onCreate and used to size the upgrade dialog.
	 */
	public DisplayMetrics mDisplayMetrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		myApp = (DriverApp) getApplication();
		preference = getSharedPreferences(getResources().getString(
				R.string.app_name), MODE_PRIVATE);

		// Every launch adds one, so the very first launch reads 0 and stores 1, which
		// startManiActivity uses to choose the next screen.
		int startCount = preference.getInt("start_count", 0);
		preference.edit().putInt("start_count", startCount + 1).apply();

		// 检查软件是否过期
		try {
			Date nowdate = new Date();
			String demoDate = getResources().getString(R.string.demo_date);
			// An empty demo_date turns the expiry check off.
			if (demoDate.length() > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date d = sdf.parse(demoDate);
				// If the date lies before now, the expiry layout is shown and onCreate returns
				// before permissions, parameters or version are requested, leaving the user on
				// this screen.
				boolean flag = d.before(nowdate);
				if (flag)
				{
					// 软件到期啦
					findViewById(R.id.demolayout).setVisibility(View.VISIBLE);
					return;
				}
			}
		} catch (ParseException e) {
			// An unparsable date is only logged, and the launch continues as if it had not
			// expired.
			e.printStackTrace();
		}
		// Permissions are checked after the expiry check and before the version check below; when
		// all are already granted this opens ActivityMain after a 1.5 s sleep on the UI thread.
		initDynamic();

		// The back key can cancel this dialog, which stops the version task; the parameter request
		// keeps running.
		mProgressDialog = ProgressDialog.show(this, null, "正在检查更新，请稍候…", false,
				true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mTaskGetVersion != null) {
							mTaskGetVersion.cancel(true);
						}
					}
				});

		// 取得系统参数
		GetSysParamsTask sysParamsTask = new GetSysParamsTask();
		// Its only effect is the md5key stored on the application; nothing waits for it.
		sysParamsTask.execute();

		// 检查版本更新
		mTaskGetVersion = new TaskGetVersion();
		mTaskGetVersion.execute();

	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.resumePush(this);
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@SuppressLint("NewApi")
	private void showDialogUpgrade(final String newVersionName,
			String intro, String fileSize, final String downloadURL) {
		// custom dialog
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(this).create();
		}
		View layout = getLayoutInflater().inflate(R.layout.dialog_layout_upgrade, null);
		// layout_1 holds the offer and its buttons, and layout_2 the progress view; the enter,
		// cancel and failure paths swap their visibility.
		final LinearLayout layout1 = (LinearLayout) layout
				.findViewById(R.id.layout_1);
		final LinearLayout layout2 = (LinearLayout) layout
				.findViewById(R.id.layout_2);

		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		// Closing only dismisses, unlike the cancel button, which also continues the launch.
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvNewVersionName = (TextView) layout
				.findViewById(R.id.tv_version_name);
		tvNewVersionName.setText(newVersionName);
		TextView tvFileSize = (TextView) layout.findViewById(R.id.tv_file_size);
		tvFileSize.setText(fileSize);

		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText(intro);

		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
				goHead();
			}
		});

		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				layout1.setVisibility(View.GONE);
				layout2.setVisibility(View.VISIBLE);
				// The download is started from a worker thread, so view changes in its callbacks
				// go through runOnUiThread or mHandler.
				new Thread() {
					public void run() {
						final File dir = getApplicationContext().getExternalFilesDir(
								null);
						if (loader != null) {
							loader.exit();
							loader = null;
						}
						// Writes driver.apk into the app's external files directory; the same path
						// is rebuilt below for the signature check.
						loader = new FileDownloader(ActivitySplashScreen.this,
								downloadURL, dir, "driver.apk", 1);
						loader.download(new DownloadProgressListener() {
							public void onDownloadSize(long size) {
								log("onDownloadSize(" + size + ")");
								int fileSize = loader.getFileSize();

								log("fileSize:" + fileSize);
								// Percent of bytes received. For example, 512000 of 2048000 bytes
								// gives 25; the multiplication is done in long before the cast.
								int progress = (int) (100 * size / fileSize);
								// Only an exact byte match counts as complete. The dialog then
								// goes away, and the file is either offered for install or, when
								// its signatures differ, deleted with a failure toast.
								if (size == fileSize) {
									if (dialog != null) {
										dialog.dismiss();
										dialog = null;
									}
									String apkPath = dir.getAbsolutePath()
											+ File.separator
											+ "driver.apk";
									if (isSignedLikeThisApp(apkPath)) {
										Utils.showInstall(ActivitySplashScreen.this,
												apkPath);
									} else {
										new File(apkPath).delete();
										Utils.toast(ActivitySplashScreen.this, "下载失败！", Toast.LENGTH_SHORT);
									}
								}
								// Progress, including the final 100, is sent after the completion
								// handling.
								Message msg = mHandler.obtainMessage(WHAT_UPGRADE_PROGRESS);
								msg.arg1 = progress;
								msg.sendToTarget();
							}

							@Override
							public void onDownloadingInterrupted() {
								// Both failure callbacks exit the loader, show a toast and switch
								// the dialog back to the offer, so the user can retry or decline.
								if (loader != null) {
									loader.exit();
								}
								Utils.toast(ActivitySplashScreen.this, "下载失败！", Toast.LENGTH_SHORT);
								runOnUiThread(new Runnable() { public void run() {
									layout1.setVisibility(View.VISIBLE);
									layout2.setVisibility(View.GONE);
								}});
							}

							@Override
							public void onDownloadStartError() {
								if (loader != null) {
									loader.exit();
								}
								Utils.toast(ActivitySplashScreen.this, "下载失败！", Toast.LENGTH_SHORT);
								runOnUiThread(new Runnable() { public void run() {
									layout1.setVisibility(View.VISIBLE);
									layout2.setVisibility(View.GONE);
								}});
							}
						});
					}
				}.start();
			}
		});

		progressBarUpgrade = (ProgressBar) layout
				.findViewById(R.id.progressBar_upgrade);
		tvUpgradeProgress = (TextView) layout
				.findViewById(R.id.tv_upgrade_progress);
		btnUpgradeCancel = (Button) layout.findViewById(R.id.btn_cancel2);
		btnUpgradeCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling during a download stops the loader, resets the panels and dismisses
				// the dialog without continuing the launch.
				if (loader != null) {
					loader.exit();
				}
				layout1.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.GONE);
				dialog.dismiss();
			}
		});

		dialog.setView(layout);

		dialog.show();
		// Width is 80% of the screen; for example, 1080 px gives 864 px, and the height follows
		// the content.
		dialog.getWindow().setLayout((int) (mDisplayMetrics.widthPixels * 0.8f), // 宽度为屏幕宽度的0.8倍
				LayoutParams.WRAP_CONTENT);
	}

	private void log(String msg) {
		Log.d(this.getClass().getSimpleName(), msg);
	}

	/**
	 * Returns true only when the archive parses, declares this app's package name and carries the
	 * same set of signatures as the installed app; comparing sets makes their order irrelevant.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (current.signatures == null || current.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(current.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Continues the launch on a new thread, so the 1.5 s sleep in startManiActivity does not block
	 * the UI thread on this path.
	 */
	public void goHead() {
		new Thread() {
			@Override
			public void run() {
				initDynamic();
			}
		}.start();
	}

	private int SHOW_DIALOG = 1;
	private final int DISS_DIALOG = 2;
	/**
	 * Bound to the looper of the thread that constructs the activity; returning false lets
	 * Handler's own handleMessage run after this callback.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Closes the update-check dialog once an OK version answer has been acted on.
			case DISS_DIALOG:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				break;
			case WHAT_UPGRADE_PROGRESS:
				int progress = msg.arg1;
				// These views exist only after showDialogUpgrade has run, hence the null checks.
				if (tvUpgradeProgress != null) {
					tvUpgradeProgress.setText(progress + "%");
				}
				if (progressBarUpgrade != null) {
					progressBarUpgrade.setProgress(progress);
				}
				break;
			}
			return false;
		}
	});

	public void startManiActivity() {
		// Keeps the splash visible for 1.5 s on whichever thread calls this method.
		SystemClock.sleep(1500);
		// The first launch (start_count 1) shows the guide, which then opens ActivityMain.
		Intent intent = new Intent(this, preference.getInt("start_count", 0) == 1 ? ActivityGuide.class : ActivityMain.class);
		startActivity(intent);
		finish();
	}

	// 动态权限
	private static final int REQUESTION_CODE = 1;
/**
 * All four are requested together whenever any one of them is missing.
 */
private String[] permissions = new String[] { Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.READ_SMS, Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Rebuilt by each initDynamic call; only whether it is empty is used.
	 */
	private List<String> permissionList = new ArrayList<String>();
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUESTION_CODE:
				// Only the first result, phone state in the requested order, decides; on refusal
				// nothing further happens and the user stays on this screen.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startManiActivity();
				} else {
					Log.e("XXW", "permission");
				}
				break;
			default:
				break;
		}
	}

	private void initDynamic() {
		permissionList.clear();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				// 未授权
				permissionList.add(permission);
			}
		}
		//检测是否有未授权的权限
		if (!permissionList.isEmpty()) {
			// The full array is requested, not just the missing entries; the answer arrives in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, permissions, REQUESTION_CODE);
		} else {
			startManiActivity();
		}
	}



	private DriverApp myApp;

	private SharedPreferences preference;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// A version answer arriving after this would show its dialog on a finished screen.
		if (mTaskGetVersion != null) {
			mTaskGetVersion.cancel(true);
		}
	}

	/**
	 * Fetches system parameters: any response other than the literal error is parsed as JSON, and
	 * its md5key, when present, is stored on the application. Failures are only logged, and the
	 * task always returns null.
	 */
	private class GetSysParamsTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				Void... params) {

			
			HttpClient httpclient = new DefaultHttpClient();
			String url = "https://" + BuildConfig.HTTP_URL + "/taxi_passenger/getSysParams.faces";
			HttpGet request = new HttpGet(url);

			String response;
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				response = httpclient.execute(request, responseHandler);
				response = response.trim();
				// Trimming first lets the error marker match despite surrounding whitespace.
				if (!response.equals("error")) {
					JSONObject jsonObj = new JSONObject(response);
					if (jsonObj.has("md5key")) {
						myApp.setMd5Key(jsonObj.getString("md5key"));
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}


			return null;
		}

	}


	// 检测更新版本的线程
	private class TaskGetVersion extends
			AsyncTask<Integer, Integer, JSONObject> {

		/**
		 * Runs in the background; the JSON from Utils.doHttpGet is read by onPostExecute on the UI
		 * thread.
		 */
		protected JSONObject doInBackground(Integer... params) {

			publishProgress(TOAST_MSG);
			String url = "https://" + BuildConfig.HTTP_URL + "/taxi_driver/getVesion.faces";
			JSONObject result = Utils.doHttpGet(ActivitySplashScreen.this, url);

			return result;
		}

		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			String resultCode = null;
			try {
				// Result picks the branch: empty or server_error and network_error each show a
				// toast, OK reads Msg, and any other value does nothing.
				resultCode = result.getString("Result");
				if (TextUtils.isEmpty(resultCode)
						|| TextUtils.equals(resultCode, "server_error")) {
					Utils.toastServerError(ActivitySplashScreen.this);
				} else if (TextUtils.equals(resultCode, "network_error")) {
					Utils.toastNetworkError(ActivitySplashScreen.this);
				} else if (TextUtils.equals(resultCode, "OK")) {
					// Msg must carry VersionNo, Introductions, DownloadHttp and FileSize; a
					// missing key throws into the catch, which toasts the Result code.
					JSONObject msg = result.getJSONObject("Msg");
					final String newVersionName = msg.getString("VersionNo");
					String intro = msg.getString("Introductions");
					final String downloadURL = msg.getString("DownloadHttp");
					String fileSize = msg.getString("FileSize");
					String curVersionName = Utils.getPackageInfo(ActivitySplashScreen.this).versionName;//版本号
					String version = msg.getString("VersionNo");//最新版本号

					if (newVersionName != null){
                        // Versions are compared part by part as numbers, e.g. "1.10.0" is newer
                        // than "1.9.1"; a non-numeric name throws into the catch below.
                        log("curVersionName-=="+curVersionName);
                        log("version-=="+version);
                        // An equal or newer installed version continues the launch; an older one
                        // offers the upgrade.
                        if (Utils.compareVersion(curVersionName, version)>= 0){				// 无新版，自动登陆
                            goHead();
                        }else {
                            showDialogUpgrade(newVersionName, intro, fileSize, downloadURL);
                        }
                        mHandler.sendEmptyMessage(DISS_DIALOG);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The toast shows the Result code, which is null if reading it failed.
				Utils.toast(ActivitySplashScreen.this, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
}
