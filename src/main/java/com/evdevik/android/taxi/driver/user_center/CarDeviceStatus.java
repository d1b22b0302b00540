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
	public ArrayList<Notice> listNotice = new ArrayList<Notice>();

	public MyAdapter adapter;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	public int colorOK = Color.parseColor("#ffffff"),
			colorError = Color.parseColor("#ffba00");

	public void refreshStatus() {
		listNotice.clear();

		listNotice.add(new Notice("GPRS", "OK", colorOK));
		listNotice.add(new Notice("顶灯", "OK", colorOK));
		listNotice.add(new Notice("SD卡", "OK", colorOK));
		listNotice.add(new Notice("摄像头", "OK", colorOK));
		listNotice.add(new Notice("计价器", "未连接", colorError));
		listNotice.add(new Notice("GPS", "已定位", colorOK));
		listNotice.add(new Notice("ID卡刷卡器", "未连接", colorError));
		listNotice.add(new Notice("服务评价器", "OK", colorOK));
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.listview, container, false);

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

	class Notice {
		public String name, status;

		public int color;

		public Notice(String name, String status, int color) {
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
			ViewHolder holder;

			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.item_car_device_status, parent, false);
				holder = new ViewHolder();

				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Notice notice = listNotice.get(position);

			holder.tvName.setText(notice.name);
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
