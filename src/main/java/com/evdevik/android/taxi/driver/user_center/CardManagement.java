/*
 * Lets a verified driver view, bind and change the bank card used for withdrawals. onCreateView
 * fills the read-only name from preferences. When driver_verify_status is 3 it starts TaskGetBank
 * to fetch the bound card; otherwise all inputs are disabled and a status toast is shown. The
 * enter button first unlocks editing, and a second tap validates the card number and starts
 * TaskBindBank. Both tasks report through the shared progress dialog, store the bank type and
 * number in preferences on success, and are cancelled in onDestroy.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CardManagement extends Fragment {

	/**
	 * Set in onCreate, which runs before onCreateView reads preferences through it.
	 */
	private ActivityMain activity;
	private ViewEditText etName, etCardNumber;
	/**
	 * Card number last fetched by TaskGetBank; an empty value means no card was bound before.
	 */
	private String bankCardNumber;
	private Spinner spinner;
	private Button btnEnter;

	private ProgressDialog mProgressDialog;

	private TaskBindBank mTaskBindBank;
	private TaskGetBank mTaskGetBank;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.user_center_card_management, container, false);

		etName = (ViewEditText) layout.findViewById(R.id.et_name);
		// The account holder name comes from registration and stays disabled, since setEditable
		// does not touch it.
		String name = activity.prefs.getString("register_name", "");
		etName.setText(name);
		etName.setEnabled(false);

		spinner = (Spinner) layout.findViewById(R.id.spinner1);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
				R.array.bank_type,
				android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);

		etCardNumber = (ViewEditText) layout.findViewById(R.id.et_card_number);

		btnEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int driverVerifyStatus = activity.prefs.getInt("driver_verify_status", 0);
				// Only status 3 may edit; any other value, including the default 0 when the key is
				// unset, only shows the status toast.
				if (driverVerifyStatus == 3) {
					// The button acts as a toggle: when the card field is locked, a tap unlocks it
					// and relabels the button; when it is unlocked, a tap saves.
					if (!etCardNumber.isEnabled())
						setEditable(true);
					else {
						String cardNumber = etCardNumber.getText().toString();
						// At least 16 characters are required, so a 19-digit number passes and a
						// 15-digit one is rejected without a request.
						if (cardNumber.length() < 16) {
							Utils.toast(activity,
									"请输入正确的银行卡号！",
									Toast.LENGTH_SHORT);
						} else {
							String bankType = spinner.getSelectedItem().toString();
							// Any earlier bind still running is cancelled so that only one bind
							// request is in flight.
							if (mTaskBindBank != null) {
								mTaskBindBank.cancel(true);
								mTaskBindBank = null;
							}
							mTaskBindBank = new TaskBindBank();
							mTaskBindBank.execute();
						}
					}
				} else {
					activity.toastDriverVerifyStatus(driverVerifyStatus);
				}
			}
		});

		int driverVerifyStatus = activity.prefs.getInt("driver_verify_status", 0);

		// When no card is bound yet, the fields stay enabled, so the first tap on the button
		// validates and binds directly.
		if (driverVerifyStatus == 3) {
			if (mTaskGetBank != null) {
				mTaskGetBank.cancel(true);
				mTaskGetBank = null;
			}
			mTaskGetBank = new TaskGetBank();
			mTaskGetBank.execute();
		}

		else {
			activity.toastDriverVerifyStatus(driverVerifyStatus);
			etName.setEnabled(false);
			spinner.setEnabled(false);
			etCardNumber.setEnabled(false);
		}

		return layout;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	/**
	 * Locks or unlocks the bank choice and the card number together and relabels the button to
	 * match.
	 */
	private void setEditable(boolean enabled) {
		spinner.setEnabled(enabled);
		etCardNumber.setEnabled(enabled);
		btnEnter.setText(enabled ? "保存" : "修改");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTaskBindBank != null) {
			mTaskBindBank.cancel(true);
			mTaskBindBank = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mTaskGetBank != null) {
			mTaskGetBank.cancel(true);
			mTaskGetBank = null;
		}
	}

	private void log(String msg) {
		// Logs at error level under the class's simple name; it is used here for the fetched
		// account JSON.
		Log.e(getClass().getSimpleName(), msg);
	}

	private class TaskBindBank extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			String driverId = activity.prefs.getString("driver_unique_code", "");
			String driverName = activity.prefs.getString("register_name", "");
			// The inputs are read here rather than passed in, so the task sends whatever the
			// fields hold when it runs.
			String bankNumber = etCardNumber.getText().toString();
			String bankType = spinner.getSelectedItem().toString();

			try {
				// Name, bank and card number are URL-encoded because the name and bank label may
				// hold non-ASCII text; driverId is appended as stored.
				driverName = URLEncoder.encode(driverName, "utf-8");
				bankType = URLEncoder.encode(bankType, "utf-8");
				bankNumber = URLEncoder.encode(bankNumber, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String url = "https://api.cabco.example/taxi_driver/bindingWithdrawAcount.jsp?driverId="
					+ driverId + "&type=H&withdrawAcountName=" + driverName + "&withdrawAcount=" + bankNumber
					+ "&bankCode="
					+ bankType;

			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在绑定，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTaskBindBank != null) {
								mTaskBindBank.cancel(true);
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
				Utils.toast(activity,
						TextUtils.isEmpty(bankCardNumber) ? "绑定成功" : "修改成功",
						Toast.LENGTH_LONG);

				activity.removeFragment(CardManagement.this);
				String bankNumber = etCardNumber.getText().toString();
				String bankType = spinner.getSelectedItem().toString();
				// commit writes synchronously, so the wallet keys are updated before this method
				// returns.
				SharedPreferences.Editor edit = activity.prefs.edit();
				edit.putString("wallet_bank_type", bankType);
				edit.putString("wallet_bank_number", bankNumber);
				edit.commit();

				// Returns the fields to the locked state, with the button labelled for changing.
				setEditable(false);
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	private class TaskGetBank extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Triggers the progress dialog on the UI thread before the request is sent.
			publishProgress(1);
			String driverId = activity.prefs.getString("driver_unique_code", "");

			String url = "https://api.cabco.example/taxi_driver/getBindingWithdrawAcount.jsp?driverId="
					+ driverId + "&type=H";

			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在获取，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTaskGetBank != null) {
								mTaskGetBank.cancel(true);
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
				try {
					// A missing accountVsWithdraw means no card is bound, so the screen is set up
					// for binding.
					if (result.has("accountVsWithdraw")) {
						JSONObject accountVsWithdrawJson = result.getJSONObject("accountVsWithdraw");
						log("accountVsWithdrawJson==" + accountVsWithdrawJson);
						if (accountVsWithdrawJson != null) {
							// If the object lacks withdrawAcount, nothing changes; if it has it
							// but lacks bankCode, getString throws and the catch below shows a
							// server error.
							if (accountVsWithdrawJson.has("withdrawAcount")) {
								String withdrawAcount = accountVsWithdrawJson.getString("withdrawAcount");
								String bankCode = accountVsWithdrawJson.getString("bankCode");
								// Remembered so that a later bind can tell a first binding from a
								// change.
								bankCardNumber = withdrawAcount;

								SharedPreferences.Editor edit = activity.prefs.edit();
								edit.putString("wallet_bank_type", bankCode);
								edit.putString("wallet_bank_number", withdrawAcount);
								edit.commit();

								if (TextUtils.isEmpty(withdrawAcount)) {
									activity.setTitle("绑定银行卡");
									btnEnter.setText("绑定");
								} else {
									activity.setTitle("修改银行卡");
									etCardNumber.setText(withdrawAcount);
									// the bound bank (bankCode is the bank's name, as the bind sends it)
									spinner.setSelection(Math.max(0, ((ArrayAdapter<CharSequence>) spinner.getAdapter()).getPosition(bankCode)));
									btnEnter.setText("修改");
									// Locks the fields so the fetched card is shown read-only
									// until the button is tapped.
									setEditable(false);
								}
							}
						}
					} else {
						activity.setTitle("绑定银行卡");
						btnEnter.setText("绑定");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.toastServerError(activity);
				}
			} else {
				// Unknown codes are shown as the toast text itself.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

}
