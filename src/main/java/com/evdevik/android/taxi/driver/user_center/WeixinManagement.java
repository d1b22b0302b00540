/*
 * Lets a verified driver view and bind a withdrawal account, with the driver's registered name
 * shown next to it. When the view is built, the verify status in the activity's preferences
 * decides the path: either both fields are locked, or TaskGetAccount starts. TaskGetAccount
 * fetches the bound account, fills the field, and sets the title and button for a first bind or a
 * change. The single button first unlocks the field and, once the field is editable, starts
 * TaskBindAccount to send the typed account. Both tasks share one progress dialog field, and
 * onDestroy cancels both tasks and dismisses the dialog.
 */
package com.evdevik.android.taxi.driver.user_center;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinManagement extends Fragment
{
	/**
	 * Set in onCreate, which runs before onCreateView, so the view code and both tasks can read
	 * its prefs.
	 */
	private ActivityMain activity;
	private ViewEditText etName;
	private ViewEditText etAccount;
	private Button btnEnter;
	/**
	 * Account last returned by TaskGetAccount; empty or null means nothing was bound, and it picks
	 * the wording of the bind success toast.
	 */
	private String weixinAccount;
	/**
	 * Shared by both tasks: each shows it from onProgressUpdate and clears it in onPostExecute.
	 */
	private ProgressDialog mProgressDialog;
	private TaskGetAccount mTaskGetAccount;
	private TaskBindAccount mTaskBindAccount;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.user_center_weixin, container, false);

		etName = (ViewEditText) layout.findViewById(R.id.et_name);
		// Prefilled from preferences; TaskBindAccount sends this stored name again rather than
		// anything typed into the field.
		String name = activity.prefs.getString("register_name", "");
		etName.setText(name);

		etAccount = (ViewEditText) layout.findViewById(R.id.et_alipay);

		btnEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnEnter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only a verified driver (status 3) may bind an account
				int driverVerifyStatus = activity.prefs.getInt("driver_verify_status", 0);
				if (driverVerifyStatus != 3)
				{
					activity.toastDriverVerifyStatus(driverVerifyStatus);
					return;
				}

				// When the field is locked, the first click only unlocks it; the request is sent
				// on a later click with the field editable.
				if (!etAccount.isEnabled())
				{
					setEditable(true);
				}
				else
				{
					String account = etAccount.getText().toString();
					if (account.length() == 0)
					{
						Utils.toast(activity, "请输入正确的支付宝账号！", Toast.LENGTH_SHORT);
					}
					else
					{
						// Any bind still running is cancelled first, so two requests do not both
						// set the dialog and preferences.
						if (mTaskBindAccount != null)
						{
							mTaskBindAccount.cancel(true);
							mTaskBindAccount = null;
						}
						mTaskBindAccount = new TaskBindAccount();
						mTaskBindAccount.execute();
					}
				}
			}
		});

		int driverVerifyStatus = activity.prefs.getInt("driver_verify_status", 0);
		log("driverVerifyStatus==" + driverVerifyStatus);
		// Unverified drivers get a toast and locked fields, and no fetch is made.
		if (driverVerifyStatus != 3)
		{
			activity.toastDriverVerifyStatus(driverVerifyStatus);
			etName.setEnabled(false);
			etAccount.setEnabled(false);
		}
		else
		{
			// A fresh task is created each time, since an AsyncTask instance can execute only
			// once.
			if (mTaskGetAccount != null)
			{
				mTaskGetAccount.cancel(true);
				mTaskGetAccount = null;
			}
			mTaskGetAccount = new TaskGetAccount();
			mTaskGetAccount.execute();
		}

		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	/**
	 * Switches the button label along with the mode, so one button both unlocks editing and
	 * submits.
	 */
	private void setEditable(boolean enabled)
	{
		etAccount.setEnabled(enabled);
		btnEnter.setText(enabled ? "保存" : "修改");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mTaskBindAccount != null)
		{
			mTaskBindAccount.cancel(true);
			mTaskBindAccount = null;
		}

		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		if (mTaskGetAccount != null)
		{
			mTaskGetAccount.cancel(true);
			mTaskGetAccount = null;
		}
	}

	private class TaskGetAccount extends AsyncTask<Void, Integer, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params)
		{
			// Progress is published only to show the dialog on the UI thread before the network
			// call starts.
			publishProgress(1);

			String driverId = activity.prefs.getString("driver_unique_code", "");
			String url = "https://taxi-server.example/taxi_driver/getBindingWithdrawAcount.jsp?driverId=" + driverId + "&withdrawAcountType=W";
			JSONObject result = Utils.doHttpGet(activity, url);

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			// The dialog is cancelable: backing out cancels the task, so onPostExecute is not
			// called for it.
			mProgressDialog = ProgressDialog.show(activity, null, "正在获取，请稍候…", false, true, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (mTaskGetAccount != null)
						mTaskGetAccount.cancel(true);
				}
			});
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			// A missing Result key leaves this null, which falls into the server error branch; any
			// code other than the three known ones is shown as the toast text.
			String resultCode = null;
			try
			{
				resultCode = result.getString("Result");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error"))
			{
				Utils.toastServerError(activity);
			}
			else if (TextUtils.equals(resultCode, "network_error"))
			{
				Utils.toastNetworkError(activity);
			}
			else if (TextUtils.equals(resultCode, "OK"))
			{
				try
				{
					// Without accountVsWithdraw the driver has nothing bound; with it but without
					// withdrawAcount the screen is left unchanged.
					if (result.has("accountVsWithdraw"))
					{
						JSONObject accountVsWithdrawJson = result.getJSONObject("accountVsWithdraw");
						log("accountVsWithdrawJson==" + accountVsWithdrawJson);
						if (accountVsWithdrawJson != null && accountVsWithdrawJson.has("withdrawAcount"))
						{
							String withdrawAcount = accountVsWithdrawJson.getString("withdrawAcount");
							weixinAccount = withdrawAcount;
							// The fetched value, even an empty one, is cached in preferences;
							// commit writes synchronously.
							SharedPreferences.Editor edit = activity.prefs.edit();
							edit.putString("wallet_weixin", withdrawAcount);
							edit.commit();
							if (TextUtils.isEmpty(withdrawAcount))
							{
								activity.setTitle("绑定微信");
								btnEnter.setText("绑定");
							}
							else
							{
								// A bound account is shown locked, so changing it takes one click
								// to unlock and another to save.
								activity.setTitle("修改微信");
								etAccount.setText(withdrawAcount);
								btnEnter.setText("修改");
								setEditable(false);
							}
						}
					}
					else
					{
						activity.setTitle("绑定微信");
						btnEnter.setText("绑定");
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					Utils.toastServerError(activity);
				}
			}
			else
			{
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	private class TaskBindAccount extends AsyncTask<Void, Integer, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params)
		{
			publishProgress(1);

			String driverId = activity.prefs.getString("driver_unique_code", "");
			String driverName = activity.prefs.getString("register_name", "");
			// URL-encoding keeps non-ASCII and reserved characters intact in the query string; if
			// encoding fails, the raw value is sent.
			try
			{
				driverName = URLEncoder.encode(driverName, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			String weixin = etAccount.getText().toString();
			try
			{
				weixin = URLEncoder.encode(weixin, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			String url = "https://taxi-server.example/taxi_driver/bindingWithdrawAcount.faces?driverId=" + driverId + "&type=W&withdrawAcountName=" + driverName + "&withdrawAcount=" + weixin;
			JSONObject result = Utils.doHttpGet(activity, url);

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			mProgressDialog = ProgressDialog.show(activity, null, "正在绑定，请稍候…", false, true, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (mTaskBindAccount != null)
						mTaskBindAccount.cancel(true);
				}
			});
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			String resultCode = null;
			try
			{
				resultCode = result.getString("Result");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error"))
			{
				Utils.toastServerError(activity);
			}
			else if (TextUtils.equals(resultCode, "network_error"))
			{
				Utils.toastNetworkError(activity);
			}
			else if (TextUtils.equals(resultCode, "OK"))
			{
				// Chooses between the first-bind and change wording using the account fetched
				// earlier, not the one just sent.
				Utils.toast(activity, (TextUtils.isEmpty(weixinAccount) ? "绑定" : "修改") + "成功", Toast.LENGTH_LONG);

				String weixin = etAccount.getText().toString();
				SharedPreferences.Editor edit = activity.prefs.edit();
				edit.putString("wallet_weixin", weixin);
				edit.commit();
				// The fragment is removed from the activity before the field is locked again.
				activity.removeFragment(WeixinManagement.this);

				setEditable(false);
			}
			else
			{
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	private void log(String msg)
	{
		Log.d(getClass().getSimpleName(), msg);
	}
}
