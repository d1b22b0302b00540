/*
 * Settings form for an off-car order. It prefills a phone number from prefs, or from the device
 * when none is saved. Saving checks the length, stores the number and calls
 * runTaskSetDriverRarelyDuty(0) on the Settings fragment, which is found by its class-name tag.
 */
package com.evdevik.android.taxi.driver.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditText;

public class OffCarOrder extends Fragment {
	private ActivityMain activity;
	private Settings settingsFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		settingsFragment = (Settings) getFragmentManager().findFragmentByTag(Settings.class.getName());
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.settings_off_car_order, container, false);

		final ViewEditText etPhoneNum = (ViewEditText) layout.findViewById(R.id.et_phone_num);
		String phoneNum = activity.prefs.getString("settings_offcar_phone_num", "");
		// Only when no number has been saved is the device's own number used.
		if (TextUtils.isEmpty(phoneNum)) {
			phoneNum = Utils.getPhoneNum(activity);
		}
		etPhoneNum.setText(phoneNum);
		// The keyboard opens immediately so the number can be edited.
		activity.showSoftKeyboard(etPhoneNum);

		layout.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNum = etPhoneNum.getText().toString();
				// Only the length is checked: "1381234567" (10 characters) is rejected, while any
				// string of 11 or more characters passes.
				if (phoneNum.length()<11) {
					Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
					return;
				}
				activity.prefs.edit().putString("settings_offcar_phone_num", phoneNum).commit();

				// 0 = off-car order
				settingsFragment.runTaskSetDriverRarelyDuty(0);
			}
		});
		return layout;
	}

}
