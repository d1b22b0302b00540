/*
 * Shows the driver a paged, pull-to-refresh list of new orders fetched over HTTP, and lets the
 * driver accept one of them. onCreateView builds the adapter and pageList, then calls
 * loadOrderData. That method fetches a page on a worker thread, hands the rows to Utils.showRows,
 * and always ends by posting WHAT_LOAD_DATA to mHandler, which refreshes the view and clears the
 * isRefreshing and isLoadingMore flags. Pressing a row's accept button stores that order in
 * dealOrder and runs TaskAcceptOrder. On success it opens OrderDetail and broadcasts
 * action_order_data_changed, which the receiver registered here turns into a reload from page 1.
 */
package com.evdevik.android.taxi.driver;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevik.android.entity.Driver;
import com.evdevik.android.entity.DriverOrder;
import com.evdevik.android.entity.PageList;
import com.evdevik.android.taxi.driver.driver_utils.Order;
import com.evdevik.android.taxi.driver.driver_utils.PullDownListView;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewLoading;
import com.evdevik.android.taxi.driver.order.OrderDetail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PullDownListView calls back into onRefresh and onLoadMore through the listener interface this
 * fragment implements.
 */
public class NewOrderList extends Fragment implements PullDownListView.OnRefreshListioner {

	private ListView mListView;
	private PullDownListView listView;
	/**
	 * Backing list for MyAdapter: page 1 replaces its contents and later pages are appended.
	 */
	private ArrayList<DriverOrder> listNewOrder = new ArrayList<DriverOrder>();
	private String driverPhoneNum;

	private Handler mHandler;
	private final int WHAT_LOAD_DATA = 101;
	private final int WHAT_ARG1_ERROR = 201;
	private final int WHAT_ARG1_OK = 202;
	private ArrayList<DayTotal> listDayTotal = new ArrayList<DayTotal>();
	private ProgressDialog mProgressDialog;

	private MyAdapter adapter;
	private ViewLoading viewLoading;
	private PageList pageList;
	/**
	 * isRefreshing is set by gotoFirstPage and isLoadingMore by onLoadMore, and the handler clears
	 * both. While one is set, the other gesture is ended at once, so at most one of these two
	 * loads runs.
	 */
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;

	private ActivityMain activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be ActivityMain, or this cast throws ClassCastException.
		activity = (ActivityMain) getActivity();
		// The Handler is built in onCreate, so it binds to the main looper and handleMessage runs
		// on the UI thread.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case WHAT_LOAD_DATA:
					log("----loagding---");
					if (adapter != null)
						adapter.notifyDataSetChanged();

					// For the toast check below, take row_per_page 10. A load-more that reaches
					// page 3 gives a limit of 20 rows, so the toast shows if the list still holds
					// 20 rows or fewer. A failed load-more has already rolled curPage back to 2,
					// giving a limit of 10, so a list of 20 rows shows no toast.
					viewLoading.hide();

					// This toast shows when a load-more added no rows.
					if (listNewOrder.size() <= (pageList.getCurPage() - 1) * Integer.parseInt(activity.getString(R.string.row_per_page)) && isLoadingMore)
						Utils.toast(activity, "没有更多了", Toast.LENGTH_LONG);

					if (isRefreshing) {
						listView.onRefreshComplete();
					}
					if (isLoadingMore) {
						listView.onLoadMoreComplete();
					}
					// Both flags are cleared whichever gesture started the load, including loads
					// that threw.
					isRefreshing = false;
					isLoadingMore = false;
					break;

				default:
					break;
				}
			}
		};
		driverPhoneNum = activity.prefs.getString(
				"register_phone_num", "");
		// Paired with unregisterReceiver in onDestroy; the broadcast this fragment sends after an
		// accept also arrives here.
		activity.registerReceiver(receiver, new IntentFilter(
				"action_order_data_changed"));
	}

	/**
	 * The order whose accept button was pressed last; TaskAcceptOrder reads it from this field
	 * rather than from its parameters.
	 */
	DriverOrder dealOrder;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Must match the registration in onCreate; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		activity.unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		log("History onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		log("History onPause");
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This fetches the list again from the first page.
			gotoFirstPage();
		}
	};

	/**
	 * Fetches the page held in pageList; page 1 replaces listNewOrder and later pages are
	 * appended. pageList must already exist, so the first call is made in onCreateView after it is
	 * built.
	 */
	private void loadOrderData() {
		// Each call starts its own thread. Only the refresh and load-more flags keep two fetches
		// from overlapping.
		new Thread() {

			@Override
			public void run() {
				// 第一页的时候显示loading...
				if (pageList.getCurPage() == 1)
					activity.runOnUiThread(new Runnable() {
						public void run() {
							viewLoading.showLoading();
						}
					});

				try {
					activity.getCurDriver();

					// The request always asks for orderStatus 0 and the page number held in
					// pageList.
					String url = "https://erp.driver-service.example/taxi_driver/driverOrderList.faces"
							+ "?" + "orderStatus=0"
							+ "&curPage=" + pageList.getCurPage();

					JSONObject json = Utils.doHttpGet(activity, url);
					String resultCode = null;
					try {
						// If the Result key is missing, resultCode stays null, and the branch
						// below treats that as a server error.
						resultCode = json.getString("Result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					log("resultCode:==" + resultCode);
					// A failed load-more goes back to the page before it, so the next one asks again.
					if (!TextUtils.equals(resultCode, "OK") && pageList.getCurPage() > 1) {
						pageList.setCurPage(pageList.getCurPage() - 1);
					}
					// A code other than OK, server_error or network_error shows nothing; only the
					// page rollback above happens.
					if (TextUtils.isEmpty(resultCode)
							|| TextUtils.equals(resultCode, "server_error")) {
						Utils.toastServerError(activity);
					} else if (TextUtils.equals(resultCode, "network_error")) {
						Utils.toastNetworkError(activity);
					} else if (TextUtils.equals(resultCode, "OK")) {
						JSONArray array = null;

						// An OK reply without orderList leaves the list as it is. For a refresh,
						// gotoFirstPage has already emptied it.
						if (json.has("orderList")) {
							array = json.getJSONArray("orderList");

							ArrayList<DriverOrder> rows = new ArrayList<DriverOrder>();
							// A malformed element throws inside this loop, the outer catch drops
							// the whole page, and showRows is never reached.
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsonObject = array.getJSONObject(i);
								DriverOrder order = new DriverOrder(jsonObject);
								rows.add(order);
							}
							// The rows go into the list the adapter reads on the main thread,
							// where the adapter is told at once.
							Utils.showRows(activity, listNewOrder, rows, pageList.getCurPage() == 1, adapter);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Sent in finally so the pull view always completes and the flags always
					// clear, even after an exception.
					mHandler.sendEmptyMessage(WHAT_LOAD_DATA);
				}
			}
		}.start();
	}

	/**
	 * Empties the shown list before resetting the page. isRefreshing is set even when a broadcast
	 * triggers the reload, so the handler also calls onRefreshComplete.
	 */
	private void gotoFirstPage() {
		Utils.showRows(activity, listNewOrder, new ArrayList<DriverOrder>(), true, adapter);
		pageList.setCurPage(1);
		isRefreshing = true;
		loadOrderData();
	}

	@Override
	public void onRefresh() {
		// A refresh during a load-more is ended at once and nothing is fetched.
		if (isLoadingMore) {
			listView.onRefreshComplete();
			return;
		}
		gotoFirstPage();
	}

	@Override
	public void onLoadMore() {
		// Likewise, a load-more during a refresh is ended without changing the page number.
		if (isRefreshing) {
			listView.onLoadMoreComplete();
			return;
		}

		// The page number goes up before the fetch and goes back down if the fetch fails, so a
		// retry asks for the same page.
		pageList.setCurPage(pageList.getCurPage() + 1);
		isLoadingMore = true;
		loadOrderData();
	}

	/**
	 * Returns Time.yearDay, the zero-based day of the year. The year is ignored, so two dates
	 * exactly one calendar year apart give the same number.
	 */
	private int getYearDay(long timeLong) {
		Time time = new Time();
		time.set(timeLong);
		return time.yearDay;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.history, container, false);

		viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
		listView = (PullDownListView) layout.findViewById(R.id.pullDownlistView);
		listView.setRefreshListioner(this);

		// The adapter goes on the inner ListView that PullDownListView exposes, not on the
		// pull-down wrapper itself.
		mListView = listView.mListView;
		listView.setAutoLoadMore(true);

		adapter = new MyAdapter(activity);
		mListView.setAdapter(adapter);

		// The page size comes from the row_per_page string resource, which the handler's no-more
		// check also reads. A non-numeric value throws NumberFormatException here.
		String rowPerPageStr = getResources().getString(R.string.row_per_page);
		pageList = new PageList(Integer.parseInt(rowPerPageStr));
		loadOrderData();
		return layout;
	}

	private MediaPlayer mMediaPlayer = null;

	/**
	 * Audio focus is requested for STREAM_MUSIC. Only if it is granted is a player built and
	 * prepared. Playback starts in onPrepared, an error resets the player, and completion releases
	 * it. The focus-change listener ignores every change.
	 */
	private void playOrder(Order order) {
		AudioManager audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		// 请求audio focus
		int result = audioManager.requestAudioFocus(
				new AudioManager.OnAudioFocusChangeListener() {

					@Override
					public void onAudioFocusChange(int focusChange) {
					}
				}, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			initMediaPlayer(order);

			mMediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							log("onPrepared(" + mp + ")");
							mp.start();
						}
					});

			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					log("onError(" + mp + "," + what + "," + extra + ")");
					mp.reset();
					return true;
				}
			});
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
			// prepareAsync returns at once; playback begins only when the prepared callback fires.
			mMediaPlayer.prepareAsync();
		}
	}

	/**
	 * The file name is the text after the last slash of voiceUrl, joined to the external path
	 * prefix. For example, ".../voice/a1.amr" gives "a1.amr", and a URL with no slash is used
	 * whole.
	 */
	private void initMediaPlayer(Order order) {
		mMediaPlayer = new MediaPlayer();
		try {
			int lastsign = order.voiceUrl.lastIndexOf("/");
			String filename = order.voiceUrl.substring(lastsign + 1);
			mMediaPlayer.setDataSource(Utils.getExternalPathPrefix(activity)
					+ filename);
		} catch (IOException e) {
			// The IOException is only printed, and playOrder still goes on to prepareAsync on this
			// player.
			e.printStackTrace();
		}
	}

	/**
	 * Linear search that returns the first DayTotal for that day, or null when none matches.
	 */
	private DayTotal getDayTotal(int yearDay) {
		DayTotal dayTotal = null;
		for (Iterator<DayTotal> iter = listDayTotal.iterator(); iter.hasNext();) {
			DayTotal total = iter.next();
			if (total.yearDay == yearDay) {
				dayTotal = total;
				break;
			}
		}
		return dayTotal;
	}

	/**
	 * Caches each row's subviews as the view's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public TextView tvStartTime;
		public TextView tvOrderType;
		public TextView tvTipPrice;
		public TextView tvStartAddr;
		public TextView tvEndAddr;
		public TextView tvSex;
		public TextView tvPeopleNum;
		public TextView tvReserveTime;
		public LinearLayout pinLayout;
		public Button acceptBtn;
	}

	String sortOrder = "time DESC";

	class DayTotal {
		public int yearDay;
		public int totalOrderCount;
		public double totalOrderFee;

		public DayTotal(int yearDay, int totalOrderCount, double totalOrderFee) {
			this.yearDay = yearDay;
			this.totalOrderCount = totalOrderCount;
			this.totalOrderFee = totalOrderFee;
		}
	}

	/**
	 * Reads listNewOrder directly, so that list must change only on the main thread and be
	 * followed by notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listNewOrder.size();
		}

		@Override
		public Object getItem(int position) {
			return listNewOrder.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final DriverOrder order = listNewOrder.get(position);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_new_order, null);
				holder = new ViewHolder();
				holder.tvTipPrice = (TextView) convertView
						.findViewById(R.id.tipPrice);
				holder.tvStartTime = (TextView) convertView
						.findViewById(R.id.tv_start_time);
				holder.tvOrderType = (TextView) convertView
						.findViewById(R.id.tv_order_type);
				holder.tvStartAddr = (TextView) convertView
						.findViewById(R.id.tv_addr_start);
				holder.tvEndAddr = (TextView) convertView
						.findViewById(R.id.tv_addr_end);
				holder.pinLayout = (LinearLayout) convertView
						.findViewById(R.id.pin_layout);
				holder.tvPeopleNum = (TextView) convertView
						.findViewById(R.id.people_num);
				holder.tvSex = (TextView) convertView.findViewById(R.id.sex);
				holder.tvReserveTime = (TextView) convertView
						.findViewById(R.id.tv_reserve_time);
				holder.acceptBtn = (Button) convertView
						.findViewById(R.id.btn_accept_order);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Orders other than "p" show the reserve time and hide the pin layout with INVISIBLE,
			// which keeps its space. "p" orders show the pin layout and remove the reserve time
			// with GONE. Both branches set both views because rows are reused.
			if (!order.getOrderType().equals("p")) {
				holder.pinLayout.setVisibility(View.INVISIBLE);
				holder.tvReserveTime.setVisibility(View.VISIBLE);
				holder.tvReserveTime.setText(order.getUseTimeStr());
			} else {
				holder.pinLayout.setVisibility(View.VISIBLE);
				holder.tvReserveTime.setVisibility(View.GONE);
			}

			holder.tvStartTime.setText(order.getStartTime());
			String orderType = order.getOrderType();
			// TextView_xf is not held in the ViewHolder, so it is looked up again on every bind.
			if (order.getTips() != null) {
				convertView.findViewById(R.id.TextView_xf).setVisibility(View.VISIBLE);
				holder.tvTipPrice.setText(order.getTips() + "元");
			}else{
				convertView.findViewById(R.id.TextView_xf).setVisibility(View.GONE);
				}
			// Only "b" is labelled 专车; every other type, "p" included, gets 拼车.
			if (orderType.equals("b")) {
				holder.tvOrderType.setText("专车");
			} else {
				holder.tvOrderType.setText("拼车");
				}
			holder.tvStartAddr.setText(order.getStartAddr());
			holder.tvEndAddr.setText(order.getEndAddr());

			// The people count is written only for "p" orders. For other types, the pin layout
			// that holds it is invisible.
			if(order.getOrderType().equals("p")){
				String peopleCount;
				if (order.getPeopleCount() == null) {
					peopleCount = "";
				} else {
					peopleCount = "" + order.getPeopleCount();
				}
				System.out.println("peopleCount==" + peopleCount);
				holder.tvPeopleNum.setText(peopleCount);
			}
		
			// With a null sex the view is cleared, so a reused row never keeps the text of the
			// order it showed before.
			if (order.getPassengerSex() != null) {
				// Only the value 1 gives 先生; any other non-null value, such as 0 or 2, gives 女士.
				if (order.getPassengerSex().intValue() == 1) {
					holder.tvSex.setText("先生");
				} else {
					holder.tvSex.setText("女士");
				}
			} else {
				holder.tvSex.setText("");
			}

			// A new listener is set on every bind, so a recycled row accepts the order it shows
			// now, not the one it showed before.
			holder.acceptBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Driver driver = activity.getCurDriver();
					// A driver who is not on duty gets a toast, and no request is sent.
					if (!driver.isOnDuty()) {
						Utils.toast(activity, "您还未设置上班", Toast.LENGTH_SHORT);
					} else {
						dealOrder = order;
						taskAcceptOrder = new TaskAcceptOrder();
						taskAcceptOrder.execute(new Void[0]);
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * The most recent accept task, kept so the progress dialog's cancel handler can cancel it.
	 */
	private TaskAcceptOrder taskAcceptOrder;

	private class TaskAcceptOrder extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {

			// The progress value is ignored; publishing it only moves the dialog onto the UI
			// thread through onProgressUpdate.
			publishProgress(1);
			Driver driver = activity.getCurDriver();
			String orderType = dealOrder.getOrderType();

			String url = "https://erp.driver-service.example/taxi_driver/driverAcceptOrder.faces" + "?driverId="
					+ driver.getId() + "&orderId=" + dealOrder.getId()
					+ "&orderType=" + orderType;
			JSONObject json = Utils.doHttpGet(activity, url);

			return json;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog can be cancelled. Cancelling calls cancel(true) on the task, and
			// AsyncTask then runs onCancelled instead of onPostExecute.
			mProgressDialog = ProgressDialog.show(activity, null, "正在接单，请稍候…",
					false, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskAcceptOrder != null)
								taskAcceptOrder.cancel(true);
						}
					});
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// The dialog is dismissed before any result branch, so no outcome leaves it on screen.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			String resultCode = null;
			try {
				log("result json===" + json);
				resultCode = json.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "乘客已取消订单")) {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				gotoFirstPage();
			} else if (TextUtils.equals(resultCode, "OK")) {
				// An OK reply without driverOrder makes no visible change.
				if (json.has("driverOrder")) {
					// The top fragment is removed before OrderDetail is added for the accepted
					// order.
					activity.removeTopFragment();
					DriverOrder driverOrder = new DriverOrder(
							json.optJSONObject("driverOrder"));

					// Adds one to the count of orders taken, stored under the key
					// on_duty_order_coumt.
					int orderCount = activity.prefs.getInt(
							"on_duty_order_coumt", 0);
					activity.prefs
							.edit()
							.putInt("on_duty_order_coumt",
									orderCount + 1).commit();

					OrderDetail orderDetail = new OrderDetail();
					orderDetail.setDriverOrder(driverOrder);
					activity.addFragment(orderDetail);
					// Any registered instance of this fragment receives this broadcast and reloads
					// from page 1.
					activity.sendBroadcast(new Intent(
							"action_order_data_changed"));
				}
			} else {
				// Any other code is shown to the driver as the toast text.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}

		}

	}

	/**
	 * Logs at error level, tagged with the runtime class's simple name.
	 */
	private void log(String msg) {
			Log.e(getClass().getSimpleName(), msg);
	}
}
