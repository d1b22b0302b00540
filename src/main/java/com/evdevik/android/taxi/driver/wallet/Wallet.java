/*
 * Fetches the driver's account from the server, fills in the money totals, and decides whether the
 * withdraw button opens the payout options. onCreateView wires the navigation links and starts a
 * background thread that keeps launching TaskGetData. Each task's onPostExecute sets canWithdraw,
 * sBalance and driverWithdrawWeek, which the click handlers read later. Before opening a
 * withdrawal screen, the bank, Alipay and WeChat handlers check for a bound account in the
 * activity preferences, and send the driver to the matching management screen when none is stored.
 */
package com.evdevik.android.taxi.driver.wallet;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.CommMethod;
import com.evdevik.android.taxi.driver.driver_utils.ShowWeb;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.user_center.AlipayManagement;
import com.evdevik.android.taxi.driver.user_center.CardManagement;
import com.evdevik.android.taxi.driver.user_center.WeixinManagement;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the balance and the income and withdrawal totals. The withdraw button swaps layoutWallet1
 * for layoutWallet2, which holds the bank, Alipay and WeChat options, but only when canWithdraw is
 * set.
 */
public class Wallet extends Fragment {
	private ActivityMain activity;
	private TextView tvBalance;
	private TextView tvTotalIncome;
	private TextView tvTotalWithdrawal;
	private TextView tvWithdraw;
	public LinearLayout layoutWallet1;
	public LinearLayout layoutWallet2;
	private TaskGetData mTaskGetData;

	private ProgressDialog mProgressDialog;
	/**
	 * Compared numerically with a Sunday-first day index from 0 to 6, so 0 means Sunday and 6
	 * Saturday.
	 */
	private String driverWithdrawWeek;

	/**
	 * Stays false until an OK response enables it, so the withdraw button does nothing before the
	 * first successful load.
	 */
	private boolean canWithdraw = false;
	/**
	 * Last balance string from the server, passed on to the bank and Alipay screens; it stays
	 * "0.0" until the first OK response.
	 */
	private String sBalance = "0.0";

	public String getDriverWithdrawWeek() {
		return driverWithdrawWeek;
	}

	public void setDriverWithdrawWeek(String driverWithdrawWeek) {
		this.driverWithdrawWeek = driverWithdrawWeek;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.wallet, container, false);

		tvBalance = (TextView) layout.findViewById(R.id.tv_balance);
		tvTotalIncome = (TextView) layout.findViewById(R.id.tv_total_income);
		tvTotalWithdrawal = (TextView) layout
				.findViewById(R.id.tv_total_withdrawal);
		tvWithdraw = (TextView) layout.findViewById(R.id.tv_withdraw);
		layout.findViewById(R.id.tv_income_details).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.addFragment(new IncomeDetails());
					}
				});

		// 分成规则
		layout.findViewById(R.id.explainTv).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShowWeb showWeb=new ShowWeb();
						showWeb.setTitle("分成规则说明");
						String urlPath="https://taxi-backend.example" +
								"/taxi_passenger/newsShow.faces?newsId=9";

						showWeb.setUrlPath(urlPath);
						activity.addFragment(showWeb);
					}
				});
		layout.findViewById(R.id.tv_withdrawal_details).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.addFragment(new WithdrawalDetails());
					}
				});
		layoutWallet1 = (LinearLayout) layout
				.findViewById(R.id.layout_wallet1);
		layoutWallet2 = (LinearLayout) layout
				.findViewById(R.id.layout_wallet2);

		tvWithdraw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canWithdraw) {
					layoutWallet1.setVisibility(View.GONE);
					layoutWallet2.setVisibility(View.VISIBLE);
				}
			}
		});
		layout.findViewById(R.id.tv_income_statics).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.addFragment(new IncomeStatics());
					}
				});
		layout.findViewById(R.id.tv_withdraw_to_bank).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An empty stored bank number counts as unbound and opens CardManagement
						// instead of the withdrawal screen.
						String bank = activity.prefs.getString("wallet_bank_number",
								"");
						if (TextUtils.isEmpty(bank)) {
							Utils.toast(activity, "请绑定银行账号", Toast.LENGTH_SHORT);
							activity.addFragment(new CardManagement());
						} else {
							WithdrawToBank withdrawToBank = new WithdrawToBank();
							withdrawToBank.setBalance(sBalance);
							activity.addFragment(withdrawToBank);
						}
					}
				});
		View.OnClickListener toAlipayOrWeixin =
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// One listener serves both views: the view ID picks the preference key,
						// the prompt, the management screen and the withdrawal screen.
						boolean weixin = v.getId() == R.id.tv_withdraw_to_weixin;
						String account = activity.prefs.getString(weixin ? "wallet_weixin" : "wallet_alipay",
								"");
						if (TextUtils.isEmpty(account)) {
							Utils.toast(activity, weixin ? "请绑定微信账号" : "请绑定支付宝账号", Toast.LENGTH_SHORT);
							activity.addFragment(weixin ? new WeixinManagement() : new AlipayManagement());
						} else if (weixin) {
							activity.addFragment(new WithdrawToWeixin());
						} else {
							WithdrawToAlipay withdrawToAlipay = new WithdrawToAlipay();
							withdrawToAlipay.setBalance(sBalance);
							activity.addFragment(withdrawToAlipay);
						}
					}
				};
		layout.findViewById(R.id.tv_withdraw_to_alipay).setOnClickListener(toAlipayOrWeixin);
		layout.findViewById(R.id.tv_withdraw_to_weixin).setOnClickListener(toAlipayOrWeixin);

		// Refresh the account info every 30 seconds while the fragment is active
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Caps the loop at 100 requests, about 50 minutes at one request per 30 seconds.
				int runTime= 0;
				// The loop ends the first time it reads refresh as false; onResume only sets the
				// flag again, so polling restarts only when onCreateView starts a new thread.
				while (refresh && runTime < 100) {
					runTime++;
					// Cancels the previous request so only the newest response updates the views.
					if (mTaskGetData != null) {
						mTaskGetData.cancel(true);
						mTaskGetData = null;
					}
					mTaskGetData = new TaskGetData();
					mTaskGetData.execute();

					try {
						Thread.sleep(30 * 1000L);
					} catch (InterruptedException e) {
						// An interrupt is only logged; the loop goes on to its next check of
						// refresh.
						e.printStackTrace();
					}
				}
			}
		}).start();

		return layout;
	}

	private boolean refresh= true;
	@Override
	public void onPause() {
		super.onPause();
		refresh= false;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh= true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissed here and in onPostExecute; each place nulls the field so the other one skips
		// it.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
		if (mTaskGetData != null) {
			mTaskGetData.cancel(true);
			mTaskGetData = null;
		}

		// Lets the refresher thread exit at its next check.
		refresh= false;
	}

	private class TaskGetData extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);

			String driverId = activity.prefs.getString("driver_unique_code", "");
			String url = "https://taxi-backend.example/taxi_driver/GetDriverAcountInfo.faces"
					+ "?driverId=" + driverId;
			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			String resultCode = null;
			try {
				// A missing Result key leaves resultCode null, which leads to the server-error
				// toast below.
				resultCode = result.getString("Result");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);

			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);

			} else if (TextUtils.equals(resultCode, "OK")) {
				try {
					JSONObject account = result.getJSONObject("account");
					String balance = account.getString("money");
					String income = account.getString("tatalIncome");
					String withdraw = account.getString("totalWithdraw");
					// Without driverWithdrawWeek, canWithdraw and the button keep their previous
					// state and only the amounts are updated.
					if (result.has("driverWithdrawWeek")) {

						driverWithdrawWeek = result.getString("driverWithdrawWeek"); //星期几可以提现
						int currnetDateWithdrawNum = result.getInt("currnetDateWithdrawNum"); //当天已提现次数
						Calendar cal = Calendar.getInstance();
						// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; subtracting 1
						// gives 0 for Sunday through 6 for Saturday.
						int curDayWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
						System.out.println("curDayWeek:" + curDayWeek);
						// A non-numeric value throws NumberFormatException, which the outer catch
						// turns into a server-error toast, leaving the amounts unchanged.
						int driverWithdrawWeekInt = Integer.parseInt(driverWithdrawWeek);

						// Drivers for whom isZcService is true may withdraw on one set weekday;
						// all others get up to two withdrawals per day.
						if (activity.getCurDriver().isZcService()) {
							if (curDayWeek == driverWithdrawWeekInt) {
								tvWithdraw.setBackgroundResource(R.drawable.btn_orange_bg);
								tvWithdraw.setPadding(10, 0, 20, 5);
								canWithdraw = true;
							} else {
								canWithdraw = false;
								int addDay = 0;
								// Wraps into the next week: today Friday (5) with withdrawal day
								// Tuesday (2) gives 7 - 5 + 2 = 4 days ahead.
								if (curDayWeek > driverWithdrawWeekInt) {
									addDay = 7 - curDayWeek + driverWithdrawWeekInt;
								} else {
									addDay = driverWithdrawWeekInt - curDayWeek;
								}
								// Moves cal forward to the next withdrawal day, which is then
								// shown in the button text.
								cal.add(Calendar.DATE, addDay);
								String nextWithdrawDate = CommMethod.formatDate(cal.getTime(), "MM月dd日");
								tvWithdraw.setText("提现(下个提现日" + nextWithdrawDate + ")");
								tvWithdraw.setBackgroundResource(R.drawable.count_bg);
							}
						} else {
							// A count above 2 matches neither branch, so canWithdraw and the
							// button keep their previous state.
							if (currnetDateWithdrawNum == 2) {
								canWithdraw = false;
								tvWithdraw.setText("提现(每日2次提现机会已用完！)");
								tvWithdraw.setBackgroundResource(R.drawable.count_bg);
							} else if (currnetDateWithdrawNum < 2) {
								canWithdraw = true;
								tvWithdraw.setBackgroundResource(R.drawable.btn_orange_bg);
								tvWithdraw.setPadding(10, 0, 20, 5);
							}
						}
					}
					// The raw string is kept even when empty; only the display falls back to
					// "0.00".
					sBalance= balance;
					tvBalance.setText(TextUtils.isEmpty(balance) ? "0.00" : Utils.formatMoney(balance));
					tvTotalIncome.setText(TextUtils.isEmpty(income) ? "0.00" : Utils.formatMoney(income));
					tvTotalWithdrawal.setText(TextUtils.isEmpty(withdraw) ? "0.00" : Utils.formatMoney(withdraw));

				} catch (Exception e) {
					e.printStackTrace();
					Utils.toastServerError(activity);
				}
			} else {
				// An unrecognised result code is shown to the driver as-is.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
}
