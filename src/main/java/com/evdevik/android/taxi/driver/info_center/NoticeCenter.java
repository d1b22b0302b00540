package com.evdevik.android.taxi.driver.info_center;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;

import java.util.ArrayList;

/**
 * Shows a read-only list of notices, each with a date, a time and text, sorted into day groups by
 * hiding the date on rows that repeat the date of the row above.
 */
public class NoticeCenter extends Fragment {

	private ActivityMain activity;

	static class ViewHolder {
		public TextView tvDate, tvContent, tvTime;
	}

	class Notice {
		public long time;
		public String content;

		public Notice(long time, String content) {
			this.time = time;
			this.content = content;
		}

	}

	/**
	 * Filled in onCreate; the adapter reads it by position.
	 */
	private ArrayList<Notice> listNotice = new ArrayList<Notice>();

	class MyAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listNotice.size();
		}

		@Override
		public Object getItem(int position) {
			return listNotice.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates and caches the row views once per new row; recycled rows reuse the holder
			// stored in the tag.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.item_info_center_notice_center, null);
				holder = new ViewHolder();
				holder.tvDate = (TextView) convertView
						.findViewById(R.id.tv_order_status);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tv_context);
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.tv_time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Notice notice = listNotice.get(position);
			Time time = new Time();
			time.set(notice.time);
			// Time.format uses strftime-style patterns: this gives year, month and day, and later
			// %H:%M gives the hour and minute.
			String thisDate = time.format("%Y年%m月%d日");
			holder.tvDate.setText(thisDate);
			// The date of the notice above (null for the first), read from the list, so rows may be
			// drawn in any order
			String lastDate = null;
			if (position > 0) {
				Time previous = new Time();
				previous.set(listNotice.get(position - 1).time);
				lastDate = previous.format("%Y年%m月%d日");
			}
			// Hide the date header when it repeats the previous one, show it (on a reused row too)
			// when it doesn't
			holder.tvDate.setVisibility(TextUtils.equals(thisDate, lastDate) ? View.GONE : View.VISIBLE);
			holder.tvTime.setText(time.format("%H:%M"));
			holder.tvContent.setText(notice.content);

			return convertView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		// Hard-coded sample entries with millisecond timestamps. The first two share a timestamp,
		// so the second row's thisDate equals its lastDate and its date header is hidden.
		listNotice.add(new Notice(1411402488537L, "您的支付宝账号未通过验证，请查看！"));
		listNotice.add(new Notice(1411402488537L, "您天晚上有大雨，请注意安全！！"));
		listNotice.add(new Notice(1411401488537L, "您提现的300元人币已到账，请查收！"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview, null);
		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setAdapter(new MyAdapter(activity));
		// Disabling the list makes the rows non-interactive.
		listView.setEnabled(false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
