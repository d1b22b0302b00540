/*
 * Receives broadcasts from the push SDK and turns them into broadcasts scoped to this app's
 * package. onReceive dispatches on the intent action. A registration id is saved to shared
 * preferences. A notification's extras JSON is routed, by the first top-level key that matches, to
 * one enventBroadcast method; that method parses the nested JSON string, builds an entity and
 * sends its own broadcast. While the app is in the background, the extras are instead left on
 * ActivityMain.pendingPushExtras and the main screen is started. The static keyguardLock is shared
 * across calls, so repeated new orders reuse one lock until the screen turns off.
 */
package com.evdevik.android.taxi.driver.jpush;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.evdevik.android.entity.DriverOrder;
import com.evdevik.android.entity.OrderInfo;
import com.evdevik.android.entity.OrderPinche;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.DriverApp;
import com.evdevik.android.taxi.driver.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	/**
	 * Top-level keys looked up in a notification's extras JSON; the value under each is itself a
	 * JSON string, which the matching handler parses a second time.
	 */
	public static String ACTION_NEW_ORDER = "newOrder";
	public static String ACTION_PASSENGER_PAY_FINISH_ORDER = "passenger_pay_finish_orderorder";
	public static String ACTION_PASSENGER_CANCEL_ORDER = "passenger_cancel_order";
	/** The lock screen a new order put aside; it is back when the screen goes off. */
	private static KeyguardManager.KeyguardLock keyguardLock;
 
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// printBundle runs for every intent, before the action is checked.
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
			String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
			Log.e(TAG, "[MyReceiver] 接收Registration Id : " + regId);
			System.out.println("[MyReceiver] 接收Registration Id : " + regId);
			// Stored under jpush_register_id in the preferences file named by the app_name string
			// resource; commit writes synchronously before onReceive returns.
			SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.app_name),
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("jpush_register_id", regId);
			edit.commit();
		} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
			processCustomMessage(context, bundle);

		} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			// getInt yields 0 when the id is absent; the value is only logged.
			int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
			String extras= bundle.getString("cn.jpush.android.EXTRA");
			Log.d("XXW", "MyReceiver===收到："+"extras"+extras);
			// A notification without extras has nothing to route, so it is dropped.
			if(extras == null){
				return;
			}
			    // In the background the JSON is not parsed here; it waits in a static field for
			    // ActivityMain to read after it starts. NEW_TASK is needed because a receiver's
			    // context is not an activity.
			    if (DriverApp.isBackgroundStatic) {
					Intent mainIntent = new Intent(context, ActivityMain.class);
					ActivityMain.pendingPushExtras = extras;
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					context.startActivity(mainIntent);
				} else {
					// The checks are ordered, so extras holding several keys are handled only for
					// the first match: {"newOrder":..., "logout":...} takes the new-order path and
					// the logout is ignored.
					try {
						JSONObject jsonObject = new JSONObject(extras);
						if (jsonObject.has(ACTION_NEW_ORDER)) {
							enventBroadcastNewOrder(context, jsonObject);
						}else if(jsonObject.has(ACTION_PASSENGER_PAY_FINISH_ORDER)){
							enventBroadcastPassengerPayOrder(context, jsonObject);
						}else if(jsonObject.has("passenger_confirm_get_on")){
							enventBroadcastPassengerConfirmGetOn(context, jsonObject);
						}else if(jsonObject.has(ACTION_PASSENGER_CANCEL_ORDER)){
							enventBroadcastPassengerCancelOrder(context, jsonObject);
						}else if(jsonObject.has("passenger_join_pinche")){
							enventBroadcastPassengerJoinPinche(context, jsonObject);
						}else if(jsonObject.has("logout")){
							//extras格式  {"logout":"msg"}
							String msgValue = jsonObject.getString("logout");
							// setPackage limits the logout broadcast to receivers in this app.
							Intent intentLogout = new Intent("logout");
							intentLogout.setPackage(context.getPackageName());
							intentLogout.putExtra("msg", msgValue);
							context.sendBroadcast(intentLogout);
						} 
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
		} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
			// 用户点击打开通知时不做处理
		} else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

		} else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
			// Defaults to false when the extra is absent; the state is only logged.
			boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	// 打印所有的intent extra数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		// The notification id and the connection flag are stored as int and boolean, so they get
		// typed getters; every other key is read as a string, which gives null for values of other
		// types.
		for (String key : bundle.keySet()) {
			if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	private void processCustomMessage(Context context, Bundle bundle) {

	}

	/**
	 * Expects newOrder to hold a JSON string with newOrderId, e.g. extras
	 * {"newOrder":"{\"newOrderId\":\"42\"}"} gives order "42". Both branches broadcast
	 * socket_broadcast_new_order with that id; when the lock screen is up, this method first wakes
	 * the screen, dismisses the keyguard and opens the main screen.
	 */
	private void enventBroadcastNewOrder(Context context, JSONObject jsonObject) {
		String newOrderValue = null;
		try {
			newOrderValue = jsonObject.getString(ACTION_NEW_ORDER);
			if (newOrderValue != null) {
				System.out.println("收到新订单：" + newOrderValue);
				JSONObject jsonObj = new JSONObject(newOrderValue);
				String order = jsonObj.getString("newOrderId");
				Log.d("PL", order);
				if (order != null) {
					KeyguardManager mKeyguardManager = (KeyguardManager) context
							.getSystemService(Context.KEYGUARD_SERVICE);
					System.out.println("----是否为锁屏状态:" + mKeyguardManager.inKeyguardRestrictedInputMode());
					if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
						//锁屏状态,亮屏
						PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the
						// release right after means it only triggers the wake-up and does not keep
						// the screen on.
						PowerManager.WakeLock mWakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP, "SimpleTimer");
						mWakelock.acquire();
						mWakelock.release();
                        
						//解除锁屏
						if (keyguardLock == null) {
							keyguardLock = mKeyguardManager.newKeyguardLock("");
							context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
								@Override
								public void onReceive(Context context, Intent intent) {
									// Fires once: it unregisters itself on the first screen-off,
									// restores the lock screen and clears the field, so the next
									// locked order builds a new lock.
									context.unregisterReceiver(this);
									keyguardLock.reenableKeyguard();
									keyguardLock = null;
								}
							}, new IntentFilter(Intent.ACTION_SCREEN_OFF));
						}
						keyguardLock.disableKeyguard();
						//打开主界面
						Intent mainIntent = new Intent(context, ActivityMain.class);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(mainIntent);
						// Sent after ActivityMain is started; it is the same broadcast as in the
						// unlocked branch.
						Intent i = new Intent("socket_broadcast_new_order");
						i.setPackage(context.getPackageName());
			    	    Bundle b = new Bundle();
						b.putSerializable("newOrderId", order);
			    	    i.putExtras(b);
			    	    context.sendBroadcast(i);
					} else {
                        System.out.println("-----------DriverApp.isBackgroundStatic:" + DriverApp.isBackgroundStatic);
			    	        System.out.println("======order："+order);
							Intent i = new Intent("socket_broadcast_new_order");
							i.setPackage(context.getPackageName());
				    	    Bundle b = new Bundle();
							b.putSerializable("newOrderId", order);
				    	    i.putExtras(b);
				    	    context.sendBroadcast(i);
						}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Expects passenger_pay_finish_orderorder to hold a JSON string with a payOrder object. A
	 * generic action_order_data_changed broadcast goes out first, then the parsed DriverOrder
	 * under the extra payOrder.
	 */
	private void enventBroadcastPassengerPayOrder(Context context, JSONObject jsonObj) {
		try {
			String passengerPayOrderValue = jsonObj.getString(ACTION_PASSENGER_PAY_FINISH_ORDER);
			JSONObject jsonObject = new JSONObject(passengerPayOrderValue);
			if (jsonObject.has("payOrder")) {
				JSONObject payOrderJson = jsonObject.getJSONObject("payOrder");
				if (payOrderJson != null) {
					context.sendBroadcast(new Intent("action_order_data_changed").setPackage(context.getPackageName()));
					DriverOrder payOrder = new DriverOrder(payOrderJson);
					if (payOrder != null) {
						Intent i = new Intent("socket_broadcast_passenger_pay_order");
						i.setPackage(context.getPackageName());
						Bundle b = new Bundle();
						b.putSerializable("payOrder", payOrder);
						i.putExtras(b);
						context.sendBroadcast(i);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Expects passenger_confirm_get_on to hold a JSON string with a passgneConfirmGetonOrder
	 * object. An OrderInfo is built from the parsed object, then socket_broadcast_order_msg_change
	 * is sent, and then the order as a DriverOrder under the extra getOnOrder.
	 */
	private void enventBroadcastPassengerConfirmGetOn(Context context, JSONObject jsonObj) {

		String passgneConfirmGetonOrderValue = null;
		try {
			passgneConfirmGetonOrderValue = jsonObj.getString("passenger_confirm_get_on");
			try {
				JSONObject newJsonObj = new JSONObject(passgneConfirmGetonOrderValue);
				new OrderInfo(newJsonObj, "passgneConfirmGetonOrder");
				context.sendBroadcast(new Intent("socket_broadcast_order_msg_change").setPackage(context.getPackageName()));
				Intent i = new Intent("socket_broadcast_passenger_get_on_order");
				i.setPackage(context.getPackageName());
				Bundle b = new Bundle();
				// If passgneConfirmGetonOrder is missing, getJSONObject throws after msg_change
				// has already gone out, so listeners get that broadcast but not the order one.
				JSONObject orderJson = newJsonObj.getJSONObject("passgneConfirmGetonOrder");
				DriverOrder getOnOrder = new DriverOrder(orderJson);
				b.putSerializable("getOnOrder", getOnOrder);
				
				i.putExtras(b);
				context.sendBroadcast(i);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Here msg_change is broadcast before the value is parsed, so it goes out even when the value
	 * is not valid JSON; the order then follows as a DriverOrder under the extra cancelOrder.
	 */
	private void enventBroadcastPassengerCancelOrder(Context context, JSONObject jsonObj) {
		String cancelOrderValue = null;
		try {
			cancelOrderValue = jsonObj.getString(ACTION_PASSENGER_CANCEL_ORDER);
			if (cancelOrderValue != null) {
				context.sendBroadcast(new Intent("socket_broadcast_order_msg_change").setPackage(context.getPackageName()));
				JSONObject newJsonObj = new JSONObject(cancelOrderValue);
				new OrderInfo(newJsonObj, "cancelOrder");
				Intent i = new Intent("socket_broadcast_passenger_cancel_order_notice");
				i.setPackage(context.getPackageName());
				Bundle b = new Bundle();
				
				JSONObject orderJson = newJsonObj.getJSONObject("cancelOrder");
				DriverOrder cancelOrder = new DriverOrder(orderJson);
				b.putSerializable("cancelOrder", cancelOrder);
				i.putExtras(b);
				context.sendBroadcast(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parses passenger_join_pinche into an OrderPinche and rebroadcasts it under an action of the
	 * same name, with the extra orderPinche.
	 */
	private void enventBroadcastPassengerJoinPinche(Context context, JSONObject jsonObj) {
		String orderValue = null;
		try {
			orderValue = jsonObj.getString("passenger_join_pinche");
			try {
				JSONObject newJsonObj = new JSONObject(orderValue);
				OrderPinche newOrder = new OrderPinche(newJsonObj);
				Intent i = new Intent("passenger_join_pinche");
				i.setPackage(context.getPackageName());
				Bundle b = new Bundle();
				b.putSerializable("orderPinche", newOrder);
				i.putExtras(b);
				context.sendBroadcast(i);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
