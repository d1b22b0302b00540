/*
 * Shows the driver's past orders in a pull-down list, fetched page by page from the server.
 * onCreateView builds the list and adapter, creates pageList from the row_per_page resource and
 * starts the first load. Pull-to-refresh, automatic load-more and the order-changed broadcast all
 * end in loadOrderData. loadOrderData runs the request on a background thread and puts parsed rows
 * into listHistoryOrder, then always posts WHAT_LOAD_DATA to mHandler, which hides the loading
 * view and ends the active gesture using the isRefreshing and isLoadingMore flags. Tapping a row
 * opens an OrderDetail fragment for that order.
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

/**
 * PullDownListView calls back into onRefresh and onLoadMore through the listener interface
 * implemented here.
 */
public class History extends Fragment implements PullDownListView.OnRefreshListioner
{
	private ActivityMain activity;
	private PullDownListView listView;
	private ListView mListView;
	private MyAdapter adapter;
	private ViewLoading viewLoading;
	/**
	 * Current page state, created in onCreateView; loadOrderData and gotoFirstPage read it, so
	 * they need the view to have been created first.
	 */
	private PageList pageList;
	/**
	 * Backing list of the adapter, written only through Utils.showRows and read by MyAdapter and
	 * the row click handler.
	 */
	private ArrayList<DriverOrder> listHistoryOrder = new ArrayList<DriverOrder>();

	private ArrayList<DayTotal> listDayTotal = new ArrayList<DayTotal>();

	private String driverPhoneNum;

	MediaPlayer mMediaPlayer = null;

	String sortOrder = "time DESC";// 按时间降序排序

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

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The cast fails with ClassCastException unless the host activity is an ActivityMain,
		// whose prefs, getCurDriver and addFragment are used throughout.
		activity = (ActivityMain) getActivity();

		driverPhoneNum = activity.prefs.getString("register_phone_num", "");
		// Any "action_order_data_changed" broadcast reloads the list from the first page; it is
		// unregistered in onDestroy to pair with this registration.
		activity.registerReceiver(receiver, new IntentFilter("action_order_data_changed"));
	}

	BroadcastReceiver receiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			gotoFirstPage();
		}
	};

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		log("History onResume");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		log("History onPause");
	}

	private void loadOrderData()
	{
		new Thread()
		{
			public void run()
			{
				// Only a first-page load shows the full-screen loading view; a load-more leaves
				// the rows visible.
				if (pageList.getCurPage() == 1)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							viewLoading.showLoading();
						}
					});

				}
				try
				{
					// Any exception from here on, including a null result from doHttpGet reaching
					// getString, is caught below, and the finally block still notifies the
					// handler.
					Driver curDriver = activity.getCurDriver();

					// The page number is read at request time, so onRefresh/onLoadMore must set it
					// before calling loadOrderData; page 1 replaces the rows and later pages are
					// appended.
					String url = "https://taxi-erp.example/taxi_driver/driverOrderList.faces?driverId=" + curDriver.getId() + "&curPage=" + pageList.getCurPage();
					JSONObject result = Utils.doHttpGet(activity, url);

					// resultCode stays null when "Result" is missing, which the isEmpty check
					// below reports as a server error.
					String resultCode = null;
					try
					{
						resultCode = result.getString("Result");
					} catch (JSONException e)
					{
						e.printStackTrace();
					}

					log("resultCode:==" + resultCode);
					// A failed load-more goes back to the page before it, so the next one asks again.
					if (!TextUtils.equals(resultCode, "OK") && pageList.getCurPage() > 1)
					{
						pageList.setCurPage(pageList.getCurPage() - 1);
					}

					// Codes other than empty, server_error, network_error and OK fall through with
					// no toast and no change to the rows.
					if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error"))
					{
						Utils.toastServerError(activity);

					} else if (TextUtils.equals(resultCode, "network_error"))
					{
						Utils.toastNetworkError(activity);

					} else if (TextUtils.equals(resultCode, "OK"))
					{
						// An OK reply without orderList leaves the current rows unchanged.
						if (result.has("orderList"))
						{
							JSONArray orderArray = result.getJSONArray("orderList");
							ArrayList<DriverOrder> rows = new ArrayList<DriverOrder>();
							for (int i = 0; i < orderArray.length(); i++)
							{
								JSONObject json = orderArray.getJSONObject(i);
								// Rows are collected first and shown only after the loop, so a
								// JSONException on any element drops the whole page rather than
								// showing part of it.
								DriverOrder driverOrder = new DriverOrder(json);
								rows.add(driverOrder);
							}
							// The rows go into the list the adapter reads on the UI thread, where
							// the adapter is told at once.
							Utils.showRows(activity, listHistoryOrder, rows, pageList.getCurPage() == 1, adapter);

						}
					}
				} catch (Exception e)
				{
					e.printStackTrace();

				} finally
				{

					// Running in finally means every load, failed or not, hides the loading view
					// and completes the pull gesture, so the list never stays stuck in its
					// refreshing state.
					mHandler.sendEmptyMessage(WHAT_LOAD_DATA);
				}

			}
		}.start();

	}

	/**
	 * Clears the shown rows at once and resets to page 1. isRefreshing makes the handler call
	 * onRefreshComplete once the load ends.
	 */
	private void gotoFirstPage()
	{
		Utils.showRows(activity, listHistoryOrder, new ArrayList<DriverOrder>(), true, adapter);
		pageList.setCurPage(1);
		isRefreshing = true;
		loadOrderData();
	}

	/**
	 * Message code posted by loadOrderData when a load ends; the handler ignores any other code.
	 */
	private final int WHAT_LOAD_DATA = 101;

	private final int WHAT_ARG1_ERROR = 201;
	private final int WHAT_ARG1_OK = 202;
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;
	/**
	 * A Handler built with no Looper binds to the thread creating this fragment, so handleMessage
	 * can touch views only if that is the UI thread.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case WHAT_LOAD_DATA:

				log("----loagding---");
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				viewLoading.hide();

				// The toast fires when a load-more added no rows.
				if (listHistoryOrder.size() <= (pageList.getCurPage() - 1) * Integer.parseInt(activity.getString(R.string.row_per_page)) && isLoadingMore)
				{
					// With row_per_page 10 and page 3 requested over 20 shown rows, an OK reply
					// with an empty list gives 20 <= (3-1)*10 and the toast shows. A failed reply
					// first steps the page back to 2, so 20 <= 10 is false and no toast shows.
					Utils.toast(activity, "没有更多了", Toast.LENGTH_LONG);
				}
				if (isRefreshing)
				{
					listView.onRefreshComplete();
				}
				if (isLoadingMore)
				{
					listView.onLoadMoreComplete();
				}
				// Both flags are cleared together, so the next refresh or load-more is accepted.
				isRefreshing = false;
				isLoadingMore = false;
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onRefresh()
	{

		// A refresh is refused while a load-more is running, so two requests never race on curPage
		// and the list; only the refresh header is closed.
		if (isLoadingMore)
		{
			listView.onRefreshComplete();
		} else
		{
			gotoFirstPage();
		}

	}

	@Override
	public void onLoadMore()
	{
		// Likewise a load-more is refused during a refresh, and only its footer is closed.
		if (isRefreshing)
		{
			listView.onLoadMoreComplete();
		} else
		{
			// The page is advanced before the request; a failed load steps it back, so the next
			// load-more asks for the same page again.
			pageList.setCurPage(pageList.getCurPage() + 1);
			// Tells the handler to call onLoadMoreComplete and to check whether the new page added
			// any rows.
			isLoadingMore = true;
			loadOrderData();
		}

	}

	private int getYearDay(long timeLong)
	{
		Time time = new Time();
		time.set(timeLong);

		return time.yearDay;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View layout = inflater.inflate(R.layout.history, container, false);

		viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);

		listView = (PullDownListView) layout.findViewById(R.id.pullDownlistView);
		listView.setRefreshListioner(this);
		mListView = listView.mListView;
		// With auto load-more on, the list calls onLoadMore by itself rather than waiting for a
		// tap.
		listView.setAutoLoadMore(true);

		adapter = new MyAdapter(activity);

		mListView.setAdapter(adapter);

		String rowPerPageStr = getResources().getString(R.string.row_per_page);
		// row_per_page is stored as a string resource and parsed here; a value that is not an
		// integer throws NumberFormatException and the view is not created.
		pageList = new PageList(Integer.parseInt(rowPerPageStr));

		// The first load starts with both flags false, so the handler only hides the loading view
		// and calls no complete method.
		loadOrderData();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				log("onItemClick(" + position + ")");

				// the list has a header row, so positions are shifted by one
				DriverOrder order = listHistoryOrder.get(position - 1);

				if (activity != null)
				{
					OrderDetail orderDetail = new OrderDetail();
					orderDetail.setDriverOrder(order);

					// The detail fragment gets the tapped DriverOrder object itself from the
					// shared list, not a fresh fetch.
					activity.addFragment(orderDetail);
				}

			}
		});

		return layout;
	}

	private void playOrder(Order order)
	{
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		int result = audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener()
		{

			@Override
			public void onAudioFocusChange(int focusChange)
			{
			}
		}, // Use the music stream.
				AudioManager.STREAM_MUSIC,
				// Request permanent focus.
				AudioManager.AUDIOFOCUS_GAIN);

		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			initMediaPlayer(order);
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{

				@Override
				public void onPrepared(MediaPlayer mp)
				{
					log("onPrepared(" + mp + ")");
					mp.start();

				}
			});

			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					log("onError(" + mp + "," + what + "," + extra + ")");
					mp.reset();
					return true;
				}
			});

			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{

				@Override
				public void onCompletion(MediaPlayer mp)
				{
					mp.release();
				}
			});
			mMediaPlayer.prepareAsync();

		}

	}

	private void initMediaPlayer(Order order)
	{
		mMediaPlayer = new MediaPlayer();
		try
		{
			int lastsign = order.voiceUrl.lastIndexOf("/");
			String filename = order.voiceUrl.substring(lastsign + 1);
			mMediaPlayer.setDataSource(Utils.getExternalPathPrefix(activity) + filename);
		} catch (IOException e)
		{
			e.printStackTrace();
		}

	}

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

	static class ViewHolder
	{
		public TextView tvOrderStatus;
		public TextView tvPrice;
		public TextView tvStartTime;
		public TextView tvOrderType;
		public TextView tvStartAddr;
		public TextView tvEndAddr;

		public LinearLayout pinLayout;
		public TextView tvPeopleNum;
		public TextView tvPassengerSex;
		public TextView tvReserveTime;

	}

	class MyAdapter extends BaseAdapter
	{
		LayoutInflater mInflater;

		public MyAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return listHistoryOrder.size();
		}

		@Override
		public Object getItem(int position)
		{
			return listHistoryOrder.get(position);
		}

		/**
		 * Every row reports id 0; the click handler uses position, not id.
		 */
		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Rows are recycled: the child views are found once per inflated row and kept in a
			// ViewHolder tag, so each later bind only sets values.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.item_history, null);
				holder = new ViewHolder();

				holder.tvOrderStatus = (TextView) convertView.findViewById(R.id.tv_order_status);
				holder.tvPrice = (TextView) convertView.findViewById(R.id.price);
				holder.tvStartTime = (TextView) convertView.findViewById(R.id.tv_start_time);
				holder.tvOrderType = (TextView) convertView.findViewById(R.id.tv_order_type);
				holder.tvStartAddr = (TextView) convertView.findViewById(R.id.tv_addr_start);
				holder.tvEndAddr = (TextView) convertView.findViewById(R.id.tv_addr_end);

				holder.pinLayout = (LinearLayout) convertView.findViewById(R.id.pin_layout);
				holder.tvPeopleNum = (TextView) convertView.findViewById(R.id.people_num);
				holder.tvPassengerSex = (TextView) convertView.findViewById(R.id.passengerSex);
				holder.tvReserveTime = (TextView) convertView.findViewById(R.id.tv_reserve_time);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			DriverOrder order = listHistoryOrder.get(position);

			holder.tvPrice.setText("" + order.getPrice());

			// Type "b" rows hide the pin block and show the reserve time; every other type shows
			// the pin block and hides the reserve time.
			if (order.getOrderType().equals("b"))
			{
				holder.pinLayout.setVisibility(View.INVISIBLE);
				holder.tvReserveTime.setVisibility(View.VISIBLE);
				holder.tvReserveTime.setText(order.getUseTimeStr());
			} else
			{
				holder.pinLayout.setVisibility(View.VISIBLE);
				holder.tvReserveTime.setVisibility(View.GONE);
			}

			// The people count is set only for non-"b" rows; on "b" rows the pin block holding it
			// is invisible, so any stale count is not seen.
			if (!order.getOrderType().equals("b"))
			{
				String peopleCount;
				// A null count shows as an empty string rather than the text "null".
				if (order.getPeopleCount() == null)
				{
					peopleCount = "";
				} else
				{
					peopleCount = order.getPeopleCount()+"";
				}
				System.out.println("peopleCount=="+peopleCount);

				holder.tvPeopleNum.setText(peopleCount);
			}
			// Value 1 shows the male title and any other non-null value the female one; a null
			// value clears the text from the recycled row.
			if (order.getPassengerSex()!=null)
			{
				if (order.getPassengerSex() == 1)
				{
					holder.tvPassengerSex.setText("先生");
				} else
				{
					holder.tvPassengerSex.setText("女士");
				}
			} else
			{
				holder.tvPassengerSex.setText("");
			}
			
			
			log("order is null===:" + (order != null));
			if (order.getOrderStatus()!=null)
			{
				// The status code is mapped through Constants.OrderStatus to the Chinese name that
				// is shown.
				holder.tvOrderStatus.setText(Constants.OrderStatus.convertEnum(order.getOrderStatus()).getCnName());
			}
			
			holder.tvStartTime.setText(order.getStartTime());

			// "b" rows are labelled 专车 and all others 拼车, matching the layout split above.
			if (order.getOrderType().equals("b"))
			{
				holder.tvOrderType.setText("专车");
			} else
			{
				holder.tvOrderType.setText("拼车");
			}

			holder.tvStartAddr.setText(order.getStartAddr());
			holder.tvEndAddr.setText(order.getEndAddr());

			return convertView;
		}
	}

	private void log(String msg)
	{
		// Logs at error level under the runtime class's simple name, so every message here shows
		// with the "History" tag.
		Log.e(getClass().getSimpleName(), msg);
	}

}
