/*
 * Shows the current driver's orders of the RENT order type as a paged pull-down list, fetching
 * each page from the server on a background thread. onCreateView builds the adapter and page state
 * and loads page 1. Pull-to-refresh, the order-changed broadcast and auto load-more all go through
 * loadOrderData, which fills listHistoryOrder and then posts WHAT_LOAD_DATA to mHandler. The
 * handler refreshes the adapter, hides the loader and clears isRefreshing and isLoadingMore, the
 * two flags that keep a refresh and a load-more from running together. Tapping a row opens an
 * OrderDetail fragment for that order.
 */
package com.evdevik.android.taxi.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevik.android.entity.Driver;
import com.evdevik.android.entity.DriverOrder;
import com.evdevik.android.entity.PageList;
import com.evdevik.android.taxi.driver.driver_utils.CommEnum;
import com.evdevik.android.taxi.driver.driver_utils.Constants;
import com.evdevik.android.taxi.driver.driver_utils.Order;
import com.evdevik.android.taxi.driver.driver_utils.PullDownListView;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewLoading;
import com.evdevik.android.taxi.driver.order.OrderDetail;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryBaoche extends Fragment implements PullDownListView.OnRefreshListioner {

	/**
	 * Set once in onCreate and reused by every later callback, including onDestroy, which
	 * unregisters the receiver through it.
	 */
	private ActivityMain activity;
	/**
	 * Backing rows for MyAdapter: page 1 replaces them and later pages append to them, and both
	 * getView and onItemClick index straight into this list.
	 */
	private ArrayList<DriverOrder> listHistoryOrder = new ArrayList<DriverOrder>();
	private ArrayList<DayTotal> listDayTotal = new ArrayList<DayTotal>();
	private ViewLoading viewLoading;
	private PullDownListView listView;
	private ListView mListView;
	private MyAdapter adapter;
	MediaPlayer mMediaPlayer = null;
	String sortOrder = "time DESC";

	/**
	 * Holds the current page number and is created in onCreateView from the row_per_page resource;
	 * loadOrderData, gotoFirstPage and onLoadMore all read or change it.
	 */
	private PageList pageList;
	private final int WHAT_LOAD_DATA = 101;
	private final int WHAT_ARG1_ERROR = 201;
	private final int WHAT_ARG1_OK = 202;
	/**
	 * Each flag is set when a page-1 reload or a load-more starts, and both are cleared together
	 * in mHandler when any request ends.
	 */
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered in onCreate and unregistered in onDestroy, so any broadcast
		// in between reloads the list from the first page.
		activity = (ActivityMain) getActivity();
		activity.registerReceiver(receiver, new IntentFilter("action_order_data_changed"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		log("HistoryBaoche onResume");

	}

	@Override
	public void onPause() {
		super.onPause();
		log("HistoryBaoche onPause");
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			gotoFirstPage();

		}
	};

	/**
	 * Starts a new thread on every call, and that thread reads the page number from pageList, so
	 * callers set the page first.
	 */
	private void loadOrderData() {
		new Thread() {
			public void run() {
				// Only a first-page load shows the full loading view.
				if (pageList.getCurPage() == 1) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							viewLoading.showLoading();
						}
					});
				}

				JSONObject result = null;
				try {
					Driver curDriver = activity.getCurDriver();
					String url = "https://erp.example/taxi_driver/driverOrderList.faces?driverId=" + curDriver.getId() + "&curPage="
							+ pageList.getCurPage() + "&orderType=" + CommEnum.OrderType.RENT.getVaule();
					// If no JSON object comes back, result.getString throws a NullPointerException
					// that the inner JSONException catch does not take; the outer catch swallows
					// it and the finally block still posts the message.
					result = Utils.doHttpGet(activity, url);

					String resultCode = null;
					try {
						resultCode = result.getString("Result");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					log("resultCode:==" + resultCode);
					// A failed load-more goes back to the page before it, so the next one asks again.
					if (!TextUtils.equals(resultCode, "OK") && pageList.getCurPage() > 1) {
						pageList.setCurPage(pageList.getCurPage() - 1);
					}
					
					// A reply with no Result field leaves resultCode null, so it is reported as a
					// server error, the same as an explicit server_error.
					if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
						Utils.toastServerError(activity);
					} else if (TextUtils.equals(resultCode, "network_error")) {
						Utils.toastNetworkError(activity);
					} else if (TextUtils.equals(resultCode, "OK")) {
						// An OK reply without orderList changes no rows, but the handler still
						// runs and ends the load.
						if (result.has("orderList")) {

							// Page 1 replaces the list and later pages append to it, on the UI
							// thread. gotoFirstPage also clears the list before the request, so
							// during a refresh the adapter briefly sees no rows.
							ArrayList<DriverOrder> rows = new ArrayList<DriverOrder>();
							JSONArray orderArray = result.getJSONArray("orderList");
							for (int i = 0; i < orderArray.length(); i++) {
								JSONObject json = orderArray.getJSONObject(i);
								DriverOrder driverOrder = new DriverOrder(json);
								rows.add(driverOrder);
							}
							Utils.showRows(activity, listHistoryOrder, rows, pageList.getCurPage() == 1, adapter);
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Posting from finally means the loading view is hidden and the flags are
					// reset on every path: success, an error code or an exception.
					mHandler.sendEmptyMessage(WHAT_LOAD_DATA);
				}
			}
		}.start();
	}

	/**
	 * Shared by pull-to-refresh and the broadcast receiver. The page must be set to 1 before
	 * loadOrderData so that the reply replaces rows instead of appending them.
	 */
	private void gotoFirstPage() {
		Utils.showRows(activity, listHistoryOrder, new ArrayList<DriverOrder>(), true, adapter);
		pageList.setCurPage(1);
		isRefreshing = true;
		loadOrderData();
	}

	@Override
	public void onRefresh() {
		// A pull-to-refresh while a load-more is pending is closed at once instead of starting a
		// second request.
		if (isLoadingMore) {
			listView.onRefreshComplete();
		} else {
			gotoFirstPage();
		}
	}

	@Override
	public void onLoadMore() {
		// Likewise, a load-more during a refresh is closed at once, so the page number is not
		// advanced.
		if (isRefreshing) {
			listView.onLoadMoreComplete();
		} else {
			// The page is advanced before the request, and loadOrderData steps it back if the
			// reply is not OK.
			pageList.setCurPage(pageList.getCurPage() + 1);
			isLoadingMore = true;
			loadOrderData();
		}
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_LOAD_DATA:
				log("----loagding---");
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				viewLoading.hide();
				// The "no more" toast shows when a load-more added no rows.
				if (listHistoryOrder.size() <= (pageList.getCurPage() - 1) * Integer.parseInt(activity.getString(R.string.row_per_page)) && isLoadingMore) {
					Utils.toast(activity, "没有更多了", Toast.LENGTH_LONG);
				}
				if (isRefreshing) {
					listView.onRefreshComplete();
				}
				if (isLoadingMore) {
					listView.onLoadMoreComplete();
				}

				// Both flags are cleared only here, after the matching complete call has been made
				// on the list view.
				isRefreshing = false;
				isLoadingMore = false;
				break;
			}
		}
	};

	private int getYearDay(long timeLong) {
		Time time = new Time();
		time.set(timeLong);
		return time.yearDay;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.history, container, false);
		viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
		listView = (PullDownListView) layout.findViewById(R.id.pullDownlistView);
		listView.setRefreshListioner(this);
		mListView = listView.mListView; 
		listView.setAutoLoadMore(true);
		
		adapter = new MyAdapter(activity);

		mListView.setAdapter(adapter);

		String rowPerPageStr = getResources().getString(R.string.row_per_page);
		pageList = new PageList(Integer.parseInt(rowPerPageStr));

		// pageList is created just above because the worker thread started here reads the current
		// page from it.
		loadOrderData();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				log("onItemClick(" + position + ")");
				// The clicked position is one more than the row index, so position 1 opens
				// listHistoryOrder.get(0).
				DriverOrder order = listHistoryOrder.get(position - 1);
				if (activity != null) {
					OrderDetail orderDetail = new OrderDetail();
					orderDetail.setDriverOrder(order);
					activity.addFragment(orderDetail);
				}
			}
		});

		return layout;
	}

	class MyAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public MyAdapter(Context context) {
			super();
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listHistoryOrder.size();
		}

		@Override
		public Object getItem(int position) {
			return listHistoryOrder.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new row inflates item_history once and caches its views in a ViewHolder stored as
			// the tag. Recycled rows reuse that holder, so the setText calls below overwrite what
			// the row showed before.
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_history, null);
				holder = new ViewHolder();
				holder.tvOrderStatus = (TextView) convertView.findViewById(R.id.tv_order_status);
				holder.tvPrice = (TextView) convertView.findViewById(R.id.price);
				holder.tvStartTime = (TextView) convertView.findViewById(R.id.tv_start_time);
				holder.tvOrderType = (TextView) convertView.findViewById(R.id.tv_order_type);
				holder.tvStartAddr = (TextView) convertView.findViewById(R.id.tv_addr_start);
				holder.tvEndAddr = (TextView) convertView.findViewById(R.id.tv_addr_end);
				holder.pinLayout = (LinearLayout) convertView.findViewById(R.id.pin_layout);
				holder.tvPeopleNum=(TextView) convertView.findViewById(R.id.people_num);
				holder.tvPassengerSex=(TextView) convertView.findViewById(R.id.passengerSex);
				holder.tvReserveTime=(TextView) convertView.findViewById(R.id.tv_reserve_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			DriverOrder order = listHistoryOrder.get(position);
			
			// A null pay price shows as blank; otherwise the value is turned into text by string
			// concatenation.
			holder.tvPrice.setText(order.getPayPrice()!=null?order.getPayPrice()+"":"");
			// Type "b" rows show the use time and make the pin layout invisible; any other type
			// shows the pin layout, hides the reserve time, and fills the people count below.
			if (order.getOrderType().equals("b")) {
				holder.pinLayout.setVisibility(View.INVISIBLE);
				holder.tvReserveTime.setVisibility(View.VISIBLE);
				holder.tvReserveTime.setText(order.getUseTimeStr());
			} else {
				holder.pinLayout.setVisibility(View.VISIBLE);
				holder.tvReserveTime.setVisibility(View.GONE);
			}
			
			if (!order.getOrderType().equals("b")) {
				// A null people count gives an empty string rather than the text "null".
				String peopleCount=(order.getPeopleCount()==null)?"":(order.getPeopleCount()+"");
				System.out.println("peopleCount=="+peopleCount);
				holder.tvPeopleNum.setText(peopleCount);
			}
			
			
			
		    // A sex value of 1 gives one label, any other non-null value gives the other, and null
		    // gives a blank.
		    if(order.getPassengerSex()!=null){
		    	if (order.getPassengerSex().intValue()==1) {
		    		holder.tvPassengerSex.setText("先生");
				}else {
					holder.tvPassengerSex.setText("女士");
				}
		    }else {
		    	holder.tvPassengerSex.setText("");
		    }
			log("order is null===:"+(order != null));
			if (order.getOrderStatus()!=null) {
				// A FINISHED order with no pay type gets its own label; any other non-null status
				// shows the getCnName text of the enum found by convertEnum.
				if (order.getOrderStatus().equals(Constants.OrderStatus.FINISHED.getVauleInt())) {
					if (order.getPayType()==null) {
						 holder.tvOrderStatus.setText("未收款");
					}else {
						 holder.tvOrderStatus.setText(Constants.OrderStatus.convertEnum(order.getOrderStatus())
								.getCnName());
					}
				}else {
					 holder.tvOrderStatus.setText(Constants.OrderStatus.convertEnum(order.getOrderStatus())
								.getCnName());
				}
			}
		   
			holder.tvStartTime.setText(order.getStartTime());
			
			// The same "b" test used above picks between the two order-type labels.
			if (order.getOrderType().equals("b")) {
				holder.tvOrderType.setText("专车");
			}else {
				holder.tvOrderType.setText("拼车");
			}
			
			holder.tvStartAddr.setText(order.getStartAddr());
			holder.tvEndAddr.setText(order.getEndAddr());
			
			
			return convertView;
		}
	}

	static class ViewHolder {
		public LinearLayout pinLayout;
		public TextView tvOrderStatus;
		public TextView tvStartTime;
		public TextView tvOrderType;
		public TextView tvStartAddr;
		public TextView tvEndAddr;
		public TextView tvPrice;
		public TextView tvPeopleNum;
		public TextView tvPassengerSex;
		public TextView tvReserveTime;
	}

	private DayTotal getDayTotal(int yearDay) {
		for (DayTotal dayTotal : listDayTotal) {
			if (dayTotal.yearDay == yearDay) {
				return dayTotal;
			}
		}
		return null;
	}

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
	
	

	private void playOrder(Order order) {
		final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		int codeOfAF = audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {

			}
		}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		if (codeOfAF == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {// 获得音频焦点后才播放
			initMediaPlayer(order);
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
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
					mp.reset();// 播放错误后，直接重置成未初始化状态
					return true;
				}
			});
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mMediaPlayer.prepareAsync();
		}

	}

	private void initMediaPlayer(Order order) {

		mMediaPlayer = new MediaPlayer();
		try {
			int lastsign = order.voiceUrl.lastIndexOf("/");
			String filename = order.voiceUrl.substring(lastsign + 1);
			mMediaPlayer.setDataSource(Utils.getExternalPathPrefix(activity) + filename);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Logs at error level, using the runtime class's simple name as the tag.
	 */
	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}

}
