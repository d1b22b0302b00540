/*
 * Drives a taxi driver's on-duty screen: it toggles the driver on or off duty through the server,
 * keeps a running on-duty clock, shows unfinished orders two per page in a ViewPager, and lists
 * payment notices stored in a local database. Network calls run on plain threads or AsyncTasks;
 * plain threads post results back through mHandler, while AsyncTasks update views in
 * onPostExecute. The on-duty clock is shared through SharedPreferences keys "on_duty_time",
 * "total_time_on_duty", "first_on_duty_time" and "db_time", plus the fields onDutyStartTime,
 * lastTotalTime and isOnDuty. onCreate sets activity and dbHelper, which onCreateView and the
 * receiver rely on, so the fragment lifecycle order matters.
 */
package com.evdevik.android.taxi.driver.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.example.util.TextUtil;
import com.evdevik.android.entity.CurBDLocation;
import com.evdevik.android.entity.Driver;
import com.evdevik.android.entity.DriverOrder;
import com.evdevik.android.entity.Msg;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.DriverApp;
import com.evdevik.android.taxi.driver.HistoryOrderCenter;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Constants;
import com.evdevik.android.taxi.driver.driver_utils.DatabaseHelper;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewOrderOnDuty;
import com.evdevik.android.taxi.driver.order.NewOrderPinche;
import com.evdevik.android.taxi.driver.order.OrderDetail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOnDuty extends Fragment implements OnClickListener {

	private ActivityMain activity;
	private View rootView;
	private TextView tvOndutyHour, tvOndutyMinute, tvOndutyOrderCount,
			tvDutyMsg;
	private ProgressDialog mProgressDialog;
	private Button btnLeftMenu, btnGoOffWork;
	private LinearLayout layoutMenuPopup, pincheLayout;
	private TaskOnDuty taskOnDuty;
	private AlertDialog dialog;
	/**
	 * Filled by loadOrderData's worker thread and read on the handler thread when WHAT_LOAD_DATA
	 * arrives; page p of the pager shows entries 2p and 2p+1.
	 */
	private ArrayList<DriverOrder> listOrder = new ArrayList<DriverOrder>();
	/**
	 * One page view per pair of orders, rebuilt from listOrder on each WHAT_LOAD_DATA.
	 */
	private ArrayList<ViewOrderOnDuty> listViewOrder = new ArrayList<ViewOrderOnDuty>();
	/**
	 * Sent as peopleNum by TaskSetDriverPeopleNum; the dialog buttons set it to "0" through "3".
	 */
	private String peopleCount = "0";
	private TaskSetDriverPeopleNum taskSetDriverPeopleNum;
	/**
	 * Message codes handled by mHandler; the worker thread, the Timer and onCreateView post them.
	 */
	private final int WHAT_ON_TIME_DUTY = 101;
	private final int WHAT_LOAD_DATA = 102;
	private final int SHOW_ORDER_DETAIL = 903;
	private TimerTask taskOndutyTime;
	private Timer mTimer;
	private TaskOnline taskOnline;
	/**
	 * Wall-clock millis of the last GPS upload attempt; it starts at 0, so the first successful
	 * online check always uploads.
	 */
	private long lastUploadTime;
	private TaskUploadGps taskUploadGps;
	/**
	 * On-duty millis from earlier sessions of the same calendar day; it is reset to 0 when the day
	 * changes and replaced by the server's minute count in setOnDuty.
	 */
	private long lastTotalTime = 0;
	private int uploadRateSeconds = 30;
	/**
	 * Wall-clock millis when the current duty session began, mirrored in the "on_duty_time"
	 * preference.
	 */
	private long onDutyStartTime = 0;
	private int orderCount = 0;
	private boolean isOnDuty = false;
	private String driverPhoneNum;
	/**
	 * Timestamp of the day's first on-duty start read from preferences; 0 means none was stored.
	 */
	private long firstTime = 0L;
	/**
	 * Last unfinished order found by the startup query; it is written on a worker thread and read
	 * when SHOW_ORDER_DETAIL is handled.
	 */
	private DriverOrder unfinishOrder = null;

	protected ViewPager mPager;
	DatabaseHelper dbHelper;

	private ListView msgListView;
	private List<Msg> msgList;
	private MyAdapter adapter;
	/**
	 * Handles two forms of the pay broadcast: one carries a serialized DriverOrder under
	 * "payOrder", the other only "operateId" and "money" string extras. Both store a notice and
	 * refresh the list.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(),
					"socket_broadcast_passenger_pay_order")) {
				activity.mService.playLocalVoice(activity.mService.pay_success);
				DriverOrder order = (DriverOrder) intent.getSerializableExtra("payOrder");
				// With no order object, the notice is keyed by the operate id, and the money
				// string is formatted as given.
				if (order == null) {
					// the socket's payment (ThreadManager): the order's operate id and the money
					dbHelper.insertPayNotice(new Msg(intent.getStringExtra("operateId"), "乘客已经支付车费，你获得"
							+ Utils.formatMoney(intent.getStringExtra("money")) + "元，可前往个人钱包查看。"));
					refreshPayNotice();
					return;
				}
				// Keeps the last four characters of the passenger's phone, so a number ending in
				// 5678 yields "5678"; this relies on the number being at least four characters
				// long.
				String passengerPhoneNum = order.getPassengerTel().substring(
						order.getPassengerTel().length() - 4,
						order.getPassengerTel().length());
				double price = order.getDriverGetPrice();
				String content = "手机尾号" + passengerPhoneNum
						+ "乘客已经支付车费，你获得" + Utils.formatMoney(price)
						+ "元，可前往个人钱包查看。";
				Msg msgTemp = new Msg("" + order.getId(), content);
				// 数据库插入
				dbHelper.insertPayNotice(msgTemp);
				// 刷新界面支付信息
				refreshPayNotice();
			}
		}
	};

	/**
	 * Replaces msgList with the current database rows and notifies the adapter; MyAdapter reads
	 * the msgList field on every call, so the reassignment is what swaps the data. The loop only
	 * prints each row.
	 */
	private void refreshPayNotice() {
		msgList = dbHelper.queryPayNotice();
		if (msgList != null && msgList.size() > 0) {
			for (Msg msg : msgList) {
				System.out.println(msg.getOrderId() + " " + msg.getContent());
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment; the Timer and worker threads
	 * only send messages here, so every view update happens on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case WHAT_ON_TIME_DUTY:
				// msg.obj is null for the empty messages from the Timer; the value is only logged.
				String time = (String) msg.obj;
				String dbtime = activity.prefs.getString("db_time", "");
				if (dbtime.length() == 0)
					dbtime = "0";
				// Elapsed seconds = (now − session start + server minutes × 60000) / 1000 + 60.
				// Example: a session started 90 s ago with db_time "30" gives (90000 +
				// 1800000)/1000 + 60 = 1950 s, which shows 0 h 32 min. The extra 60 s makes the
				// display round up to the next minute.
				long onDutyTime = (System.currentTimeMillis() - onDutyStartTime
						+ Long.parseLong(dbtime) * 60 * 1000) / 1000 + 60;
				int hour = (int) ((onDutyTime) / 3600);
				// 求余
				if (((hour % 24) == -1)) {
					hour = 0;
				} else {
					int multiple = (int) Math.floor(hour / 24);
					hour = hour - 24 * multiple;
				}
				int minute = (int) ((onDutyTime % 3600) / 60);
				if (tvOndutyHour != null)
					tvOndutyHour.setText(hour + "");
				if (tvOndutyMinute != null)
					tvOndutyMinute.setText(minute + "");
				// Persists the total without the 60 s display offset, in millis: 1950 − 60 = 1890
				// s is stored as 1,890,000.
				activity.prefs.edit().putLong("total_time_on_duty", (onDutyTime - 60) * 1000)
						.commit();
				Log.d("TAG", "时间:" + time);
				break;
			case WHAT_LOAD_DATA:
				if (listOrder.size() > 0) {
					listViewOrder.clear();
					// Builds (n + 1) / 2 pages. For 5 orders that gives 3 pages labeled 1/5–2/5,
					// 3/5–4/5, and 5/5 with the second slot hidden.
					for (int i = 0; i < (listOrder.size() + 1) / 2; i++) {
						ViewOrderOnDuty view = new ViewOrderOnDuty(activity);
						int posPre = i * 2;
						DriverOrder orderPre = listOrder.get(posPre);
						view.setPreOrderTime(orderPre.getStartTime());
						view.setPreOrderAddrStart(orderPre.getStartAddr());
						view.setPreOrderAddrEnd(orderPre.getEndAddr());
						view.setPreOrderPosition("" + (posPre + 1) + "/"
								+ listOrder.size());
						int posNext = posPre + 1;
						if (posNext >= listOrder.size()) {
							view.hideNextOrder();
						} else {
							DriverOrder orderNext = listOrder.get(posNext);
							view.setNextOrderTime(orderNext.getStartTime());
							view.setNextOrderAddrStart(orderNext.getStartAddr());
							view.setNextOrderAddrEnd(orderNext.getEndAddr());
							view.setNextOrderPosition((posNext + 1) + "/"
									+ listOrder.size());
						}
						listViewOrder.add(view);
					}
					mPager.setVisibility(View.VISIBLE);
					// A new adapter is set instead of notifying, because every page view was just
					// recreated.
					mPager.setAdapter(new MyPageAdapter());
				} else {
					mPager.setVisibility(View.GONE);
				}
				break;
			case SHOW_ORDER_DETAIL:
				
				// Opens the detail screen only when the startup query found an unfinished order.
				if(unfinishOrder !=null){
					OrderDetail orderDetail = new OrderDetail();
					orderDetail.setDriverOrder(unfinishOrder);
					activity.addFragment(orderDetail);
				}
				break;
			default:
				break;

			}
		}
	};

	static class ViewHolder {
		public TextView content;
		public ImageView delImage;
	}

	/**
	 * Lists payment notices from msgList; each row's delete icon removes that notice from the
	 * database and reloads the list.
	 */
	class MyAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return msgList.size();
		}

		public Object getItem(int index) {
			return msgList.get(index);
		}

		public long getItemId(int position) {
			// Every row reports id 0, so the ListView gets no stable ids.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when there is no recycled view; otherwise it reuses the holder
			// stored in the view's tag, so each row's listener is rebound on reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_index_msg, null);
				holder = new ViewHolder();
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.delImage = (ImageView) convertView
						.findViewById(R.id.delImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Msg msg = msgList.get(position);
			holder.content.setText(msg.getContent());
			// Captured per bind, so the delete removes the notice currently shown in this row, not
			// the one the recycled view showed before.
			final String msgId = "" + msg.getId();
			holder.delImage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dbHelper.deletePayNotice(msgId);
					refreshPayNotice();
				}
			});
			return convertView;
		}
	}

	public static MyOnDuty newInstance() {
		MyOnDuty fragment = new MyOnDuty();
		return fragment;
	}

	/**
	 * Wires the views, shows the stored duty time, resumes duty when the driver is already online,
	 * then either opens a stored order or looks up an unfinished one.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.my_on_duty, container,
				false);
		Log.v("T", "1");
		mPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		pincheLayout = (LinearLayout)rootView.findViewById(R.id.pincheLayout);
		pincheLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log("onClick(" + v + ")");
				// Only drivers flagged with the carpool service can open NewOrderPinche; others
				// get a toast.
				if(activity.getCurDriver().isPcService()){
					activity.addFragment(new NewOrderPinche());
				}else{
					Utils.toast(activity, "请开通拼车服务项！", Toast.LENGTH_SHORT);
				}
			}
		});
		
		tvOndutyHour = (TextView) rootView
				.findViewById(R.id.tv_onduty_hour);
		tvOndutyMinute = (TextView) rootView
				.findViewById(R.id.tv_onduty_minute);
		tvOndutyOrderCount = (TextView) rootView
				.findViewById(R.id.tv_count_order);
		tvOndutyOrderCount.setText("" + orderCount);
		tvDutyMsg = (TextView) rootView.findViewById(R.id.btn_mode_msg);
		// Shows the stored total before the first timer tick, using the same +60 s rounding and
		// hour folding as WHAT_ON_TIME_DUTY. Example: 3,600,000 ms → 3660 s → 1 h 1 min.
		long onDutyTime = lastTotalTime / 1000 + 60;
		int hour = (int) ((onDutyTime) / 3600);
		if (((hour % 24) == -1)) {
			hour = 0;
		} else {
			int multiple = (int) Math.floor(hour / 24);
			hour = hour - 24 * multiple;
		}
		int minute = (int) ((onDutyTime % 3600) / 60);
		if (tvOndutyHour != null)
			tvOndutyHour.setText(hour + "");
		if (tvOndutyMinute != null)
			tvOndutyMinute.setText(minute + "");
		rootView.findViewById(R.id.btn_go_off_work).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// TaskOnDuty decides on or off from this button's label, so one button
						// serves both actions.
						taskOnDuty = new TaskOnDuty();
						taskOnDuty.execute();
					}
				});
		btnLeftMenu = (Button) rootView
				.findViewById(R.id.btn_left_menu);
		layoutMenuPopup = (LinearLayout) rootView
				.findViewById(R.id.layout_menu_popup);

		btnGoOffWork = (Button) rootView
				.findViewById(R.id.btn_go_off_work);
		
		
		msgListView = (ListView) rootView
				.findViewById(R.id.msgListView);
		// 创建数据对象
		msgList = new ArrayList<Msg>();
		adapter = new MyAdapter(activity);
		msgListView.setAdapter(adapter);

		// 添加事件
		msgListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 log("onItemClick(" + position + ")");
				 
			}
		});

		btnLeftMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.addFragment(new HistoryOrderCenter());
			}
		});
		// setOnDuty needs tvDutyMsg and btnGoOffWork, so it runs only after those views are found
		// above.
		Driver curDriver = activity.getCurDriver();
		if (curDriver.getOnline()) {
			setOnDuty();
		}
		refreshPayNotice();
		
		// A stored order id means a distance computation is in progress, so its detail screen
		// opens with only the id set. Integer.parseInt throws on a non-numeric value.
		String computeOrderId = activity.prefs.getString("computeDistanceOrderId", "");
		if(!TextUtil.isEmpty(computeOrderId)){	
			OrderDetail orderDetail = new OrderDetail();
			DriverOrder order = new DriverOrder();
			order.setId(Integer.parseInt(computeOrderId));
			orderDetail.setDriverOrder(order);
			activity.addFragment(orderDetail);
		}else{
			// Runs the order-status-4 query off the main thread; the result reaches the UI through
			// SHOW_ORDER_DETAIL.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						
						
						String url = "https://erp.taxi.example/taxi_driver/driverOrderList.faces?orderStatus=4&driverId="
								+ activity.getCurDriver().getId();
						JSONObject result = Utils.doHttpGet(activity, url);
						String resultCode = null;
						try {
							resultCode = result.getString("Result");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						log("resultCode:==" + resultCode);
						if (TextUtils.isEmpty(resultCode)
								|| TextUtils.equals(resultCode, "server_error")) {
							Utils.toastServerError(activity);
						} else if (TextUtils.equals(resultCode, "network_error")) {
							Utils.toastNetworkError(activity);
						} else if (TextUtils.equals(resultCode, "OK")) {
							if (result.has("orderList")) {
								JSONArray orderArray = result
										.getJSONArray("orderList");
								// Each element overwrites unfinishOrder and the stored id, so the
								// last order in the array wins. With an empty array nothing is
								// assigned, and the handler opens nothing unless unfinishOrder was
								// already set.
								for (int i = 0; i < orderArray.length(); i++) {
									JSONObject json = orderArray.getJSONObject(i);
									unfinishOrder = new DriverOrder(
											json);
									
									activity.setComputerDistanctOrderId(unfinishOrder.getId()+"");
								}
								mHandler.sendEmptyMessage(SHOW_ORDER_DETAIL);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
		
		return rootView;
	}

	/**
	 * Reloads page 1 of the driver's UNFINISHED orders on a worker thread. The finally block posts
	 * WHAT_LOAD_DATA even after an error, so the pager is rebuilt or hidden to match whatever
	 * listOrder ends up holding.
	 */
	private void loadOrderData() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Cleared on the worker thread before the request, so a failed request leaves
					// the list empty and the pager hidden.
					listOrder.clear();
					Driver curDriver = activity.getCurDriver();
					String url = "https://erp.taxi.example"
							+ "/taxi_driver/driverOrderList.faces?driverId="
							+ curDriver.getId() + "&curPage=1&orderStatus="
							+ Constants.OrderStatus.UNFINISHED.getVauleInt();
					JSONObject result = Utils.doHttpGet(activity, url);
					Log.v("B", result.toString());
					String resultCode = null;
					try {
						resultCode = result.getString("Result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					log("resultCode:==" + resultCode);
					if (TextUtils.isEmpty(resultCode)
							|| TextUtils.equals(resultCode, "server_error")) {
						Utils.toastServerError(activity);
					} else if (TextUtils.equals(resultCode, "network_error")) {
						Utils.toastNetworkError(activity);
					} else if (TextUtils.equals(resultCode, "OK")) {
						if (result.has("orderList")) {
							JSONArray orderArray = result
									.getJSONArray("orderList");
							for (int i = 0; i < orderArray.length(); i++) {
								JSONObject json = orderArray.getJSONObject(i);
								DriverOrder driverOrder = new DriverOrder(json);
								listOrder.add(driverOrder);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mHandler.sendEmptyMessage(WHAT_LOAD_DATA);
				}
			}
		}.start();
	}

	/**
	 * Restores the persisted duty counters and starts a new daily total when the stored first
	 * start falls on another calendar day. The receiver registered at the end is unregistered in
	 * onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		dbHelper = new DatabaseHelper(activity, DatabaseHelper.DB_NAME, DatabaseHelper.VERSION);

		myApp = (DriverApp)activity.getApplication();
		
		if (activity != null && activity.prefs != null) {
			driverPhoneNum = activity.prefs.getString("register_phone_num", "");
		}
		if (activity != null && activity.prefs != null) {
			onDutyStartTime = activity.prefs.getLong("on_duty_time", 0);
			lastTotalTime = activity.prefs.getLong("total_time_on_duty", 0L);
			firstTime = activity.prefs.getLong("first_on_duty_time", 0L);
			orderCount = activity.prefs.getInt("on_duty_order_coumt", 0);
			long nowTime = System.currentTimeMillis();
			System.out.println(lastTotalTime);
			// Only the preference is written here; the firstTime field stays 0, so setOnDuty takes
			// this same branch later.
			if (firstTime == 0L) {
				activity.prefs.edit()
						.putLong("first_on_duty_time", nowTime)
						.commit();
			} else {
				// 判断firstTIme是不是今日的时间
				if (!isSameDate(new Date(nowTime), new Date(firstTime))) {
					activity.prefs.edit()
							.putLong("first_on_duty_time", nowTime)
							.commit();
					activity.prefs.edit().putLong("total_time_on_duty", 0L)
							.commit();
					lastTotalTime = 0;
				}
			}
		}
		activity.registerReceiver(receiver, new IntentFilter("socket_broadcast_passenger_pay_order"));
	}

	private DriverApp myApp;
	/**
	 * Expects two Double arguments, latitude then longitude. onPostExecute reads temperature and
	 * weather from Msg.results[0].weather_data[0], and any missing level is caught as an
	 * exception.
	 */
	private class TaskWeather extends AsyncTask<Double, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Double... params) {
			String url = "https://erp.taxi.example"+"&module=Driver&action=GetWeatherInfo&lat="+params[0]+"&lng="+params[1]+"&terminal=";
			JSONObject result = Utils.doHttpsGet(activity, url);
			Log.d("C",result.toString());
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在删除，请稍候…",
					false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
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
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				try {
					JSONObject obj =result.getJSONObject("Msg").getJSONArray("results").getJSONObject(0).getJSONArray("weather_data").getJSONObject(0);
							obj.getString("temperature");
							obj.getString("weather");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Re-reads the order count from the "on_duty_order_coumt" preference on each resume, so
	 * changes made while the fragment was hidden show up.
	 */
	@Override
	public void onResume() {
		super.onResume();
		log("onResume()");
		if (activity != null && activity.prefs != null) {
			orderCount = activity.prefs.getInt("on_duty_order_coumt", 0);
			if (tvOndutyOrderCount != null)
				tvOndutyOrderCount.setText(orderCount + "");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Stops the tick timer and unregisters the receiver. When on duty, it saves the elapsed
	 * session plus lastTotalTime as the new total and clears the start time.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("XXW", "onDestroy");
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (taskOndutyTime != null) {
			taskOndutyTime.cancel();
			taskOndutyTime = null;
		}
		activity.unregisterReceiver(receiver);
		if (isOnDuty) {
			activity.prefs.edit().putLong("on_duty_time", 0L).commit();
			activity.prefs
					.edit()
					.putLong(
							"total_time_on_duty",
							(System.currentTimeMillis() - onDutyStartTime)
									+ lastTotalTime).commit();
		}
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.e("XXW", "onDestroyView");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.e("XXW", "onDetach");
	}

	 /**
	  * Logs at error level under the runtime class's simple name.
	  */
	 private void log(String msg){
		 Log.e(getClass().getSimpleName(), msg);
	 }

	/**
	 * Hides the popup menu for any clicked view other than the popup itself; clicks on the popup
	 * leave it open.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.layout_menu_popup) {
			log("点击菜单外面面");
			if (layoutMenuPopup.getVisibility() == View.VISIBLE) {
				layoutMenuPopup.setVisibility(View.GONE);
			}
		}else{
			log("点击菜单里面");
		}
	}

	/**
	 * Builds the passenger-count dialog. It uses the dark device theme on API 14 and above and
	 * falls back to the default builder below that.
	 */
	@SuppressLint("NewApi")
	private void showDialogSetPeopleNum() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(
				R.layout.dialog_layout_set_people_num, null);
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final Button people0Btn = (Button) layout.findViewById(R.id.people0Btn);
		final Button people1Btn = (Button) layout.findViewById(R.id.people1Btn);
		final Button people2Btn = (Button) layout.findViewById(R.id.people2Btn);
		final Button people3Btn = (Button) layout.findViewById(R.id.people3Btn);
		// The four buttons act as a single choice: the clicked one gets the chosen background and
		// the normal text color, and the other three are reset to the green style.
		people0Btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				peopleCount = "0";
				people0Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				people0Btn.setTextColor(getResources().getColor(
						R.color.normal));
				people1Btn.setBackgroundResource(R.drawable.green_circle);
				people1Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people2Btn.setBackgroundResource(R.drawable.green_circle);
				people2Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people3Btn.setBackgroundResource(R.drawable.green_circle);
				people3Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
			}
		});
		people1Btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				peopleCount = "1";
				people0Btn.setBackgroundResource(R.drawable.green_circle);
				people0Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people1Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				people1Btn.setTextColor(getResources().getColor(
						R.color.normal));
				people2Btn.setBackgroundResource(R.drawable.green_circle);
				people2Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people3Btn.setBackgroundResource(R.drawable.green_circle);
				people3Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
			}
		});
		people2Btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				peopleCount = "2";
				people0Btn.setBackgroundResource(R.drawable.green_circle);
				people0Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people1Btn.setBackgroundResource(R.drawable.green_circle);
				people1Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people2Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				people2Btn.setTextColor(getResources().getColor(
						R.color.normal));
				people3Btn.setBackgroundResource(R.drawable.green_circle);
				people3Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
			}
		});
		people3Btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				peopleCount = "3";
				people0Btn.setBackgroundResource(R.drawable.green_circle);
				people0Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people1Btn.setBackgroundResource(R.drawable.green_circle);
				people1Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people2Btn.setBackgroundResource(R.drawable.green_circle);
				people2Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people3Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				people3Btn.setTextColor(getResources().getColor(
						R.color.normal));
			}
		});
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the current peopleCount; the dialog stays open until the server answers
				// OK.
				taskSetDriverPeopleNum = new TaskSetDriverPeopleNum();
				taskSetDriverPeopleNum.execute();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		dialog.setView(layout);
		dialog.show();
		// Width is set after show() so it applies to the created window; on a 1080 px wide screen
		// the dialog is 864 px wide.
		dialog.getWindow().setLayout(
				(int) (activity.mDisplayMetrics.widthPixels * 0.8f),
				LayoutParams.WRAP_CONTENT);
	}

	/**
	 * publishProgress(1) runs onProgressUpdate on the UI thread to show the progress dialog;
	 * cancelling that dialog cancels the task.
	 */
	private class TaskSetDriverPeopleNum extends
			AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			Driver curDriver = activity.getCurDriver();
			String url = "https://erp.taxi.example"
					+ "/taxi_driver/setDriverPeopleNum.faces?driverId="
					+ curDriver.getId() + "&peopleNum=" + peopleCount;
			JSONObject result = Utils.doHttpGet(activity, url);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…",
					false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskSetDriverPeopleNum != null) {
								taskSetDriverPeopleNum.cancel(true);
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
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				// Only an OK result closes the dialog; other results keep it open so the driver
				// can retry.
				dialog.dismiss();
			} else {
				// Any other result string is shown to the driver as given.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Uploads the current position only when the location service has a fix. When a
	 * distance-computation order is active, its id is appended so the point counts toward that
	 * order.
	 */
	private class TaskUploadGps extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {

			CurBDLocation curBDLocation = activity.mService.getCurBDLocation();
			BDLocation curLocation = curBDLocation.getCurrentlocation();
			if (curLocation != null) {
				Driver curDriver = activity.getCurDriver();
				String url = "https://erp.taxi.example"
						+ "/taxi_driver/uploadGps.faces?driverId="
						+ curDriver.getId() + "&longti="
						+ curLocation.getLongitude() + "&lati="
						+ curLocation.getLatitude() + "&cityCode="
						+ curLocation.getCityCode() + "&locationTime="
						+ curBDLocation.getLocationTime();
				
				String computeOrderId = activity.getComputerDistanctOrderId();
				if(!TextUtil.isEmpty(computeOrderId)){	
					url +=  "&orderId=" + computeOrderId;
				}

				Utils.doHttpGet(activity, url);
				// Recorded after the request whatever its outcome, so TaskOnline's 30 s check
				// measures from the last attempt.
				lastUploadTime = System.currentTimeMillis();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Fetches the chat server's online-status text on port 9090 and treats the driver as online
	 * when it contains the driver's phone followed by "d"; for a phone "123" it looks for "123d".
	 */
	private class TaskOnline extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			String openfireUrl = getResources().getString(R.string.openfire_url);
			String onlineUrl = "http://"+openfireUrl+":9090/plugins/online/status";
			String result = Utils.doHttpGetString(activity, onlineUrl);
			Log.d("F", result);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在检测在线，请稍候…", false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskOnline != null) {
								taskOnline.cancel(true);
							}
						}
					});
		}

		@Override
		protected void onPostExecute(String result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			Driver curDriver = activity.getCurDriver(); 
			if (result != null && result.indexOf(curDriver.getTel() + "d") > -1) {
				// 司机在线
				curDriver.setOnDuty(true);
				tvDutyMsg.setText("工作中");
				btnGoOffWork.setText("下班");
				// 距上次上传超过30秒时更新Gps到后台
				if (System.currentTimeMillis() - lastUploadTime > 30 * 1000) {
					taskUploadGps = new TaskUploadGps();
					taskUploadGps.execute();
				}
			} else {
				// An offline result clears isOnDuty, so the next tap on the button goes through
				// setOnDuty again.
				isOnDuty = false;
				curDriver.setOnDuty(false);
				tvDutyMsg.setText("断线");
				btnGoOffWork.setText("重新\n上班");
			}
		}
	}

	/**
	 * Sends onDuty=true when the button reads "上班" and false for any other label. onPostExecute
	 * then branches on isOnDuty rather than the label.
	 */
	private class TaskOnDuty extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			Driver curDriver = activity.getCurDriver();
			String onDutyValue;
			if (btnGoOffWork.getText().toString().equals("上班")) {
				onDutyValue = "true";
			} else {
				onDutyValue = "false";
			}
			String url = "https://erp.taxi.example"
					+ "/taxi_driver/setOnDuty.faces?driverId="
					+ curDriver.getId() + "&onDuty=" + onDutyValue;
			String openfireUrl = getResources().getString(R.string.openfire_url);
			String onlineUrl = "http://"+openfireUrl+":9090/plugins/online/status";
			JSONObject result = Utils.doHttpGet(activity, url);
			Log.d("D", result.toString());
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…",
					false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskOnDuty != null) {
								taskOnDuty.cancel(true);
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
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				Driver curDriver = activity.getCurDriver();
				// A successful request while off duty starts a session; otherwise it ends the
				// session.
				if (!isOnDuty) {
					activity.mService.playLocalVoice(activity.mService.start_work);
					setOnDuty();
				} else {
					isOnDuty = false;
					activity.mService.setOnDuty(isOnDuty);
					dbHelper.deleteAllPayNotice();
					refreshPayNotice();
					curDriver.setOnDuty(isOnDuty);
					activity.prefs.edit().putLong("on_duty_time", 0L).commit();
					// The session length is added to the earlier total: 20 minutes on duty with 1
					// hour already stored gives 4,800,000 ms.
					long totalTime = (System.currentTimeMillis() - onDutyStartTime)
							+ lastTotalTime;
					activity.prefs.edit()
							.putLong("total_time_on_duty", totalTime).commit();

					tvDutyMsg.setText("空闲");
					activity.mService.playLocalVoice(activity.mService.stop_work);
					btnGoOffWork.setText("上班");
					// Stops the clock ticks; purge drops the cancelled task from the timer queue
					// before the timer is released.
					if (mTimer != null) {
						mTimer.cancel();
						mTimer.purge();
						mTimer = null;
					}
					if (taskOndutyTime != null) {
						taskOndutyTime.cancel();
						taskOndutyTime = null;
					}
				}
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Compares year, month and day in the default time zone, so 23:59 and 00:01 of the next day
	 * count as different dates.
	 */
	private static boolean isSameDate(Date date1, Date date2) {

		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);

		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);

		boolean isSameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
		boolean isSameMonth = isSameYear
				&& cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
		boolean isSameDate = isSameMonth
				&& cal1.get(Calendar.DAY_OF_MONTH) == cal2
						.get(Calendar.DAY_OF_MONTH);

		return isSameDate;
	}

	/**
	 * Marks the driver on duty locally and in the service, records the start, applies the daily
	 * reset, and ticks once at once. It then, if the button reads "下班", fetches the server's
	 * minute total in the background and schedules repeating ticks. Views must already exist when
	 * this is called.
	 */
	private void setOnDuty() {
		Driver curDriver = activity.getCurDriver();

		isOnDuty = true;
		activity.mService.setOnDuty(isOnDuty);
		tvDutyMsg.setText("工作中");
		btnGoOffWork.setText("下班");
		curDriver.setOnDuty(isOnDuty);

		long nowTime = System.currentTimeMillis();
		onDutyStartTime = nowTime;
		log("getOnDutyTime: " + onDutyStartTime);
		activity.prefs.edit().putLong("on_duty_time", onDutyStartTime).commit();

		// Re-read from preferences so a total saved by TaskOnDuty or onDestroy is included.
		lastTotalTime = activity.prefs.getLong("total_time_on_duty", 0);
		if (firstTime == 0L) {
			activity.prefs.edit()
					.putLong("first_on_duty_time", nowTime)
					.commit();
		} else {
			// 判断firstTIme是不是今日的时间
			if (!isSameDate(new Date(nowTime), new Date(firstTime))) {
				activity.prefs.edit()
						.putLong("first_on_duty_time", nowTime)
						.commit();
				activity.prefs.edit().putLong("total_time_on_duty", 0L)
						.commit();
				lastTotalTime = 0;
			}
		}
		mHandler.sendEmptyMessage(WHAT_ON_TIME_DUTY);
		if (mTimer == null)
			mTimer = new Timer();
		// Cancels any previous task so repeated calls never leave two tasks ticking on the shared
		// Timer.
		if (taskOndutyTime != null) {
			taskOndutyTime.cancel();
		}
		System.out
				.println("***************************************************");
		// Runs on the Timer's thread and only sends a message, leaving view work to mHandler.
		taskOndutyTime = new TimerTask() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(WHAT_ON_TIME_DUTY);
			}
		};

		if ("下班".equals(btnGoOffWork.getText())) {
			Log.d("TAG", "下班.......");
			new Thread() {
				public void run() {
					String url = "https://erp.taxi.example"
							+ "/taxi_driver/getOnDutyTime.faces?driverId="
							+ curDriver.getId();
					Log.d("TAG", url);
					JSONObject result = Utils.doHttpGet(activity, url);
					Message message = Message.obtain();
					if (result != null) {
						try {
							// The server reports whole minutes; "45" becomes 2,700,000 ms. Stored
							// as db_time, it is parsed again on every tick, and a non-numeric
							// value is caught here without being stored.
							String onDutyMinutes = result.getString("Msg");
							// Only minutes as a whole number are kept; every tick parses db_time.
							lastTotalTime = Long.parseLong(onDutyMinutes) * 60
									* 1000;
							activity.prefs.edit()
									.putString("db_time", onDutyMinutes).commit();
							message.what = WHAT_ON_TIME_DUTY;
							Log.d("TAG", onDutyMinutes);
							message.obj = onDutyMinutes;
							mHandler.sendMessage(message);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}

		// The first tick comes after 5 s and then every 10 s; each tick recomputes from the wall
		// clock, so the interval only sets the refresh rate.
		mTimer.schedule(taskOndutyTime, 5 * 1000, 10 * 1000);
		System.out
				.println("***************************************************");
	}

	/**
	 * Serves the prebuilt listViewOrder pages and registers itself as the pager's page listener.
	 * The two slots on page p open orders 2p and 2p+1.
	 */
	class MyPageAdapter extends PagerAdapter implements OnPageChangeListener {

		public MyPageAdapter() {
			if (mPager != null)
				mPager.setOnPageChangeListener(this);
		}

		@Override
		public int getCount() {
			return listViewOrder.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ViewOrderOnDuty view = listViewOrder.get(position);
			view.findViewById(R.id.layout_order_pre).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							OrderDetail orderDetail = new OrderDetail();
							// The page position is captured, so on page 1 the slots open
							// zero-based orders 2 and 3, shown as "3/n" and "4/n".
							DriverOrder order = listOrder.get(position * 2);
							orderDetail.setDriverOrder(order);
							activity.addFragment(orderDetail);
						}
					});
			view.findViewById(R.id.layout_order_next).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							OrderDetail orderDetail = new OrderDetail();
							DriverOrder order = listOrder.get(position * 2 + 1);
							orderDetail.setDriverOrder(order);
							activity.addFragment(orderDetail);
						}
					});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// listViewOrder may have been rebuilt with fewer pages before the pager destroys an
			// old one, so only positions still in range are removed.
			if (position < listViewOrder.size()) {
				container.removeView(listViewOrder.get(position));
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			log("onPageSelected(" + position + ")");
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
