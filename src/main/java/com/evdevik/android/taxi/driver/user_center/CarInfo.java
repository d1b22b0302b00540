/*
 * Hosts a two-page ViewPager with basic car information and device status, plus a password dialog
 * that unlocks more of the basic info. The dialog checks the entered length first. TaskLogin then
 * encrypts and URL-encodes the password and sends it over HTTPS with the phone number and company
 * stored in preferences. A result of OK closes the dialog and switches CarBasicInfo to its
 * post-check list, and other results show a toast. The task and its progress dialog are held in
 * fields so onDestroy can cancel and dismiss them.
 */
package com.evdevik.android.taxi.driver.user_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CarInfo extends Fragment {

	private ViewPager mPager;
	/**
	 * Page fragments are built once in onCreate and handed out by MyViewPagerAdapter, so page 0 is
	 * CarBasicInfo and page 1 is CarDeviceStatus.
	 */
	private ArrayList<Fragment> listFragment = new ArrayList<Fragment>();

	private CarBasicInfo mFragmentCarBasicInfo;
	private CarDeviceStatus mFragmentCarDeviceStatus;
	private ActivityMain activity;

	private AlertDialog dialog;
	private ProgressDialog mProgressDialog;

	private TaskLogin mTaskLogin;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		mFragmentCarBasicInfo = new CarBasicInfo();
		listFragment.add(mFragmentCarBasicInfo);
		mFragmentCarDeviceStatus = new CarDeviceStatus();
		listFragment.add(mFragmentCarDeviceStatus);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.user_center_car_info, container, false);

		mPager = (ViewPager) layout.findViewById(R.id.viewpager);
		// The child fragment manager is used because the pages are nested inside this fragment.
		mPager.setAdapter(new MyViewPagerAdapter(getChildFragmentManager()));
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		layout.findViewById(R.id.btn_chk_pwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});

		return layout;
	}

	@SuppressLint("NewApi")
	private void showDialog() {
		// The dark device-default theme exists only from API 14, which is why the version check
		// falls back to the plain builder below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}

		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout_chk_pwd, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final ViewEditText etPwd = (ViewEditText) layout.findViewById(R.id.et_pwd);

		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwd = etPwd.getText().toString();
				// Passwords of four or more characters pass; shorter ones only get a toast and no
				// request is sent.
				if (pwd.length() < 4) {
					Utils.toast(activity,
							"请输入长度大于4位的密码！",
							Toast.LENGTH_SHORT);
				} else {
					// A new task is created on each tap because an AsyncTask can be executed only
					// once.
					mTaskLogin = new TaskLogin();
					mTaskLogin.execute(pwd);
				}
			}
		});

		dialog.setView(layout);
		dialog.show();
		// The size is set after show() so it applies to the shown window: the width is 80% of the
		// screen width, so 1080 px gives 864 px, and the height wraps the content.
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f),
				LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	private void setListAfterChkPwd() {
		// The null check means a call made before onCreate has created the fragment does nothing.
		if (mFragmentCarBasicInfo != null)
			mFragmentCarBasicInfo.setListAfterChkPwd();
	}

	private void setListBeforeChkPwd() {
		if (mFragmentCarBasicInfo != null)
			mFragmentCarBasicInfo.setListBeforeChkPwd();
	}

	public class MyViewPagerAdapter extends FragmentPagerAdapter {

		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return listFragment.get(position);
		}

		@Override
		public int getCount() {
			return listFragment.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Delegates to the default behaviour, so existing pages are kept in place rather than
			// recreated.
			return super.getItemPosition(object);
		}

	}

	/**
	 * Page changes are received but trigger no action.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the task means onPostExecute does not run, so no result reaches this fragment
		// after it is destroyed.
		if (mTaskLogin != null) {
			mTaskLogin.cancel(true);
			mTaskLogin = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void log(String text) {
		Log.d(getClass().getSimpleName(), text);
	}

	private class TaskLogin extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			// Publishing progress first makes onProgressUpdate show the progress dialog on the UI
			// thread before the network call starts.
			publishProgress(1);

			String companyName = activity.prefs.getString("register_company_name", "");

			String pwd = Utils.desEncrypt(activity, params[0]);
			try {
				// URL-encoding after encryption keeps characters of the encrypted value from
				// breaking the query string; if encoding fails, the unencoded encrypted value is
				// sent.
				pwd = URLEncoder.encode(pwd, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String phoneNum = activity.prefs.getString("register_phone_num", "");

			String url = "https://api.cabco.example/?module=Driver&action=DriverLoginCheck&phoneNo=" + phoneNum
					+ "&pwd=" + pwd + "&companyid=" + companyName;

			JSONObject result = Utils.doHttpsGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog is cancelable, and cancelling it cancels the running task through the
			// mTaskLogin field.
			mProgressDialog = ProgressDialog.show(activity, null, "正在验证密码，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTaskLogin != null) {
								mTaskLogin.cancel(true);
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

			// If the response lacks Result, getString throws and resultCode stays null, which the
			// branch below treats like server_error.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error"))
				Utils.toastServerError(activity);
			else if (TextUtils.equals(resultCode, "network_error"))
				Utils.toastNetworkError(activity);
			else if (TextUtils.equals(resultCode, "OK")) {
				if (dialog != null)
					dialog.dismiss();
				setListAfterChkPwd();
			} else {
				// Any other code is shown to the user as the toast text itself.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

}
