/*
 * Shows the signed-in driver's history of driving-service orders as a paged pull-to-refresh list,
 * and opens an order's detail when a row is tapped. onCreateView builds the list and its PageList.
 * loadOrderData then fetches the current page on a worker thread and hands the parsed rows to
 * Utils.showRows for listHistoryOrder. Its finally block always posts WHAT_LOAD_DATA, so mHandler,
 * on the main thread, redraws the list, hides the spinner and closes the pull indicators.
 * Pull-down and any action_order_data_changed broadcast go through gotoFirstPage, and pull-up goes
 * through onLoadMore; each gesture is turned away while the other's flag is set.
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDaijia extends Fragment implements PullDownListView.OnRefreshListioner {
	
	private ActivityMain activity;
	/**
	 * Per-day totals keyed by day of the year, and getDayTotal looks entries up by that key.
	 */
	private ArrayList<DayTotal> listDayTotal = new ArrayList<HistoryDaijia.DayTotal>();	
	/**
	 * Backs MyAdapter and the item clicks. It changes only through Utils.showRows, which is told
	 * whether the rows are page 1.
	 */
	private ArrayList<DriverOrder> listHistoryOrder = new ArrayList<DriverOrder>();	
	private ViewLoading viewLoading;
	private String driverPhoneNum;
	MediaPlayer mMediaPlayer = null;
	 private PullDownListView listView;
    private ListView mListView;
    /**
     * Holds the page number sent as curPage. It is created in onCreateView from the rows-per-page
     * resource, and loadOrderData reads it, so a load needs the view to have been built.
     */
    private PageList pageList;
    private MyAdapter adapter;
	String sortOrder = "time DESC";
	private final int WHAT_LOAD_DATA = 101;
	private final int WHAT_ARG1_ERROR = 201;
	private final int WHAT_ARG1_OK = 202;
	/**
	 * Set by gotoFirstPage and onLoadMore and cleared by the handler after each load, so the
	 * handler knows which pull indicator to close.
	 */
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain)getActivity();
		driverPhoneNum = activity.prefs.getString("register_phone_num", "");
		// Registered from onCreate until onDestroy, so a broadcast reloads page 1 at any time in
		// between.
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
		log("HistoryDaijia onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		log("HistoryDaijia onPause");
	}
	
	 private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			gotoFirstPage();
		}
	};
	
	/**
	 * Requests one page on a new thread and always ends by posting WHAT_LOAD_DATA, even when the
	 * request or the parsing throws.
	 */
	private void loadOrderData() {
		new Thread() {

			public void run() {
				// Only a page-1 load shows the full-screen spinner; this method shows nothing for
				// load-more.
				if (pageList.getCurPage() == 1) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							viewLoading.showLoading();
						}
					});
				}
				
				try {
					Driver curDriver = activity.getCurDriver();
					// Only driving-service orders are asked for, at the page already set by
					// gotoFirstPage or onLoadMore.
					String url = "https://erp.example/taxi_driver/driverOrderList.faces" 
							+ "?driverId=" + curDriver.getId() + "&curPage="
							+ pageList.getCurPage() + "&orderType="
							+ CommEnum.OrderType.DRIVING_SERVICE.getVaule();
					JSONObject result = Utils.doHttpGet(activity, url);
					String resultCode = null;
					try {
						// A missing Result key leaves resultCode null, which counts as not OK for
						// the page rollback and leads to the server-error toast below.
						resultCode = result.getString("Result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					log("resultCode:==" + resultCode);
					// A failed load-more goes back to the page before it, so the next one asks again.
					if (!TextUtils.equals(resultCode, "OK") && pageList.getCurPage() > 1) {
						pageList.setCurPage(pageList.getCurPage() - 1);
					}
					// An empty code or server_error shows the server-error toast, and
					// network_error shows its own toast. OK with orderList fills the rows, and any
					// other code only reaches the handler.
					if (!TextUtils.isEmpty(resultCode) && !TextUtils.equals(resultCode, "server_error")) {
						if (TextUtils.equals(resultCode, "network_error")) {
							Utils.toastNetworkError(activity);
						} else if (TextUtils.equals(resultCode, "OK")) {
							if (result.has("orderList")) {
								// The list is replaced only once a first-page response carries
								// orderList, so a failed refresh still shows whatever
								// gotoFirstPage left, which is an empty list. It changes on the
								// UI thread.
								ArrayList<DriverOrder> rows = new ArrayList<DriverOrder>();
								JSONArray orderArray = result.getJSONArray("orderList");
								JSONObject json;
								DriverOrder driverOrder;
								// Each element becomes one DriverOrder in server order. A
								// malformed element throws, the catch below takes it, and no row
								// of that page is shown.
								for (int i = 0; i < orderArray.length(); i++) {
									json = orderArray.getJSONObject(i);									
									driverOrder = new DriverOrder(json);
									rows.add(driverOrder);
								}
								Utils.showRows(activity, listHistoryOrder, rows, pageList.getCurPage() == 1, adapter);
							}
						} 
					} else {
						Utils.toastServerError(activity);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Sending this from finally means the spinner hides and the flags reset
					// whatever happened above.
					mHandler.sendEmptyMessage(WHAT_LOAD_DATA);
				}
			}

		}.start();
		
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment, and its view calls run
	 * there.
	 */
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
				// The "no more" toast shows when the page that just came back added no rows.
				if (listHistoryOrder.size() <= (pageList.getCurPage() - 1) * Integer.parseInt(activity.getString(R.string.row_per_page)) && isLoadingMore) {
					Utils.toast(activity, "没有更多了", Toast.LENGTH_LONG);
				}
				if (isRefreshing) {					
					listView.onRefreshComplete();
				}
				if (isLoadingMore) {
					listView.onLoadMoreComplete();
				}
				// Both flags clear whatever the outcome, which lets the next pull gesture start.
				isRefreshing = false;
				isLoadingMore = false;
				break;
			}
		}
	};
	
	/**
	 * Empties the list first so old rows vanish at once, then loads page 1. isRefreshing is set
	 * even for the broadcast, so the handler also closes the refresh indicator then.
	 */
	private void gotoFirstPage() {
		Utils.showRows(activity, listHistoryOrder, new ArrayList<DriverOrder>(), true, adapter);
		pageList.setCurPage(1);
		isRefreshing = true;
		loadOrderData();
	}
	
	@Override
	public void onRefresh() {
		// A pull-down during load-more is dropped: its indicator closes at once and no request is
		// sent.
		if (isLoadingMore) {
			listView.onRefreshComplete();
		} else {
			gotoFirstPage();
		}
	}

	@Override
	public void onLoadMore() {
		// A pull-up during a refresh is dropped the same way. Otherwise the page is raised before
		// the request, and loadOrderData steps it back if the answer is not OK.
		if (isRefreshing) {
			listView.onLoadMoreComplete();
		} else {
			pageList.setCurPage(pageList.getCurPage() + 1);
			isLoadingMore = true;
			loadOrderData();
		}
	}
	
	/**
	 * Day of the year, counted from 0, for a time in milliseconds in the default time zone.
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
		viewLoading = (ViewLoading)layout.findViewById(R.id.view_loading);
		listView = (PullDownListView) layout.findViewById(R.id.pullDownlistView);
        listView.setRefreshListioner(this);
        mListView = listView.mListView;
        listView.setAutoLoadMore(true);
		adapter = new MyAdapter(activity);
		mListView.setAdapter(adapter);
		String rowPerPageStr = getResources().getString(R.string.row_per_page);
        pageList = new PageList(Integer.parseInt(rowPerPageStr));
        
		// Each newly built view fetches its first page here.
		loadOrderData();
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				log("onItemClick(" + position + ")");
				// The list position runs one ahead of the index in listHistoryOrder, so position 1
				// opens the first order.
				DriverOrder order = listHistoryOrder.get(position - 1);				
				if (activity!=null) {
					OrderDetail orderDetail=new OrderDetail();
					orderDetail.setDriverOrder(order);
					activity.addFragment(orderDetail);
				}
			}
		});
		
		return layout;
	}
	
	/**
	 * Plays an order's voice file from local storage, only once music-stream audio focus is
	 * granted. The player starts when preparation ends and releases itself on completion.
	 */
	private void playOrder(Order order) {
		AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			
			@Override
			public void onAudioFocusChange(int focusChange) {

			}
		};
		// Request audio focus for play back
		int result = audioManager.requestAudioFocus(audioFocusChangeListener,
				// Use the music stream.
				AudioManager.STREAM_MUSIC,
				// Request permanent focus.
				AudioManager.AUDIOFOCUS_GAIN);

		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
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
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call the completion listener; reset returns the player to idle instead of
					// releasing it.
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

			// Preparation runs asynchronously, and playback starts from onPrepared.
			mMediaPlayer.prepareAsync();
		}
	}

	private void initMediaPlayer(Order order) {
		mMediaPlayer = new MediaPlayer();

		try {
			// Only the text after the last slash is kept, so a voiceUrl ending in dir/voice.mp3
			// plays voice.mp3 under the external path prefix. With no slash, lastsign is -1 and
			// the whole string is used.
			int lastsign = order.voiceUrl.lastIndexOf("/");
			String filename = order.voiceUrl.substring(lastsign + 1);
			mMediaPlayer.setDataSource(Utils.getExternalPathPrefix(activity)	+ filename);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear search that returns the first entry for that day of the year, or null when none
	 * matches.
	 */
	private DayTotal getDayTotal(int yearDay) {
		Iterator<DayTotal> iterator = listDayTotal.iterator();
		DayTotal dayTotal;
		while(iterator.hasNext()){
			dayTotal = iterator.next();
			if (dayTotal.yearDay == yearDay) {
				return dayTotal;
			}
		}
		return null;
	}
	
	/**
	 * Order count and fee sum for one day of the year, keyed as getYearDay produces it.
	 */
	class DayTotal {
		public DayTotal(int yearDay, int totalOrderCount, double totalOrderFee) {
			super();
			this.yearDay = yearDay;
			this.totalOrderCount = totalOrderCount;
			this.totalOrderFee = totalOrderFee;
		}
		public int yearDay;
		public int totalOrderCount;
		public double totalOrderFee;
	}
	
	/**
	 * Stored as the row's tag, so a recycled row reuses its child views without looking them up
	 * again.
	 */
	static class ViewHolder {
		public LinearLayout payLayout;
		public LinearLayout pinLayout;
		public TextView tvPrice;
		public TextView tvStartTime;
		public TextView tvOrderStatus;
		public TextView tvOrderType;
		public TextView tvPeopleNum;
        public TextView tvPassengerSex;
		public TextView tvStartAddr;
		public TextView tvEndAddr;
        public TextView tvNickname;
        public TextView tvReserveTime;
        private TextView tvPayType;
        private TextView tvPayPrice;
        private TextView tvPayTime;
	}
	
	/**
	 * Reads listHistoryOrder directly, so each change to that list must be followed by
	 * notifyDataSetChanged, as the handler does.
	 */
	class MyAdapter extends BaseAdapter {
		
		LayoutInflater mInflater;

		public MyAdapter(Context context) {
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
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_history_daijia, null);
				holder = new ViewHolder();
				holder.tvOrderStatus = (TextView) convertView
						.findViewById(R.id.tv_order_status);
				holder.tvPrice = (TextView) convertView.findViewById(R.id.price);
				holder.tvStartTime = (TextView) convertView
						.findViewById(R.id.tv_start_time);				
				holder.tvOrderType = (TextView) convertView
						.findViewById(R.id.tv_order_type);
				holder.tvStartAddr = (TextView) convertView
						.findViewById(R.id.tv_addr_start);
				holder.tvEndAddr = (TextView) convertView.findViewById(R.id.tv_addr_end);
				holder.pinLayout = (LinearLayout)convertView.findViewById(R.id.pin_layout);
                holder.tvPeopleNum = (TextView)convertView.findViewById(R.id.people_num);
                holder.tvPassengerSex = (TextView)convertView.findViewById(R.id.passengerSex);
                holder.tvReserveTime = (TextView)convertView.findViewById(R.id.tv_reserve_time);
                holder.payLayout = (LinearLayout)convertView.findViewById(R.id.payLayout);
                holder.tvNickname=(TextView)convertView.findViewById(R.id.tvNickname);
                holder.tvPayType = (TextView) convertView.findViewById(R.id.tvPayType);
                holder.tvPayPrice = (TextView) convertView.findViewById(R.id.tvPayPrice);
                holder.tvPayTime = (TextView) convertView.findViewById(R.id.tvPayTime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DriverOrder order = listHistoryOrder.get(position);
			holder.tvPrice.setText(order.getPrice()+"");
            // Type b hides pin_layout but keeps its space, and shows the reserve time. Other types
            // show pin_layout and remove the reserve time from the layout.
            if (order.getOrderType().equals("b")) {
                holder.pinLayout.setVisibility(View.INVISIBLE);
                holder.tvReserveTime.setVisibility(View.VISIBLE);
                holder.tvReserveTime.setText(order.getUseTimeStr());
            } else {
                holder.pinLayout.setVisibility(View.VISIBLE);
                holder.tvReserveTime.setVisibility(View.GONE);
            }
            if (!order.getOrderType().equals("b")) {
                // A null people count shows as empty text, not the word null that string
                // concatenation would give.
                String peopleCount = order.getPeopleCount()==null?"":order.getPeopleCount()+"";
                System.out.println("peopleCount=="+peopleCount);
                holder.tvPeopleNum.setText(peopleCount);
            }
            // A null sex (and below, a missing nickname) clears the recycled row's old text.
            if (order.getPassengerSex() != null) {
                // Sex 1 gets the male title, and any other non-null value gets the female one.
                if (order.getPassengerSex() == 1) {
                    holder.tvPassengerSex.setText("先生");
                } else {
                    holder.tvPassengerSex.setText("女士");
                }
            } else {
                holder.tvPassengerSex.setText("");
            }

			// The payment block appears only when there is a pay time; type, amount with the yuan
			// suffix and time are then filled in.
			if (order.getPayTimeStr() != null) {
				holder.payLayout.setVisibility(View.VISIBLE);
				holder.tvPayType.setText(CommEnum.PayTpyeEnum.convertEnum(order.getPayType()).getCnName());
				holder.tvPayPrice.setText(order.getPayPrice()+"元");
				holder.tvPayTime.setText(order.getPayTimeStr());
			} else {
				holder.payLayout.setVisibility(View.GONE);
			}
            log("order is null===:" + (order != null));
            if (order.getOrderStatus() != null) {
                if (order.getOrderStatus().equals(
                        Constants.OrderStatus.FINISHED.getVauleInt())) {
                    // A finished order with no pay type reads as not yet paid, and every other
                    // status shows its enum's Chinese name.
                    if (order.getPayType() == null) {
                        holder.tvOrderStatus.setText("未收款");
                    } else {
                        holder.tvOrderStatus.setText(Constants.OrderStatus
                                .convertEnum(order.getOrderStatus()).getCnName());
                    }

                } else {
                    holder.tvOrderStatus.setText(Constants.OrderStatus
                            .convertEnum(order.getOrderStatus()).getCnName());
                }
            }

			holder.tvStartTime.setText(order.getStartTime());
			holder.tvOrderType.setText(CommEnum
					.OrderType
					.convertEnum(order.getOrderType() )
					.getCnName());
			holder.tvStartAddr.setText(order.getStartAddr());
			holder.tvEndAddr.setText(order.getEndAddr());
            // The literal text null, like a real null, leaves the nickname blank.
            if (order.getPassengerName() != null && !order.getPassengerName().equals("null")) {
                holder.tvNickname.setText(order.getPassengerName());
            } else {
                holder.tvNickname.setText("");
            }
			return convertView;
		}

	}

	
	/**
	 * Logs at error level under the class's simple name.
	 */
	private void log(String msg) {		
		Log.e(getClass().getSimpleName(), msg);
	}
	
}
