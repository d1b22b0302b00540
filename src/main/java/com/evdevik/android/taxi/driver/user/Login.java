/*
 * Shows the driver login screen as a fragment. It fills the phone field from saved preferences,
 * offers previously used numbers in a drop-down list, checks input lengths, and runs a background
 * login request. The login task sends the phone number, app version and an MD5 of the password as
 * GET query parameters, then turns the JSON "Result" field into error toasts or, on "OK", stores
 * the driver, switches to the on-duty screen and starts a thread that binds the push registration
 * ID to the account. onCreate must run before onCreateView, because the views use the activity it
 * sets.
 */
package com.evdevik.android.taxi.driver.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.evdevik.android.entity.Driver;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.DriverApp;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.MD5;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditText;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Fragment {
	/**
	 * Set in onCreate and used by the views, both tasks, the handler and the bind thread for
	 * preferences, navigation and the current driver.
	 */
	private ActivityMain activity;
	/**
	 * Shared by the login and delete tasks; cleared in each task's onPostExecute and in onDestroy
	 * so a stale dialog is never dismissed twice.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Kept so the dialog's cancel listener and onDestroy can cancel the running login.
	 */
	private TaskLogin mTaskLogin;
	private LinearLayout layoutInput;
	private ViewEditText etPhoneNum, etPwd;
	private ListView listView;
	/**
	 * The package versionName, filled by loadCurVersion during onCreate and sent as the version
	 * parameter.
	 */
	String curVersion;

	private PhoneAdapter adapter = new PhoneAdapter(); // 输入手机号码下拉列表适配器
	/**
	 * Backing data for the drop-down, rebuilt on every onCreateView from the comma-separated
	 * "logined_phone_num" preference.
	 */
	private List<String> listPhoneNum = new ArrayList<String>();

	/**
	 * Cached as the row view's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView tvPhoneNum;
	}

	InputMethodManager manager;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.login, container, false);
		manager = ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
		layoutInput = (LinearLayout) layout.findViewById(R.id.layout_input);
		listView = (ListView) layout.findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a row copies that number into the phone field and closes the list.
				etPhoneNum.setText(listPhoneNum.get(position));
				listView.setVisibility(View.GONE);
			}
		});
		listView.setAdapter(adapter);
		etPhoneNum = (ViewEditText) layout.findViewById(R.id.et_phone_num);
		etPhoneNum.setDropDown();
		etPhoneNum.setOnDropDownListener(new ViewEditText.OnDropDownListener() {
			@Override
			public void onDropDown() {
				// Only the field's drop-down trigger opens the list; typing never reopens it.
				listView.setVisibility(View.VISIBLE);
			}
		});
		etPhoneNum.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text hides the list, including text set by code, such as the saved
				// number a few lines below.
				if (s.toString().length() > 0) {
					listView.setVisibility(View.GONE);
				}
			}
		});

		// Fallback order: last number used to log in, then the number used to register, then
		// whatever Utils.getPhoneNum returns.
		String phoneNum = activity.prefs.getString("login_last_phone_num", "");
		if (TextUtils.isEmpty(phoneNum)) {
			phoneNum = activity.prefs.getString("register_phone_num", "");
			if (TextUtils.isEmpty(phoneNum))
				phoneNum = Utils.getPhoneNum(activity);
		}
		etPhoneNum.setText(phoneNum);

		etPwd = (ViewEditText) layout.findViewById(R.id.et_pwd);

		layout.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only lengths are checked: the phone needs at least 11 characters and the
				// password at least 6, so a 6-character password is accepted and a 5-character one
				// is rejected.
				if (etPhoneNum.getText().toString().length() < 11) {
					Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
				} else if (etPwd.getText().toString().length() < 6) {
					Utils.toast(activity, "请输入长度大于6位的密码！", Toast.LENGTH_SHORT);
				} else {
					// A new task per click, since an AsyncTask instance can execute only once.
					mTaskLogin = new TaskLogin();
					mTaskLogin.execute();
				}
			}
		});
		layout.findViewById(R.id.tv_forgot_password).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.addFragment(new ResetPassword1());
			}
		});
		listPhoneNum.clear();
		// Empty pieces are skipped, so "13800000000,,13900000000" yields two entries and an empty
		// preference yields none.
		String[] arr = activity.prefs.getString("logined_phone_num", "").split(",");
		for (int i = 0; arr.length > 0 && i < arr.length; i++) {
			String item = arr[i];
			if (!TextUtils.isEmpty(item)) {
				listPhoneNum.add(item);
			}
		}
		adapter.notifyDataSetChanged();
		// Delayed 500 ms so the first layout pass has run and getTop returns real positions.
		mHandler.sendEmptyMessageDelayed(WHAT_SET_MARGIN, 500);

		return layout;
	}

	/**
	 * Reads listPhoneNum directly, so notifyDataSetChanged must follow any change to that list.
	 */
	class PhoneAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return listPhoneNum.size();
		}

		@Override
		public Object getItem(int position) {
			return listPhoneNum.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click listener uses the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Inflated only when the list has no recycled view to reuse.
				convertView = LayoutInflater.from(activity).inflate(R.layout.layout_login_phone_num_drop, null);
				holder = new ViewHolder();
				holder.tvPhoneNum = (TextView) convertView.findViewById(R.id.textView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvPhoneNum.setText(listPhoneNum.get(position));
			return convertView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();

		loadCurVersion();

	}

	public void loadCurVersion() {
		PackageInfo packageInfo = null;
		try {
			// Requests signatures as well, but only versionName is read afterwards.
			packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		curVersion = packageInfo.versionName;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling with interruption means onPostExecute will not run for this task, so it
		// cannot touch views after the fragment is gone.
		if (mTaskLogin != null) {
			mTaskLogin.cancel(true);
			mTaskLogin = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Runs the login request off the UI thread and handles the reply on the UI thread.
	 */
	private class TaskLogin extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... arg0) {

			// Moves dialog creation onto the UI thread through onProgressUpdate.
			publishProgress(1);

			String companyName = activity.prefs.getString("register_company_name", "");
			try {
				URLEncoder.encode(companyName, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			String pwd = etPwd.getText().toString();
			// Only the MD5 string is sent; the field keeps the plain text, which onPostExecute
			// stores later.
			pwd = MD5.makeMD5Str(pwd);

			String url = "https://erp.taxi-service.example/taxi_driver/" + "chk_login.faces?tel=" + etPhoneNum.getText().toString()
							+ "&version=" + curVersion + "&passwd=" + pwd;
			JSONObject result = Utils.doHttpGet(activity, url);

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// The dialog is cancelable; backing out of it cancels the login task.
			mProgressDialog = ProgressDialog.show(activity, null, "正在登录，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mTaskLogin != null)
						mTaskLogin.cancel(true);
				}
			});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			// If "Result" is missing, resultCode stays null and the empty check below treats it as
			// a server error.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Checked in order: empty or "server_error", then "network_error", then "OK"; any
			// other value is shown to the user as the message itself.
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				if (result.has("driver")) {
					Driver driver = new Driver(result.optJSONObject("driver"));
					activity.setCurDriver(driver);
					// the chat server's password (OpenFireManager), as registering stores it
					activity.prefs.edit().putString("register_pwd", etPwd.getText().toString()).commit();
					// The driver is set on the activity before the screen changes, so the next
					// screen and the bind thread can read it through getCurDriver.
					activity.saveDriverToLocal(driver);

					// 进入下一屏
					activity.replaceFragment(MyOnDuty.newInstance());

					// 与极光SDK绑定
					String registrationID = JPushInterface.getRegistrationID(activity);
					Log.d("TAG", registrationID);
					System.out.println("=======login registrationID:" + registrationID);
					// When the SDK has no ID yet, the one stored earlier under "jpush_register_id"
					// is used, which may itself be empty.
					if (TextUtils.isEmpty(registrationID)) {
						registrationID = activity.prefs.getString("jpush_register_id",
								"");
					}
					if (registrationID != null) {
						// Runs on a plain thread because it makes a blocking HTTP call.
						new Thread(new JPushBindAccountTask(registrationID)).start();
					}

					
				}
			} else {
				// The server's text is shown as a long toast, and the password field is cleared
				// for another attempt.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				etPwd.setText("");
			}
		}
	}

	/**
	 * Sends a delete request for the phone number in the field with userType=1, using the same
	 * dialog and result mapping as the login task; an "OK" reply leads to no further action.
	 */
	private class TaskDelUser extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... arg0) {

			publishProgress(1);

			String url = "https://erp.taxi-service.example" + "/?module=User&action=DeleteUser&PhoneNo=" + etPhoneNum.getText().toString()
					+ "&userType=1";
			JSONObject result = Utils.doHttpsGet(activity, url);

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在删除，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mTaskLogin != null)
						mTaskLogin.cancel(true);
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
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {

			}
		}
	}

	/**
	 * Message code for the one-time layout adjustment scheduled from onCreateView.
	 */
	private final int WHAT_SET_MARGIN = 101;
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {

			case WHAT_SET_MARGIN:
				RelativeLayout.LayoutParams params;
				params = (RelativeLayout.LayoutParams) etPhoneNum.getLayoutParams();
				log("etPhoneNum.getTop():" + etPhoneNum.getTop());
				// Copying each view's laid-out top into its top margin keeps it in place once the
				// parent's gravity switches to TOP below.
				params.setMargins(params.leftMargin, etPhoneNum.getTop(), params.rightMargin, params.bottomMargin);
				etPhoneNum.setLayoutParams(params);

				params = (RelativeLayout.LayoutParams) layoutInput.getLayoutParams();
				params.setMargins(params.leftMargin, layoutInput.getTop(), params.rightMargin, params.bottomMargin);
				layoutInput.setLayoutParams(params);

				((RelativeLayout) etPhoneNum.getParent()).setGravity(Gravity.TOP);
				break;

			}
			// Returning false lets the Handler also pass the message to its own handleMessage,
			// which does nothing here.
			return false;
		}
	});

	private void log(String msg) {
		// Logs at error level, tagged with the class's simple name.
		Log.e(getClass().getSimpleName(), msg);
	}

	/**
	 * Binds the push registration ID to the logged-in account; it reads the current driver from
	 * the activity, so it must start after setCurDriver.
	 */
	public class JPushBindAccountTask implements Runnable {
		String registrationID;
		Context mContext;
		DriverApp myApp;

		public JPushBindAccountTask(String registrationID) {
			this.registrationID = registrationID;
		}

		@Override
		public void run() {
			// Does nothing if the thread was already interrupted before it started.
			if (!Thread.currentThread().isInterrupted()) {
				HttpClient httpclient = new DefaultHttpClient();
				String url = "https://erp.taxi-service.example/taxi_driver/bindloginAcccount.faces?deviceType=a";
				Driver curDriver = activity.getCurDriver();
				// Phone number, password and registration ID come from the driver object and the
				// constructor and are appended as query parameters.
				url += ("&" + "phoneNum" + "=" + curDriver.getTel());
				url += ("&" + "password" + "=" + curDriver.getPassword());
				url += ("&" + "registrationID" + "=" + registrationID);

				// the password is masked before the URL is logged
				log("url:" + url.replace("&password=" + curDriver.getPassword(), "&password=***"));
				HttpGet request = new HttpGet(url);
				try {
					// Exceptions from the request are only printed, so a failed bind does not
					// affect the login that already succeeded.
					String response = httpclient.execute(request, new BasicResponseHandler());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

}
