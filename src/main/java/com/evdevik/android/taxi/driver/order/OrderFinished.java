/*
 * Shows the bill for a finished order. The view holds a QR code image inside a sliding drawer, and
 * the drawer's handle hint text changes as the drawer opens or closes. A detail panel swallows
 * touches so they never reach the views underneath. The drawer is opened while the view is built,
 * and the enter button only puts up a progress dialog. A confirm dialog kept in a field closes
 * through its own buttons or in onDestroy, and its confirm button asks the host activity to remove
 * this fragment.
 */
package com.evdevik.android.taxi.driver.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.MultiDirectionSlidingDrawer;
import com.evdevik.android.taxi.driver.driver_utils.Utils;

/**
 * 订单完成，显示账单
 *
 */
public class OrderFinished extends Fragment{
	/**
	 * Set in onCreate by casting getActivity(), so this fragment must be hosted by ActivityMain;
	 * the dialogs use it as their context and it removes the fragment on confirm.
	 */
	private ActivityMain activity;
	private RelativeLayout layoutOrderDetail;
	/**
	 * Confirm dialog built by showDialogConfirmCancel; onDestroy dismisses it and clears the
	 * field.
	 */
	private AlertDialog dialog;
	
	/**
	 * Each click on the enter button shows a new progress dialog and overwrites this reference.
	 */
	private ProgressDialog mProgressDialog;
	
	private Button btnEnter;
	
	private ImageView ivBarCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate(" + savedInstanceState + ")");
		
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		
		View layout = inflater.inflate(R.layout.order_finished, container,false);
		
		ivBarCode = (ImageView)layout.findViewById(R.id.iv_bar_code);
		// Utils.createQrCode may return null; in that case the image view keeps whatever the
		// layout gives it.
		Bitmap bmBarcode = Utils.createQrCode("￥200.5元");
		if(bmBarcode != null){
			ivBarCode.setImageBitmap(bmBarcode);
		}
		
		layoutOrderDetail = (RelativeLayout) layout.findViewById(R.id.layout_order_detail);
		// 消费触摸事件，不传给下层
		layoutOrderDetail.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		btnEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No work in this fragment ends the wait, so the driver ends it with Back (the
				// dialog stays cancelable); a touch outside it does not.
				mProgressDialog = ProgressDialog.show(activity,null,"正在操作，请稍候…",
						false,true,new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {}
						});
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
		});
		
		final TextView tvHanderHint = (TextView)layout.findViewById(R.id.tv_handler_hint);
		final MultiDirectionSlidingDrawer drawer = (MultiDirectionSlidingDrawer) layout.findViewById(R.id.drawer);
		// While closed, the hint asks the driver to slide down for the fees; while open, it asks
		// them to slide up for the QR code.
		drawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				tvHanderHint.setText("下滑查看费用");
			}
		});
		drawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				tvHanderHint.setText("上滑查看二维码");
			}
		});
		// Both listeners are set before this call, so the drawer starts opened with the listeners
		// already in place.
		drawer.open();
		
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		
		// A confirm dialog still showing is closed here so it does not outlive the fragment, and
		// the field is cleared so the dialog is not held afterwards.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		log("onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		log("onPause");
	}

	private void log(String msg) {
		Log.e("Map", msg);
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	@SuppressLint("NewApi")
	private void showDialogConfirmCancel(int value) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// THEME_DEVICE_DEFAULT_DARK is passed only from API 14 upward, where this two-argument builder exists;
			// older devices use the default theme.
			dialog = new AlertDialog.Builder(activity,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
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
			}
		});
		
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("取消订单将降低您的信誉度，是否取消？");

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
				dialog.dismiss();
				
				activity.removeFragment(OrderFinished.this);
			}
		});

		dialog.setView(layout);
		dialog.show();
		// Width is 80% of the screen width, so a 1080 px wide display gives 864 px. The call comes
		// after show() so that the size applies to the window that is now showing.
		dialog.getWindow().setLayout(
				(int) (activity.mDisplayMetrics.widthPixels * 0.8f),
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

}
