/*
 * Settings screen that shows the installed version and, on tap, checks the server for a newer
 * release. TaskGetVersion fetches the version JSON in the background. If the server version is
 * newer, showDialogUpgrade opens a dialog whose confirm button starts a thread that downloads the
 * APK with FileDownloader. That thread reports percent progress through mHandler to the main
 * thread and launches the installer when the file is complete. The dialog, the loader and the
 * progress views are fields shared by the dialog callbacks, the download thread and the handler.
 */
package com.evdevik.android.taxi.driver.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.downloader.DownloadProgressListener;
import com.evdevik.android.taxi.driver.driver_utils.downloader.FileDownloader;

import java.io.File;

import org.json.JSONObject;

public class About extends Fragment{
	/**
	 * Set in onCreate and used by the views, the AsyncTask and the download thread alike.
	 */
	private ActivityMain activity;
	/**
	 * Only one version check runs at a time; a new tap cancels the previous one.
	 */
	private TaskGetVersion mTaskGetVersion;
	/**
	 * Replaced for each download; the earlier instance is exited first.
	 */
	private FileDownloader loader;
	private AlertDialog dialog;

	private TextView tvUpgradeProgress;
	private ProgressBar progressBarUpgrade;
	private Button btnUpgradeCancel;
	private final int WHAT_UPGRADE_PROGRESS = 101;
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * progress sent from the download thread is applied on that thread.
	 */
	private Handler mHandler =  new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_UPGRADE_PROGRESS:
				int progress = msg.arg1;
				// Both views exist only after showDialogUpgrade has inflated the dialog; before
				// that, progress messages are dropped.
				if (tvUpgradeProgress!=null) {
					tvUpgradeProgress.setText(progress+"%");
				}
				if (progressBarUpgrade!=null) {
					progressBarUpgrade.setProgress(progress);
				}
				break;

			default:
				break;
			}
		}
	};
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host activity to be ActivityMain; any other host throws
		// ClassCastException.
		activity = (ActivityMain) getActivity();
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.settings_about, container, false);

		TextView tvVersion = (TextView) layout.findViewById(R.id.tv_version);
		String versionName = Utils.getPackageInfo(activity).versionName;
		tvVersion.setText("V"+versionName);

		layout.findViewById(R.id.layout_check_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTaskGetVersion!=null) {
					// cancel(true) may interrupt the running request; the reference is then
					// replaced by a fresh task.
					mTaskGetVersion.cancel(true);
					mTaskGetVersion = null;
				}
				mTaskGetVersion = new TaskGetVersion();
				mTaskGetVersion.execute();
			}
		});

		return layout;
	}

	@SuppressLint("NewApi")
	private void showDialogUpgrade(String newVersionName,String intro,String fileSize,final String downloadURL) {
		// The dark device-default theme is used only on API 14 and later; older devices get the
		// builder's default theme.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity,AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		}else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		// layout_1 holds the prompt and layout_2 the progress bar; the dialog switches between
		// them by toggling their visibility.
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout_upgrade, null);
		final LinearLayout layoutPrompt = (LinearLayout) layout.findViewById(R.id.layout_1);
		final LinearLayout layoutProgress = (LinearLayout) layout.findViewById(R.id.layout_2);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvNewVersionName = (TextView) layout.findViewById(R.id.tv_version_name);
		tvNewVersionName.setText(newVersionName);
		TextView tvFileSize = (TextView) layout.findViewById(R.id.tv_file_size);
		tvFileSize.setText(fileSize);
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText(intro);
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
				layoutPrompt.setVisibility(View.GONE);
				layoutProgress.setVisibility(View.VISIBLE);
				// The download is started off the main thread, and the listener callbacks run off
				// it too, so UI changes go through mHandler or runOnUiThread.
				new Thread(){
					@Override
					public void run() {
						final File dir = activity.getApplicationContext().getExternalFilesDir(null);
						// Any earlier download is stopped before a new loader is created.
						if (loader!=null) {
							loader.exit();
							loader = null;
						}
						// The APK is saved under the fixed name driver.apk in the app's external
						// files directory, so each download targets the same path.
						loader = new FileDownloader(activity, downloadURL, dir, "driver.apk", 1);
						loader.download(new DownloadProgressListener() {
							@Override
							public void onDownloadSize(long size) {
								log("onDownloadSize(" + size+")");
								int fileSize = loader.getFileSize();
								log("fileSize:"+fileSize);
								// Multiplying in long avoids int overflow for large files; for
								// example, 2,500,000 of 5,000,000 bytes gives
								// (100*2,500,000)/5,000,000 = 50.
								int progress = (int)((100*size)/(fileSize));
								// Completion is recognised only when the downloaded size equals
								// the reported file size exactly; the progress message is still
								// sent after the installer is launched.
								if (size==fileSize) {
									if (dialog!=null) {
										dialog.dismiss();
										dialog = null;
									}
									Utils.showInstall(activity, dir.getAbsolutePath() + File.separator +"driver.apk");
								}
								Message msg = mHandler.obtainMessage(WHAT_UPGRADE_PROGRESS);
								msg.arg1 = progress;
								msg.sendToTarget();
							}
							@Override
							public void onDownloadingInterrupted() {
								// On interruption the loader stops and the prompt view is restored
								// on the UI thread, so the user can try again.
								if (loader!=null) {
									loader.exit();
								}
								Utils.toast(activity, "下载失败！", Toast.LENGTH_SHORT);
								activity.runOnUiThread(new Runnable() { public void run() {
									layoutPrompt.setVisibility(View.VISIBLE);
									layoutProgress.setVisibility(View.GONE);
								}});
							}
							@Override
							public void onDownloadStartError() {
								if (loader!=null) {
									loader.exit();
								}
								Utils.toast(activity, "下载失败！", Toast.LENGTH_SHORT);
								activity.runOnUiThread(new Runnable() { public void run() {
									layoutPrompt.setVisibility(View.VISIBLE);
									layoutProgress.setVisibility(View.GONE);
								}});
							}
						});
					}
				}.start();
			}
		});
		progressBarUpgrade = (ProgressBar) layout.findViewById(R.id.progressBar_upgrade);
		tvUpgradeProgress = (TextView) layout.findViewById(R.id.tv_upgrade_progress);
		btnUpgradeCancel = (Button) layout.findViewById(R.id.btn_cancel2);
		// Cancelling during a download stops the loader, restores the prompt view and closes the
		// dialog.
		btnUpgradeCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loader!=null) {
					loader.exit();
				}
				layoutPrompt.setVisibility(View.VISIBLE);
				layoutProgress.setVisibility(View.GONE);
				dialog.dismiss();
			}
		});
		dialog.setView(layout);
		dialog.show();
		// Applied after show(), this sets the dialog width to 80% of the screen width; a 1080 px
		// screen gives 864 px.
		dialog.getWindow().setLayout((int)(activity.mDisplayMetrics.widthPixels*0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private class TaskGetVersion extends AsyncTask<Integer, Integer, JSONObject>{
		@Override
		protected JSONObject doInBackground(Integer... params) {
			// onProgressUpdate runs on the main thread, so publishing once here is what opens the
			// progress dialog.
			publishProgress(1);
			String url = "https://server.example/taxi_driver/getVesion.faces";
			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog can be cancelled; cancelling it cancels the task, and AsyncTask then
			// skips onPostExecute.
			mProgressDialog = ProgressDialog.show(activity, null, "正在检查更新，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskGetVersion!=null) {
						mTaskGetVersion.cancel(true);
					}
				}
			});
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog!=null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			String resultCode = null;
			try {
				// A null result or a missing key throws here and lands in the catch block, which
				// toasts resultCode, still null if this read failed.
				resultCode = result.getString("Result");
				// An empty code or server_error shows the server-error toast and network_error
				// shows the network-error toast. Any code other than OK ends without a message.
				if (TextUtils.isEmpty(resultCode)||TextUtils.equals(resultCode, "server_error")) {
					Utils.toastServerError(activity);
					return;
				}
				if (TextUtils.equals(resultCode, "network_error")) {
					Utils.toastNetworkError(activity);
					return;
				}
				if (TextUtils.equals(resultCode, "OK")) {
					JSONObject msg = result.getJSONObject("Msg");
					String newVersionName = msg.getString("VersionNo");
					String intro = msg.getString("Introductions");
					String downloadURL = msg.getString("DownloadHttp");
					String fileSize = msg.getString("FileSize");
					String version = msg.getString("VersionNo"); //1.0.1
					String curVersionName = Utils.getPackageInfo(activity).versionName;
					if (newVersionName!=null) {
						log("curVersionName-=="+curVersionName);
						log("version-=="+version);
						// A comparison of 0 or more means the installed version counts as current;
						// otherwise the upgrade dialog is offered.
						if (Utils.compareVersion(curVersionName, version)>=0) {
							Utils.toast(activity, "已是最新版", Toast.LENGTH_LONG);
						}else {
							showDialogUpgrade(newVersionName, intro, fileSize, downloadURL);
						}

					}
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}

	}
	private void log(String msg) {
		Log.d(getClass().getSimpleName(), msg);
	}
}
