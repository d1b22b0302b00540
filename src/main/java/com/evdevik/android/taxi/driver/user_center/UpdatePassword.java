/*
 * Lets the driver change the login password. The Next button validates the three fields in turn
 * and starts TaskUpdatePwd only when all checks pass. The task shows a cancelable progress dialog,
 * MD5-hashes the old and new passwords and posts them with the current driver's ID. It then turns
 * the Result code into a toast on the UI thread. On success it saves the hashed new password under
 * register_pwd in the activity's preferences and removes this fragment.
 */
package com.evdevik.android.taxi.driver.user_center;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.evdevik.android.entity.Driver;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.MD5;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 *
 */
public class UpdatePassword extends Fragment {
	private ActivityMain activity;
	private ViewEditText etOldPwd;
	private ViewEditText etNewPwd;
	private ViewEditText etChkNewPwd;
	private ProgressDialog mProgressDialog;
	private TaskUpdatePwd mTaskUpdatePwd;
	/** 获取验证码 */
	private Button btnGetVercode;
	private static final int WHAT_COUNT_DOWN = 101;	
	private CountDownTimer mCountDownTimer;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case WHAT_COUNT_DOWN:
				// 倒计时
				int countDown = msg.arg1;
				if(countDown > 0){
					btnGetVercode.setEnabled(false);
					btnGetVercode.setText(countDown + " 秒后重新获取");
				}else{
					btnGetVercode.setEnabled(true);
					btnGetVercode.setText("获取验证码");
				}
				break;
			}// END switch
		}// END handleMessage()
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached here because onCreate runs before onCreateView, so both the click listener and
		// the task can use it.
		this.activity = (ActivityMain) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.update_password, container, false);
		etOldPwd = (ViewEditText) layout.findViewById(R.id.et_old_pwd);
		etNewPwd = (ViewEditText) layout.findViewById(R.id.et_new_pwd);
		etChkNewPwd = (ViewEditText) layout.findViewById(R.id.et_chk_new_pwd);
		
		//下一步
		layout.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in this order and stop at the first failure. Each length check
				// rejects fewer than 6 characters, so a 6-character password is accepted.
				if(etOldPwd.getText().toString().length() < 6){
					Utils.toast(activity, "请输入长度大于6位的原密码！", Toast.LENGTH_SHORT);
				}else if(etNewPwd.getText().toString().length() < 6){
					Utils.toast(activity, "请输入长度大于6位的新密码！", Toast.LENGTH_SHORT);
				}else if(TextUtils.equals(etOldPwd.getText().toString(), etNewPwd.getText().toString())){
					Utils.toast(activity, "密码未修改！", Toast.LENGTH_SHORT);
				}else if(etChkNewPwd.getText().toString().length() < 6){
					Utils.toast(activity, "请再次输入新密码！", Toast.LENGTH_SHORT);
				}else if(! TextUtils.equals(etChkNewPwd.getText().toString(), etNewPwd.getText().toString())){
					Utils.toast(activity, "新密码输入不一致！！", Toast.LENGTH_SHORT);
					// Only the confirmation field is cleared on a mismatch; the other two fields
					// keep their text.
					etChkNewPwd.setText("");
				}else{
					// A fresh task is created on each click because an AsyncTask instance can run
					// only once. The field holds the latest task for the dialog's cancel listener.
					mTaskUpdatePwd = new TaskUpdatePwd();
					mTaskUpdatePwd.execute();
				}
				
			}
		});
		
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any pending countdown and dismisses the dialog so neither outlives the fragment.
		if(mCountDownTimer != null){
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private class TaskUpdatePwd extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Triggers onProgressUpdate on the UI thread, which shows the dialog before the
			// request starts.
			publishProgress(1);
			String oldPwd = etOldPwd.getText().toString();
			String newPwd = etNewPwd.getText().toString();
			
			// Both passwords are sent to the server only as MD5 strings, never as the typed text.
			oldPwd = MD5.makeMD5Str(oldPwd);
			newPwd = MD5.makeMD5Str(newPwd);

			Driver curDriver = activity.getCurDriver();
			String url = "https://dispatch.example/taxi_driver/updatePasswd.faces";
			List<NameValuePair> paramsArray = new ArrayList<NameValuePair>();
			// getId() is joined with an empty string so it can be sent as a text form value.
			paramsArray.add(new BasicNameValuePair("driverId", curDriver.getId() + ""));
			paramsArray.add(new BasicNameValuePair("oldPasswd", oldPwd));
			paramsArray.add(new BasicNameValuePair("newPasswd", newPwd));
			
			JSONObject result = Utils.doHttpPost(activity, url, paramsArray);
			return result;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Canceling this dialog calls cancel(true) on the running task. A cancelled AsyncTask
			// skips onPostExecute, so no result toast appears.
			mProgressDialog = ProgressDialog.show(activity, null, "正在修改密码，请稍候…",
	                false, true, new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                    	if(mTaskUpdatePwd != null){
	                    		mTaskUpdatePwd.cancel(true);
	                    	}
	                    }
	                });
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			// Stays null when the reply lacks a Result key; isEmpty treats that the same as
			// server_error.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(TextUtils.isEmpty(resultCode) 
					|| TextUtils.equals(resultCode, "server_error")){
				Utils.toastServerError(activity);
			}else if(TextUtils.equals(resultCode, "network_error")){
				Utils.toastNetworkError(activity);
			}else if(TextUtils.equals(resultCode, "OK")){
				Utils.toast(activity, "修改成功！", Toast.LENGTH_LONG);
				//新密码
				SharedPreferences.Editor edit = activity.prefs.edit();
				String newPwd = etNewPwd.getText().toString();
				newPwd = MD5.makeMD5Str(newPwd);
				edit.putString("register_pwd", newPwd);
				edit.commit();
				//返回上级页面
				activity.removeFragment(UpdatePassword.this);
			}else{
				// Any other Result string is shown to the driver as-is, and the screen stays open
				// for another try.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
}
