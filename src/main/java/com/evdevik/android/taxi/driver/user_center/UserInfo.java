/*
 * Shows a read-only profile of the driver from registration values stored in the hosting
 * activity's preferences: name, phone number, company name, the register_yyz_number value and the
 * portrait. A button calls the customer-service number held in string resources.
 */
package com.evdevik.android.taxi.driver.user_center;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Utils;

/**
 * 用户信息
 *
 */
public class UserInfo extends Fragment {
	private ActivityMain activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.user_center_user_info, container, false);
		
		//显示司机姓名
		String driverName = activity.prefs.getString("register_name", "");
		TextView tvName = (TextView) layout.findViewById(R.id.tv_name);
		tvName.setText(driverName);
		//显示司机手机号
		String phoneNum = activity.prefs.getString("register_phone_num", "");
		TextView tvPhoneNum = (TextView) layout.findViewById(R.id.tv_phone_num);
		tvPhoneNum.setText(phoneNum);
		//公司名称
		String companyName = activity.prefs.getString("register_company_name", "");
		TextView tvCompanyName = (TextView) layout.findViewById(R.id.tv_company_name);
		tvCompanyName.setText(companyName);
		//营运证号
		String yyzNumber = activity.prefs.getString("register_yyz_number", "");
		TextView tvYYZNumber = (TextView) layout.findViewById(R.id.tv_yyz_number);
		tvYYZNumber.setText(yyzNumber);
		
		//显示司机头像
		String portraitImage = activity.prefs.getString("register_portrait_image", "");
		// When no bitmap is returned, the ImageView keeps whatever image the layout defines.
		Bitmap bm = Utils.getBitmap(activity, portraitImage);
		ImageView ivPortrait = (ImageView) layout.findViewById(R.id.iv_portrait);
		if(bm != null){
			ivPortrait.setImageBitmap(bm);
		}
		
		//拨打客服电话
		layout.findViewById(R.id.iv_call_service).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String serviceNumber = activity.getResources().getString(R.string.service_number);
				// ACTION_CALL places the call at once instead of opening the dialer, which Android
				// allows only when the app holds the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL);
				Uri data = Uri.parse("tel:" + serviceNumber);
				intent.setData(data);
				activity.startActivity(intent);
			}
		});
		
		return layout;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here because onCreate runs before onCreateView, which reads activity.prefs.
		this.activity = (ActivityMain) getActivity();
	}
}
