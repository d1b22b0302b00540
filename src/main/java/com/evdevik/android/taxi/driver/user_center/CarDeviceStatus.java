/*
 * Shows a list of in-car device states in a ListView, each row pairing a device name with a status
 * text drawn in a per-row color. refreshStatus fills the shared listRow with a fixed set of eight
 * rows and tells MyAdapter to redraw. MyAdapter reads listRow directly for its count, its items
 * and its row views. onCreateView must create the adapter before the first refreshStatus call,
 * because refreshStatus notifies it.
 */
package com.evdevik.android.taxi.driver.user_center;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;

import java.util.ArrayList;

public class CarDeviceStatus extends Fragment {

	private ActivityMain activity;
	private String serverIP, serverPort, dialAccount, dialPwd,
			plateNumber,
			deviceNumber;

	public ListView listView;
	/**
	 * Backing list shared with MyAdapter; it is cleared and refilled in place so the adapter keeps
	 * reading the same reference.
	 */
	public ArrayList<StatusRow> listRow = new ArrayList<StatusRow>();

	public MyAdapter adapter;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	/**
	 * Status text colors: rows that report a working device use colorOK, and rows reporting a
	 * device as not connected use colorError.
	 */
	public int colorOK = Color.parseColor("#ffffff"),
			colorError = Color.parseColor("#ffba00");

	public void refreshStatus() {
		// Clearing first keeps repeated refreshes from appending duplicate rows.
		listRow.clear();

		listRow.add(new StatusRow("GPRS", "OK", colorOK));
		listRow.add(new StatusRow("顶灯", "OK", colorOK));
		listRow.add(new StatusRow("SD卡", "OK", colorOK));
		listRow.add(new StatusRow("摄像头", "OK", colorOK));
		listRow.add(new StatusRow("计价器", "未连接", colorError));
		listRow.add(new StatusRow("GPS", "已定位", colorOK));
		listRow.add(new StatusRow("ID卡刷卡器", "未连接", colorError));
		listRow.add(new StatusRow("服务评价器", "OK", colorOK));
		// Needs adapter to exist, so this works only after onCreateView has run; before that the
		// field is null.
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.listview, container, false);

		// The shared listview layout carries a hint view that this screen does not use, so it is
		// hidden.
		view.findViewById(R.id.tv_hint).setVisibility(View.GONE);
		listView = (ListView) view.findViewById(R.id.listview);

		adapter = new MyAdapter(getActivity());
		listView.setAdapter(adapter);

		refreshStatus();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class StatusRow {
		public String name, status;

		public int color;

		public StatusRow(String name, String status, int color) {
			this.name = name;
			this.status = status;
			this.color = color;
		}

	}

	class MyAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listRow.size();
		}

		@Override
		public Object getItem(int position) {
			return listRow.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are told apart only by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Recycled row views reuse the TextViews cached in their ViewHolder tag instead of
			// looking them up again.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.item_car_device_status, parent, false);
				holder = new ViewHolder();

				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			StatusRow notice = listRow.get(position);

			holder.tvName.setText(notice.name);
			// The color is set on each bind because a recycled view still carries the previous
			// row's color.
			holder.tvStatus.setTextColor(notice.color);
			holder.tvStatus.setText(notice.status);

			return convertView;
		}
	}

	static class ViewHolder {
		public TextView tvName;
		public TextView tvStatus;

	}

}
