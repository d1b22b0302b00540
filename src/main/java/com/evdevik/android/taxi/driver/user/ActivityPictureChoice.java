/*
 * A small chooser screen with three buttons: take a photo, pick from the gallery, or cancel. Both
 * picture buttons start an external activity through Utils, each with its own request code.
 * onActivityResult reads the bitmap from the returned intent's "data" extra and broadcasts it,
 * limited to this app's package, under the action the caller passed as the ReceiverCode extra. The
 * activity finishes after any result, so it handles a single pick.
 */
package com.evdevik.android.taxi.driver.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Utils;

/**
 * 从图库选择照片和照相界面
 * 
 */
public class ActivityPictureChoice extends Activity {

	/**
	 * The two request codes are handled the same way in onActivityResult; they only filter out
	 * unrelated results.
	 */
	private static final int REQUEST_CODE_CHOOSE_FROM_GALLERY = 201;
	private static final int REQUEST_CODE_TAKE_PHOTO = 202;
	
	private Button btnTakePhoto;
	private Button btnChoosePicture;
	private Button btnCancel;
	/**
	 * Action of the result broadcast; it stays empty when the caller passed no ReceiverCode extra.
	 */
	private String receiverCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_picture_choice);
		
		btnTakePhoto = (Button) findViewById(R.id.btn_take_photo);
		btnChoosePicture = (Button) findViewById(R.id.btn_choose);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		
		Intent intent = getIntent();
		if(intent.getStringExtra("ReceiverCode") != null){
			receiverCode = intent.getStringExtra("ReceiverCode");
		}
		
		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 使用系统照相程序
				Utils.takePhoto(ActivityPictureChoice.this, REQUEST_CODE_TAKE_PHOTO);
			}
		});
		
		btnChoosePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 从相册中选择
				Utils.chooseFromGallery(ActivityPictureChoice.this, REQUEST_CODE_CHOOSE_FROM_GALLERY);
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();			
			}
		});
		

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		log("onActivityResult(" + requestCode + "," + resultCode + "," + intent + ")");
		if ((requestCode == REQUEST_CODE_CHOOSE_FROM_GALLERY || requestCode == REQUEST_CODE_TAKE_PHOTO)
				&& resultCode == RESULT_OK) {
			// The bitmap is read first through the extras bundle, then through getParcelableExtra
			// if that gave null.
			Bitmap bm = (Bitmap) intent.getExtras().get("data");
			if (bm == null) {
				bm = intent.getParcelableExtra("data");
			}
			log("receiverCode:"+receiverCode);
			Intent receiverIntent = new Intent(receiverCode);
			// setPackage limits delivery to receivers in this app.
			receiverIntent.setPackage(getPackageName());
			receiverIntent.putExtra("data",bm);
			sendBroadcast(receiverIntent);
		}
		// Outside the if, so cancelled or unrelated results also close the screen.
		finish();
	}

	private void log(final String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}

}
