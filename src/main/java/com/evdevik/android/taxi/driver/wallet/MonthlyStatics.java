/*
 * Shows a chart of one year's income per month, with arrows that step the shown year back or
 * forward. Every year change, and every onCreateView, cancels any running TaskGetData and starts a
 * new one. The task fetches that year's income over HTTPS, then on the main thread parses the list
 * into listData and swaps a fresh ViewGraphical into the layout. tvStatus and the two arrows are
 * shared between the click handlers and the task: the arrows are disabled while a request runs and
 * re-enabled when its result arrives.
 */
package com.evdevik.android.taxi.driver.wallet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.StatisticsMessage;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewGraphical;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthlyStatics extends Fragment {
	private LinearLayout layout;
	private ActivityMain activity;
	private TaskGetData mTaskGetData;
	private TextView tvYear;
	private ImageView ivYearPre, ivYearNext;
	private int shownYear;
	private TextView tvStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = (ActivityMain) getActivity();
		Time time= new Time();
		time.setToNow();
		// shownYear starts at the device's current year. The arrows step from it, and the request
		// reads it when the task runs.
		shownYear= time.year;
	}
	/**
	 * Reused across requests: cleared and refilled on each OK response, so it holds only the most
	 * recently loaded year.
	 */
	LinkedList<StatisticsMessage> listData= new LinkedList<StatisticsMessage>();

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.wallet_income_statics2, null);
		layout= (LinearLayout) parent.findViewById(R.id.layout);
		tvYear = (TextView) parent.findViewById(R.id.tv_year);
		tvYear.setText(shownYear + "");
		ivYearPre = (ImageView) parent.findViewById(R.id.iv_year_pre);
		ivYearPre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The year changes before the task starts, so the request picks up the new value
				// from shownYear.
				tvYear.setText((--shownYear) + "");

				// Cancelling with true keeps the old task's onPostExecute from running, so a late
				// reply for the year just left cannot replace the chart for the new year.
				if (mTaskGetData != null) {
					mTaskGetData.cancel(true);
					mTaskGetData = null;
				}
				mTaskGetData = new TaskGetData();
				mTaskGetData.execute(shownYear);
			}
		});

		ivYearNext = (ImageView) parent.findViewById(R.id.iv_year_next);
		ivYearNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tvYear.setText((++shownYear) + "");

				if (mTaskGetData != null) {
					mTaskGetData.cancel(true);
					mTaskGetData = null;
				}
				mTaskGetData = new TaskGetData();
				mTaskGetData.execute(shownYear);
			}
		});
		// tvStatus is looked up inside the inner LinearLayout, not in parent, so the status view
		// must be a descendant of R.id.layout.
		tvStatus= (TextView) layout.findViewById(R.id.tv);
		if (mTaskGetData != null) {
			mTaskGetData.cancel(true);
			mTaskGetData = null;
		}
		// First load for the starting year, run each time the view is created.
		mTaskGetData = new TaskGetData();
		mTaskGetData.execute(shownYear);

		return parent;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here keeps a pending result from being delivered to views of a destroyed
		// fragment.
		if (mTaskGetData != null) {
			mTaskGetData.cancel(true);
			mTaskGetData = null;
		}
	}
	private void log(String msg) {
		Log.d(getClass().getSimpleName(), msg);
	}
	private class TaskGetData extends AsyncTask<Integer, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Integer... params) {
			// Routes through onProgressUpdate so the status text and the disabled arrows are set
			// on the main thread before the network call starts.
			publishProgress(1);

			// Falls back to an empty driver ID when the preference is missing; the request is
			// still sent.
			String driverId = activity.prefs.getString("driver_unique_code",
					"");
			String url = "https://taxi-backend.example" + "/?module=Driver&action=GetYearIncome"
					+ "&driverID=" + driverId + "&yearTime=" + shownYear;
			JSONObject result = Utils.doHttpsGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			tvStatus.setText("正在加载…");
			tvStatus.setVisibility(View.VISIBLE);
			ivYearPre.setEnabled(false);
			ivYearNext.setEnabled(false);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			ivYearPre.setEnabled(true);
			ivYearNext.setEnabled(true);
			String resultCode = null;
			try {
				// A missing Result key throws here, leaving resultCode null, which the first
				// branch below reports as a server error.
				resultCode = result.getString("Result");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				tvStatus.setText("服务器出错");
			} else if (TextUtils.equals(resultCode, "network_error")) {
				tvStatus.setText("网络出错");
			} else if (TextUtils.equals(resultCode, "OK")) {
				try {
					JSONObject msg = result.getJSONObject("Msg");
					// A missing TimeOrderList becomes an empty array, so an empty chart is still
					// drawn.
					JSONArray arr= msg.has("TimeOrderList") ? msg.getJSONArray("TimeOrderList") : new JSONArray();
					listData.clear();
					// Walks backwards, so listData ends up in reverse server order: [Jan, Feb,
					// Mar] becomes [Mar, Feb, Jan].
					for (int i = arr.length() - 1; i >= 0; i--) {
						JSONObject obj = arr.getJSONObject(i);
						String time= obj.getString("StaticTime");
						double value= obj.getDouble("PayTotal");
						// The cast truncates toward zero, so a PayTotal of 1234.9 is charted as
						// 1234.
						listData.add(new StatisticsMessage(time, (int)value));
					}
					// Drop the previously drawn chart before adding the new one
					try {
						// Only index 1 is checked: the layout holds one other child ahead of the
						// chart, and the chart appended below lands at index 1.
						View viewGraphical= layout.getChildAt(1);
						if (viewGraphical instanceof ViewGraphical) {
							layout.removeView(viewGraphical);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					ViewGraphical view= new ViewGraphical(activity, null, "（月）", listData);
					layout.addView(view);
					tvStatus.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
					// A bad entry part-way through leaves listData partly refilled, and the
					// previous chart stays on screen because removal comes after parsing.
					tvStatus.setText("服务器出错");
				}
			} else {
				// Any other result code is shown verbatim inside the failure message.
				tvStatus.setText("获取失败（" + resultCode + "）");
			}
		}
	}

}
