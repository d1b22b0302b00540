/*
 * Shows the driver's income and refund records in a list, with a per-day total on each row.
 * Creating the view starts TaskGetData, which fetches one page of records and parses them into
 * listEntry. It then folds consecutive entries of the same local day into listDayTotal. MyAdapter
 * reads both lists: each row shows its entry, the total for its day found through getDayTotal, and
 * a title bar only where the day differs from the row above. Both the grouping and the title bars
 * rely on each day's entries being adjacent in the list.
 */
package com.evdevik.android.taxi.driver.wallet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 每一天显示汇总
public class IncomeDetails extends Fragment
{
	private ActivityMain activity;
	/**
	 * Filled by TaskGetData and read by MyAdapter; cleared before each parse of IncomeList.
	 */
	private ArrayList<IncomeEntry> listEntry = new ArrayList<IncomeEntry>();
	private MyAdapter adapter;
	private ProgressDialog mProgressDialog;
	private TaskGetData mTaskGetData;
	/**
	 * Holds one DayTotal per run of same-day entries in listEntry, in list order.
	 */
	private ArrayList<DayTotal> listDayTotal = new ArrayList<DayTotal>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.listview, null);

		view.findViewById(R.id.tv_hint).setVisibility(View.GONE);

		ListView listView = (ListView) view.findViewById(R.id.listview);
		adapter = new MyAdapter(activity);
		listView.setAdapter(adapter);

		// Any earlier fetch is cancelled and a new task is made, since an AsyncTask can execute
		// only once.
		if (mTaskGetData != null)
		{
			mTaskGetData.cancel(true);
			mTaskGetData = null;
		}
		mTaskGetData = new TaskGetData();
		mTaskGetData.execute();

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mTaskGetData != null)
		{
			mTaskGetData.cancel(true);
			mTaskGetData = null;
		}
	}

	private class TaskGetData extends AsyncTask<Void, Integer, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params)
		{
			publishProgress(1);

			String driverId = activity.prefs.getString("driver_unique_code", "");
			// A single request for page 0 with up to 100 records; no further pages are requested.
			int curPage = 0;
			String url = "https://taxi-server.example/taxi_driver/GetIncomeDetail.faces?driverId=" + driverId + "&pageSize=100&curPage=" + curPage;
			JSONObject result = Utils.doHttpGet(activity, url);

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			mProgressDialog = ProgressDialog.show(activity, null, "正在获取，请稍候…", false, true, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (mTaskGetData != null)
						mTaskGetData.cancel(true);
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
				// A missing Result key leaves this null and is reported as a server error; unknown
				// codes are shown as the toast text.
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
					if (result.has("IncomeList"))
					{
						JSONArray arr = result.optJSONArray("IncomeList");
						listEntry.clear();
						for (int index = 0; index < arr.length(); index++)
						{
							JSONObject obj = arr.getJSONObject(index);
							long time = obj.getLong("PayTime");
							// A record with income counts as positive and one with outlay as
							// negative; for example, outlay 12.5 gives -12.5. A record with
							// neither gets 0 and empty content. A remark, when present, replaces
							// the default content.
							double money = 0;
							String content = "";
							if (obj.has("income"))
							{
								money = obj.getDouble("income");
								content = "车费收入";
							}
							else if (obj.has("outlay"))
							{
								money = -obj.getDouble("outlay");
								content = "退款";
							}
							if (obj.has("remark"))
							{
								content = obj.getString("remark");
							}
							listEntry.add(new IncomeEntry(time, content, money));
						}

						// Group consecutive entries of the same day into day totals
						int lastYearDay = 0;
						int totalOrderCount = 0;
						double totalOrderFee = 0;
						listDayTotal.clear();
						// Because lastYearDay starts at 0 and getYearDay returns year * 1000 plus
						// the day, the first entry always opens a new group. For example, same-day
						// entries of 10.0 and 5.5 followed by one of -3.0 on the next day give
						// DayTotal(count 2, fee 15.5) and then DayTotal(count 1, fee -3.0).
						for (int i = 0; i < listEntry.size(); i++)
						{
							IncomeEntry entry = listEntry.get(i);
							int yearDay = getYearDay(entry.time);
							if (yearDay == lastYearDay)
							{
								totalOrderCount++;
								totalOrderFee += entry.money;
							}
							else
							{
								if (totalOrderCount > 0)
								{
									listDayTotal.add(new DayTotal(lastYearDay, totalOrderCount, totalOrderFee));
								}
								lastYearDay = yearDay;
								totalOrderCount = 1;
								totalOrderFee = entry.money;
							}
						}
						// Flushes the last open group, which the loop itself never closes.
						if (totalOrderCount > 0)
						{
							listDayTotal.add(new DayTotal(lastYearDay, totalOrderCount, totalOrderFee));
						}

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}

					// Checked even when IncomeList is absent, in which case listEntry keeps its
					// earlier contents.
					if (listEntry.size() == 0)
					{
						Utils.toast(activity, "暂无数据", Toast.LENGTH_SHORT);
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

	/**
	 * Linear search by the day key of getYearDay; returns the first match, or null if none.
	 */
	private DayTotal getDayTotal(int yearDay)
	{
		for (DayTotal dayTotal : listDayTotal)
		{
			if (dayTotal.yearDay == yearDay)
			{
				return dayTotal;
			}
		}
		return null;
	}

	/**
	 * Turns a millisecond timestamp into its local-time day as year * 1000 + day of year (0 to 365),
	 * so the same day of two years stays apart.
	 */
	private int getYearDay(long timeLong)
	{
		// A new Time uses the device's default time zone, so entries are grouped by local
		// midnight.
		Time time = new Time();
		time.set(timeLong);
		return time.year * 1000 + time.yearDay;
	}

	/**
	 * One parsed record: time in milliseconds, display text and signed amount.
	 */
	class IncomeEntry
	{
		public long time;
		public String content;
		public double money;

		public IncomeEntry(long time, String content, double money)
		{
			this.time = time;
			this.content = content;
			this.money = money;
		}
	}

	/**
	 * Entry count and summed signed amount for one day key from getYearDay.
	 */
	class DayTotal
	{
		public int yearDay;
		public int totalOrderCount;
		public double totalOrderFee;

		public DayTotal(int yearDay, int totalOrderCount, double totalOrderFee)
		{
			this.yearDay = yearDay;
			this.totalOrderCount = totalOrderCount;
			this.totalOrderFee = totalOrderFee;
		}
	}

	/**
	 * Caches a row's views on its tag so recycled rows skip findViewById.
	 */
	static class ViewHolder
	{
		public LinearLayout layoutTitleBar;
		public TextView tvContent;
		public TextView tvMoney;
		public TextView tvTime;
		public TextView tvDate;
		public TextView tvFeeSum;
	}

	class MyAdapter extends BaseAdapter
	{
		LayoutInflater mInflater;

		public MyAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return listEntry.size();
		}

		@Override
		public Object getItem(int position)
		{
			return listEntry.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.item_income_details, null);
				holder = new ViewHolder();
				holder.layoutTitleBar = (LinearLayout) convertView.findViewById(R.id.layout_title_bar);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
				holder.tvMoney = (TextView) convertView.findViewById(R.id.tv_money);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tvDate = (TextView) convertView.findViewById(R.id.tv_order_status);
				holder.tvFeeSum = (TextView) convertView.findViewById(R.id.tv_fee_sum);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// The previous entry decides whether this row starts a new day.
			IncomeEntry notice = listEntry.get(position);
			IncomeEntry noticePre = null;
			if (position > 0)
				noticePre = listEntry.get(position - 1);

			Time time = new Time();
			time.set(notice.time);
			holder.tvTime.setText(time.format("%H:%M"));
			holder.tvDate.setText(time.format("%Y-%m-%d日"));
			holder.tvContent.setText(notice.content);
			// Shown as the raw double, unlike the day total, which goes through Utils.formatMoney.
			holder.tvMoney.setText(notice.money + "");
			// Reset first because rows are recycled; this text stays only if no DayTotal matches.
			holder.tvFeeSum.setText("0.00");

			// Looked up by this row's day key, so every row of one day group shows the same total.
			DayTotal dayTotal = getDayTotal(getYearDay(notice.time));
			if (dayTotal != null)
			{
				holder.tvFeeSum.setText(Utils.formatMoney(dayTotal.totalOrderFee));
			}

			// Show the day title bar only on the first entry of each day
			if (noticePre != null && getYearDay(noticePre.time) == getYearDay(notice.time))
			{
				// Both branches set visibility, since a recycled row may carry the other state.
				holder.layoutTitleBar.setVisibility(View.GONE);
			}
			else
			{
				holder.layoutTitleBar.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
	}
}
