/*
 * Lets the driver photograph a passenger's lost item and send a report. The photo button starts
 * the camera with REQUEST_CODE_TAKE_PHOTO. onActivityResult saves the returned bitmap to a private
 * file and shows it in iv. The confirm button opens a result dialog whose confirm button counts
 * down from 10 through mHandler, then closes the dialog. Every way out of the dialog cancels and
 * nulls the shared timer. onPause puts back the InfoCenter tab title.
 */
package com.evdevik.android.taxi.driver.info_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class ReportMissings extends Fragment {

	private ActivityMain activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.info_center_report_missings,
				container, false);
		layout.findViewById(R.id.btn_take_photo).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// Launched from this fragment, so the result returns to this fragment's
						// onActivityResult with code 201.
						startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
					}
				});
		iv = (ImageView) layout.findViewById(R.id.iv_image);
		layout.findViewById(R.id.btn_enter).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Always passes false, so the dialog always shows the failure text.
						showDialog(false);
					}
				});
		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (ActivityMain) getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		log("onPause()");
		
		// Restore the title of the info center's current tab
		Fragment fragment = getFragmentManager().findFragmentByTag(
				InfoCenter.class.getName());
		if (fragment != null) {
			InfoCenter infoCenter = (InfoCenter) fragment;
			int currentItem = infoCenter.mPager.getCurrentItem();
			TextView tab = (TextView) infoCenter.tabs.getChildAt(currentItem * 2);
			if (tab != null) {
				String title = tab.getText().toString();
				activity.setTitle(title);
			}
		}
	}

	private ImageView iv;

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismisses any open dialog and stops the timer, so no further countdown messages are
		// sent.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}

	}

	/**
	 * Turns each WHAT_COUNT_DOWN message into a button label: arg1 > 0 shows the seconds left in
	 * brackets, and 0 restores the plain label and closes the dialog.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_COUNT_DOWN:
				if (btnDialogEnter == null) {
					return;
				}
				int countDown = msg.arg1;
				if (countDown > 0) {
					btnDialogEnter.setText("确认（" + countDown + "）");
				} else {
					btnDialogEnter.setText("确认");
					// Dismissing fires the dismiss listener set in showDialog, which cancels and
					// clears mCountDownTimer.
					dialog.dismiss();
				}
				break;
			}
		}
	};

	private CountDownTimer mCountDownTimer;
	private AlertDialog dialog;
	/**
	 * Message code for countdown updates; it only needs to differ from other what values sent to
	 * mHandler.
	 */
	private final static int WHAT_COUNT_DOWN = 101;
	private Button btnDialogEnter;

	/**
	 * 弹出对话框
	 */
	@SuppressLint("NewApi")
	private void showDialog(final boolean suc) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity,
					AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}

		View layout = activity.getLayoutInflater().inflate(
				R.layout.dialog_layout, null);

		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}
			}
		});

		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		// suc picks one of two texts: the success text when true, the failure text when false.
		tvQuestion.setText(suc ? "上报成功" : "上报失败");

		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		// Hidden, so confirm and close are the only buttons the user sees.
		btnDialogCancel.setVisibility(View.GONE);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Kept in a field so mHandler can update this dialog's confirm label on each tick.
		btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}
			}
		});
		// Cancelling (for example with the back key) also stops the timer; without this and the
		// dismiss listener, ticks would keep arriving for a closed dialog.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow()
				.setLayout(
						(int) (activity.mDisplayMetrics.widthPixels * 0.8f),
						ViewGroup.LayoutParams.WRAP_CONTENT);

		// Stops any timer left from an earlier dialog so two timers never update the same button.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		// Counts down on the confirm button, then dismisses the dialog
		mCountDownTimer = new CountDownTimer(10 * 1000 + 100, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
				// Whole seconds left, rounded down, e.g. 9,100 ms gives 9.
				msg.arg1 = (int) (millisUntilFinished / 1000);
				mHandler.sendMessage(msg);
			}

			@Override
			public void onFinish() {
				Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
			}
		};
		mCountDownTimer.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_CODE_TAKE_PHOTO) {

			if (data != null) {
				// With no output URI set, the camera app returns a small bitmap under the "data"
				// extra; a missing intent or bitmap leaves the screen unchanged.
				Bitmap bm = data.getParcelableExtra("data");
				if (bm != null) {

					FileOutputStream outputStream = null;
					try {

						String tempImage = "report_missings.png";

						// MODE_PRIVATE writes into the app's internal storage and replaces the
						// file from any earlier photo.
						outputStream = activity.openFileOutput(tempImage,
								Context.MODE_PRIVATE);

						// Compresses as JPEG at quality 50; the result is only logged, and the
						// preview below is shown even if saving failed.
						boolean compressRs = bm
								.compress(Bitmap.CompressFormat.JPEG, 50,
										outputStream);

						log("保存到内部存储：" + compressRs);

						outputStream.close();
					} catch (Exception e) {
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

					// iv is null until onCreateView has run, so the preview is skipped when there
					// is no view yet.
					if (iv != null) {
						iv.setImageBitmap(bm);
						iv.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	private static final int REQUEST_CODE_TAKE_PHOTO = 201;

	private void log(String msg) {
		Log.d(getClass().getSimpleName(), msg);
	}
}
