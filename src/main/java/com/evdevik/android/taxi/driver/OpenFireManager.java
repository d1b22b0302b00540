/*
 * Keeps one shared XMPP chat connection for the driver app, logs it in with the stored phone
 * number and password, and turns incoming chat messages into app actions. Each message is checked
 * for one of five order properties (passenger boarded, order cancelled, new order, paid, carpool
 * join) and, if none is set, handled as plain chat. Order events either update DriverApp state and
 * raise a notification or screen when the app is in the background, or go out as broadcasts when
 * it is in the foreground. getInstance(service) must run before getInstance(), and connection()
 * must run before login: it builds the connection, and loginOpenfire() then adds the close
 * listener and the chat listener. The speech synthesizer callbacks and the voice download thread
 * share downloadResult and isPlaying, so a downloaded order voice file plays once the synthesized
 * speech finishes.
 */
package com.evdevik.android.taxi.driver;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.widget.ListView;

import com.baidu.speechsynthesizer.SpeechSynthesizer;
import com.baidu.speechsynthesizer.SpeechSynthesizerListener;
import com.baidu.speechsynthesizer.publicutility.SpeechError;
import com.evdevik.android.entity.Driver;
import com.evdevik.android.entity.DriverOrder;
import com.evdevik.android.entity.OrderInfo;
import com.evdevik.android.entity.OrderPinche;
import com.evdevik.android.taxi.driver.driver_utils.CommEnum;
import com.evdevik.android.taxi.driver.driver_utils.Constants;
import com.evdevik.android.taxi.driver.driver_utils.DatabaseHelper;
import com.evdevik.android.taxi.driver.driver_utils.OperateType;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.im.ActivityFormClient;
import com.evdevik.android.taxi.driver.im.Msg;
import com.evdevik.android.taxi.driver.im.TimeRender;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler built below uses this object as its callback, so its messages go through
 * handleMessage here first.
 */
public class OpenFireManager implements Handler.Callback{

	/**
	 * Static and replaced by every connection() call; disConnection() sets it back to null, so
	 * callers must not keep their own reference across a reconnect.
	 */
	public static XMPPConnection openFireConnection;
	/**
	 * Set once by getInstance(service) and reused for the life of the process.
	 */
	private static OpenFireManager uniqueInstance = null;
	private DriverApp myApp;
	private Context context;
	private ServiceLocation service;

	/**
	 * Overwritten by each incoming chat message, whatever kind it turns out to be.
	 */
	public Message lastMessage;


	/**
	 * Taken from the logged-in connection in loginOpenfire(); setChatListener() dereferences it,
	 * so it must be set first.
	 */
	private ChatManager cm;
	private SpeechSynthesizer speechSynthesizer;
	/**
	 * Replaced by each playVoice() call; the previous player is released only by its own
	 * completion or error listener.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Takes three kinds of value: null when the current order has no voice URL, DOWNLOADING while
	 * the download thread runs, or else whatever Utils.doHttpDownload returned, which
	 * onSpeechFinish plays as a file path.
	 */
	private String downloadResult;
	/**
	 * Created during field initialization, so it binds to the looper of the thread that first
	 * calls getInstance(service).
	 */
	public Handler handler = new Handler(this);
	@Override
	public boolean handleMessage(android.os.Message msg) {
	        // Returning false tells the Handler that this callback did not consume the message, so
	        // it goes on to the Handler's own handleMessage.
	        return false;
	}
	
	public Handler getHandler(){
		return handler;
	}

	HashMap<String, String> detailMap;
	String listKey;
	int errorCount = 0;
	/**
	 * Sentinel stored in downloadResult; it is compared with TextUtils.equals, so the match is by
	 * content.
	 */
	private String DOWNLOADING = "downloading";

	/**
	 * Private so that getInstance(service) is the only way to build it. The service is both the
	 * Context and the broadcast sender, and its Application must be a DriverApp or the cast
	 * throws. The synthesizer listener clears isPlaying on pause, error, cancel, or on finish when
	 * no voice file is ready.
	 */
	private OpenFireManager(ServiceLocation service) {
		context = service;
		this.service = service;
		myApp = (DriverApp) service.getApplication();
		speechSynthesizer = new SpeechSynthesizer(myApp,
				"holder", new SpeechSynthesizerListener() {
					public void onStartWorking(SpeechSynthesizer synthesizer) {
						log("开始工作，请等待数据...");
					}

					public void onSpeechStart(SpeechSynthesizer synthesizer) {
						log("朗读开始");
					}

					public void onSpeechResume(SpeechSynthesizer synthesizer) {
						log("朗读继续");
					}

					public void onSpeechProgressChanged(
							SpeechSynthesizer synthesizer, int progress) {
					}

					public void onSpeechPause(SpeechSynthesizer synthesizer) {
						log("朗读已暂停");
						
						isPlaying = false;
					}

					// When a file is ready, isPlaying is left set and is cleared later by the
					// media player's completion or error listener instead.
					public void onSpeechFinish(SpeechSynthesizer synthesizer) {
						log("朗读已停止");

							// once the downloaded voice file is ready, play it after the synthesized speech
							if(TextUtils.isEmpty(downloadResult) || TextUtils.equals(downloadResult, DOWNLOADING)){
								isPlaying = false;
							}else{
								playVoice(downloadResult);
							}
					}

					public void onNewDataArrive(SpeechSynthesizer synthesizer,
							byte[] audioData, boolean isLastData) {
						log("新的音频数据：" + audioData.length
								+ (isLastData ? "(end)" : ""));
					}

					public void onError(SpeechSynthesizer synthesizer,
							SpeechError error) {
						log("发生错误：" + error.errorDescription + "("
								+ error.errorCode + ")");
						isPlaying = false;
					}

					@Override
					public void onCancel(SpeechSynthesizer synthesizer) {
						log("已取消");
						isPlaying = false;
					}

					@Override
					public void onBufferProgressChanged(
							SpeechSynthesizer synthesizer, int progress) {
					}
				});
		// Keys are set on the synthesizer right after construction, before any text is spoken.
		speechSynthesizer.setApiKey("YOUR_API_KEY","YOUR_SECRET_KEY");
		
		// Speech uses the music stream, so its loudness follows the media volume and not the ring
		// volume.
		speechSynthesizer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Every diagnostic line goes out at error level, tagged with the class's simple name.
	 */
	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}

	/**
	 * Lazy and unsynchronized; once the instance exists, later calls ignore the service argument
	 * and return the first instance.
	 */
	public static OpenFireManager getInstance(ServiceLocation service) {
		if (uniqueInstance == null) {
			uniqueInstance = new OpenFireManager(service);
		}
		return uniqueInstance;
	}

	/**
	 * Returns null until getInstance(service) has run once.
	 */
	public static OpenFireManager getInstance() {
		
		return uniqueInstance;
	}
	int index;
	ListView listView;
	List<HashMap<String, String>> list;
	String[] orderKDXF;
	Timer timer;
	
	String titleKDXF,textKDXF;
	
	
	private boolean isPlaying;
	
	/**
	 * Each option is passed to the synthesizer as a string key/value pair.
	 */
	private void setPlayParams(){
		speechSynthesizer.setParam("per", "0");
		speechSynthesizer.setParam("vol", "5");
		speechSynthesizer.setParam("spd", "5");
		speechSynthesizer.setParam("pit", "5");
		speechSynthesizer.setParam("aue", "1");
		speechSynthesizer.setParam("rate", "4");
	}

	public void playOrder(OrderInfo orderInfo){
	}

	/**
	 * Turns a synthesizer error code into text: code 7 becomes the library's description for 7
	 * followed by "(7)".
	 */
	private String errorCodeAndDescription(int errorCode) {
		String errorDescription = SpeechError
				.errorDescription(errorCode);
		return errorDescription + "(" + errorCode + ")";
	}
	
	/**
	 * Runs on a new thread with a fresh MediaPlayer. prepareAsync returns at once, so playback
	 * starts only in onPrepared, and the completion and error listeners release the player and
	 * clear isPlaying. If setDataSource or prepareAsync throws, the exception is only printed.
	 */
	private void playVoice(final String path){
		new Thread(){
			public void run() {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
								
								isPlaying = false;
							}

						});

				mMediaPlayer
						.setOnErrorListener(new MediaPlayer.OnErrorListener() {

							@Override
							public boolean onError(MediaPlayer mp,
									int what, int extra) {
								mp.release();
								
								isPlaying = false;
								return false;
							}
						});

				mMediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp) {
								mp.start();
								log("onPrepared("+mp+")");
							}
						});
				try {
					mMediaPlayer.setDataSource(path);
					mMediaPlayer.prepareAsync();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * MediaPlayer.create prepares the player synchronously, so start can follow at once; the
	 * listeners only have to release it afterwards.
	 */
	private void playDingDong(){
		new Thread() {
			public void run() {
				MediaPlayer mediaPlayer = MediaPlayer.create(
						context, R.raw.dingdong);
				mediaPlayer.start();
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});

				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what,
							int extra) {
						mp.release();
						return false;
					}
				});
			}
		}.start();
	}

	/**
	 * Becomes true only after loginOpenfire() has finished every step; reConnection, login
	 * failures and logoutOpenfire() set it back to false.
	 */
	public boolean isLoginOpenfire = false;
	
	
	
	/**
	 * Called for a new order while the app is in the background. It starts the order's voice
	 * download, if there is one, and brings ActivityMain to the front; it returns without waiting
	 * for the download.
	 */
	public void newOrder(final OrderInfo orderInfo){
		log("-------->newOrder("+orderInfo+")");
		final String url = orderInfo.getVoiceUrl();
		// A missing or empty URL clears downloadResult, so onSpeechFinish cannot replay an earlier
		// order's file.
		if(TextUtils.isEmpty(url))
			downloadResult = null;
		else
			new Thread(){
				public void run() {
					log("-->开始下载:" + url);
					// The sentinel is set before the download begins, so a speech finish that
					// happens meanwhile sees the file as not yet ready and just clears isPlaying.
					downloadResult = DOWNLOADING;
					String downloadRs = Utils.doHttpDownload(context,url);
					log("-->下载结果：" + downloadRs);
					// keep the result only if no newer download replaced the state meanwhile
					if(TextUtils.equals(downloadResult,DOWNLOADING))
						downloadResult = downloadRs;
					
				}
			}.start();
		
		// The context is a Service, and starting an activity from outside an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		Intent dialogIntent = new Intent(context, ActivityMain.class);  
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        context.startActivity(dialogIntent);
           
        
	}
	
	
	
	
	
	
	/**
	 * Read by TaxiConnectionListener.connectionClosed to choose between reconnecting and treating
	 * the close as normal; logoutOpenfire() sets it to false before disconnecting.
	 */
	public boolean isReConnection = true;

    /**
     * Notification ids passed to DriverApp.sendNotification, one per kind of event.
     */
    private static final int NOTIFICATION_NEW_ORDER = 1;
    private static final int NOTIFICATION_CANCEL_ORDER = 2;
    private static final int NOTIFICATION_GET_ON = 3;
    private static final int NOTIFICATION_SERVICE_MSG = 4;

	
	/**
	 * connection() only starts a thread, so the finally clears isReConnection as soon as that
	 * thread is started, before the connect attempt ends. The catch retries only on exceptions
	 * thrown while starting the thread, not on connect failures.
	 */
	public void reConnection(){
		isReConnection = true;
		isLoginOpenfire=false;
		
		try {
			connection();
		} catch (Exception e) {
			reConnection();
		}finally{
			isReConnection = false;
		}
	}
	
	
	
	/**
	 * On a new thread, reads the server host and port from string resources and creates a new
	 * connection in the static field, then connects and logs in. A failed connect schedules
	 * reConnection after 3000 ms, but only while the app reports the driver as logged in.
	 */
	public void connection() {
		
	    
			new Thread(new Runnable(){
				public void run() {
						 System.out.println("xmpp ip===="+myApp.getResources().getString(R.string.openfire_url)+" port:"+myApp.getResources().getString(R.string.openfire_port));
					     // The port resource is parsed as a decimal integer.
					     ConnectionConfiguration connConfigOpen = new ConnectionConfiguration(myApp.getResources().getString(R.string.openfire_url),Integer.parseInt(myApp.getResources().getString(R.string.openfire_port)));
						
						 openFireConnection = new XMPPConnection(connConfigOpen);
		
									try {
											// The connection was created just above, so this is
											// normally false and connect() runs before login.
											if (!openFireConnection.isConnected()) {
												
												openFireConnection.connect();
												
												loginOpenfire();
											}else{
												
												loginOpenfire();
											}
											
											log("XMPP openFireConnection successfully");
										} catch (XMPPException e) {
											
											log("XMPP openFireConnection failed11");
											e.printStackTrace();
											// the server can't be reached: tried again 3 s later, as after a dropped connection
											if (myApp.isLogin()) {
												new Timer().schedule(new TimerTask() {
													public void run() {
														reConnection();
													}
												}, 3 * 1000);
											}
										}catch (Exception e) {
											e.printStackTrace();
										}
					  }
				}).start();
		}






	/**
	 * Assumes a live connection; logoutOpenfire() checks for null before calling this.
	 */
	public void disConnection(){
		openFireConnection.disconnect();
        openFireConnection = null;
	}

	
	
	/**
	 * Does nothing unless the app reports the driver as logged in and both the phone number and
	 * the password are stored. The steps run in this order: login, add a close listener, announce
	 * presence, take the chat manager, set isLoginOpenfire, register the chat listener, then
	 * broadcast success. On any exception isLoginOpenfire goes back to false.
	 */
	public void loginOpenfire(){
		
		try {
			log("myApp.isLogin(): " + myApp.isLogin());
			if(myApp.isLogin()){
		        String phoneNum = myApp.getPrefs().getString(
						"login_last_phone_num", null);
		        String passwd = myApp.getPrefs().getString(
						"register_pwd", null);
		        
		            log("开始连接openfire"+" Logged in as " + phoneNum + "d");
		            
		        	// If either value is missing, nothing is done and isLoginOpenfire keeps its
		        	// old value.
		        	if(phoneNum==null || passwd==null){
		        		
		        	}else{
		        	
		        		// driver accounts are the phone number with a "d" suffix
		        		phoneNum=phoneNum+"d";
		        	 
			            // For a stored number such as 12345678901, the XMPP user name becomes
			            // 12345678901d.
			            openFireConnection.login(phoneNum, passwd);
			            
			            
			            // Added to the connection just logged in; connection() creates a new
			            // connection each time, so each connection carries the listener from its
			            // own login.
			            TaxiConnectionListener connectionListener = new TaxiConnectionListener();
			            openFireConnection.addConnectionListener(connectionListener);
			            
			            // An available presence tells the server this client is online, so chat
			            // messages are delivered to it.
			            Presence presence = new Presence(Presence.Type.available);
	                    openFireConnection.sendPacket(presence);
	                  
	                    cm = openFireConnection.getChatManager();
	                    
	                    
	                    log("Logged in as " + openFireConnection.getUser());

	                    isLoginOpenfire=true;
	                    
	                    setChatListener();
			        									                    
	                    // Tells other components that the chat session is ready.
	                    Intent intent = new Intent("login_openfire_success");
	    		 		service.sendBroadcast(intent);
		        									            		            		
		            }
			}
		
		} catch (XMPPException e) {
			isLoginOpenfire=false;
			e.printStackTrace();			
		}catch (Exception e) {
			isLoginOpenfire=false;
			e.printStackTrace();			
		}
	}
	
	
	/**
	 * Clears isReConnection before disconnecting, so the connectionClosed callback that follows
	 * logs a normal close and does not schedule a reconnect. Exceptions are only printed.
	 */
	public void logoutOpenfire(){
	
		try {
			if (openFireConnection != null) {
				
				log("Logged out as " + openFireConnection.getUser());
				isLoginOpenfire=false;		
				log("下班断开"+openFireConnection.getUser());
				openFireConnection.addConnectionListener(null);
				isReConnection = false;
				disConnection();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Adds one message listener to each chat the manager creates, whether it was started locally
	 * or remotely, so every incoming message goes through processMessage below.
	 */
	public void setChatListener() {
	        cm.addChatListener(new ChatManagerListener() {

	            @Override
	            public void chatCreated(Chat chat, final boolean createdLocally) {
	                    chat.addMessageListener(new MessageListener() {

	                            @Override
	                            public void processMessage(Chat chat, Message message) {
	                            	lastMessage = message;

	                                System.err.println("have new Message from:" + message.getFrom()
	                                                + ",body:" + message.getBody()+";"+message.getXmlns());
	                                
	                                System.out.println("have new Message from:" + message);
	                                Time currentTime = new Time();
	    			        		currentTime.setToNow();
									System.out.println("------------文本：收到--------------");
	    				            System.out.println("message.getFrom():"+message.getFrom());
	    				            System.out.println("message.getBody():"+message.getBody());
	    				            // sender id is the 11-digit phone number, followed by "p" for passengers
	    				            String userName = message.getFrom().substring(0,11);
	    							// For a sender such as 12345678901p/resource, userName is
	    							// 12345678901 and userType is "1"; any other twelfth character
	    							// gives "2". A sender id shorter than 12 characters makes
	    							// substring throw.
	    							String userType;
	    		                    if(message.getFrom().substring(11,12).equals("p")){
	    		                    	userType = "1";
	    		                    }else{
	    		                    	userType = "2";
	    		                    }
	                                
	                                Object newOrderValue = message.getProperty("newOrder");
	                                // The key is the concatenated string
	                                // passenger_pay_finish_orderorder.
	                                Object payOrderValue = message.getProperty("passenger_pay_finish_order"+"order");
	                                Object passengerConfirmGetOnValue =  message.getProperty("passenger_confirm_get_on");
	                                Object passengerCancelOrderValue =  message.getProperty("passenger_cancel_order");
	                                Object passengerJoinPinche = message.getProperty("passenger_join_pinche");
	           
	                                // Only the first property found is handled, checked in this
	                                // order: boarded, cancelled, new order, paid, carpool. Only
	                                // when none is set is the body treated as chat.
	                                if(passengerConfirmGetOnValue != null){
	                                	try {
											JSONObject jsonObj = new JSONObject(passengerConfirmGetOnValue.toString());
											log("passengerConfirmGetOnValue.toString()=="+passengerConfirmGetOnValue.toString());
				                        	// The order is read from the passgneConfirmGetonOrder
				                        	// key, spelled as the sender writes it.
				                        	OrderInfo orderInfo = getOrderInfo(jsonObj,"passgneConfirmGetonOrder");
				                        	log("passgneConfirmGetonOrder==="+orderInfo);
				                        	
				                        	
					                    
					                    	
					                		System.out.println("乘客上车确认");
					                		// In the background the order is stored on DriverApp
					                		// with its operate type and a notification opens
					                		// ActivityMain; in the foreground the screens are told
					                		// through broadcasts instead.
					                		if(myApp.isBackground()){
			    								myApp.setBackgroudOrder(orderInfo);
			    								myApp.setOperateType(OperateType.passegner_get_on.getEName());
			    								log("myApp==="+myApp.getOperateType());
			    								myApp.sendNotification("乘客上车确认", "请查看详情", ActivityMain.class.getName(), getClass().getSimpleName(), NOTIFICATION_GET_ON);
							                }else{
							                	
							                	myApp.sendBroadcast(new Intent("action_order_data_changed"));
							                	myApp.sendBroadcast(new Intent("socket_broadcast_order_msg_change"));
							                	Intent intent = new Intent("socket_broadcast_passenger_get_on_order");
							     		 		Bundle bundle=new Bundle();
							     		 		// getJSONObject throws if the key is missing; the
							     		 		// catch below then skips the broadcast.
							     		 		JSONObject orderJson = jsonObj.getJSONObject("passgneConfirmGetonOrder");
					                	        DriverOrder getOnOrder = new DriverOrder(orderJson);
				                	        		bundle.putSerializable("getOnOrder", getOnOrder);
				                	        		intent.putExtras(bundle);
				                	        		service.sendBroadcast(intent);
					                		}
				                        		                        	
										} catch (JSONException e) {
											e.printStackTrace();
										}
	                                	
	                                }else if(passengerCancelOrderValue != null){
	                                	System.out.println("乘客取消订单");
	    								try{
	    									JSONObject jsonObj = new JSONObject(passengerCancelOrderValue.toString());
				                        	log("cancelOrderjsonObj="+jsonObj);
				                        	// In the background the cancelled order is stored on
				                        	// the app with its operate type and a notification is
				                        	// posted; in the foreground a DriverOrder is built
				                        	// from the same JSON and broadcast.
				                        	OrderInfo orderInfo = getOrderInfo(jsonObj,"cancelOrder");
				                        	
				                        	if(myApp.isBackground()){
				                        			myApp.setBackgroudOrder(orderInfo);
				                        			myApp.setOperateType(OperateType.cancel_order.getEName());
				                        			log("myApp==="+myApp.getOperateType());
			    								myApp.sendNotification("乘客取消订单", "请查看详情", ActivityMain.class.getName(), getClass().getSimpleName(), NOTIFICATION_CANCEL_ORDER);
			                	        	}else{
			                	               	myApp.sendBroadcast(new Intent("socket_broadcast_order_msg_change"));
			                	               		Intent intent = new Intent("socket_broadcast_passenger_cancel_order_notice");
			                	               		Bundle bundle=new Bundle();
			                	               		JSONObject orderJson = jsonObj.getJSONObject("cancelOrder");
		               	        					DriverOrder driverOrder = new DriverOrder(orderJson);
		                	        						bundle.putSerializable("cancelOrder", driverOrder);
		                	        						intent.putExtras(bundle);
		                	        						log("driverOrder.getId==="+driverOrder.getId());
		                	        						service.sendBroadcast(intent);
			                	        	}
				                        	
				                    	
	                                	} catch (JSONException e) {
											e.printStackTrace();
	                                	}
	                            }
	                                else if(newOrderValue != null){
	                                	try {
	                                		JSONObject jsonObj = new JSONObject(newOrderValue.toString());
		                                	OrderInfo orderInfo = getOrderInfo(jsonObj,"newOrder");
		                                	// A null result means neither newOrder nor crowdOrder
		                                	// was present, and the message is dropped.
		                                	if(orderInfo!=null){
	                		        			log("myApp.isBackground()===="+myApp.isBackground());
	                		        			
	                		        			// In the background the order is stored and
	                		        			// newOrder() downloads its voice and opens
	                		        			// ActivityMain; in the foreground only a broadcast
	                		        			// is sent and no voice is fetched here.
	                		        			if(myApp.isBackground()){
		                		        			
	                		        				myApp.setBackgroudOrder(orderInfo);
	                		    					
	                		        				myApp.setOperateType(OperateType.new_order.getEName());
	                		        			
	                		   					
	    					                		newOrder(orderInfo);
	                		        			}else{
	                		   						
	                		   						log("发送短途订单广播");
	    					                		Intent intent = new Intent("socket_broadcast_new_order");
	    					        		 		Bundle bundle = new Bundle();
	    					        		 		bundle.putSerializable("newOrder", orderInfo);
	    					        		 		intent.putExtras(bundle);
	    					                		service.sendBroadcast(intent);
	                		   						
	                		   					}
		                              }
	                                } catch (JSONException e) {
	                                	e.printStackTrace();
	                                }	
	                                
	                            }
	                                
	                                
	                                else if(payOrderValue != null){
	                                	try{
	                    			    JSONObject jsonObj = new JSONObject(payOrderValue.toString());
	                    			 	  // Handled only when the JSON has a payOrder object. The
	                    			 	  // order data is then stored on the app and ActivityMain
	                    			 	  // is launched, whether the app is in the background or
	                    			 	  // not.
	                    			 	  if(jsonObj.has("payOrder")){
	                    			 		    
	                    			 		    JSONObject payOrderJSonObj = jsonObj.getJSONObject("payOrder");
	                    			 		    log("payOrder json=="+payOrderJSonObj);
	                    			 		   DriverOrder driverOrder = new DriverOrder(payOrderJSonObj);
	                    			 		   if(driverOrder!=null){
	                    			 			  myApp.sendBroadcast(new Intent("action_order_data_changed"));
	                    			 			  log("发送订单已支付广播");
	                    			 			  OrderInfo orderInfo = getOrderInfo(jsonObj,"payOrder");
						                		  myApp.setBackgroudOrder(orderInfo);
		                    						myApp.setDriverOrder(driverOrder);
		    									myApp.setOperateType(OperateType.passegner_pay_price.getEName());
		    									log("myApp==="+myApp.getOperateType());
	                    			 			 
	                    			 			  Intent dialogIntent = new Intent(context,ActivityMain.class);
	                    			 		      dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    		                  context.startActivity(dialogIntent);
	                    		                  
	                    			 		   }
	                    			 	  }
	                    			    
	                    			    
	                    			    
											
									} catch (JSONException e) {
										e.printStackTrace();
									}
	                                	
	                                } else if(passengerJoinPinche != null){
	                                	try{
	                    			    JSONObject jsonObj = new JSONObject(passengerJoinPinche.toString());
	                    			    log("passengerJoinPinche="+jsonObj);
	                    			    OrderPinche orderPinche = new OrderPinche(jsonObj); 
						                	// In the background the carpool order is stored and
						                	// ActivityMain is opened; in the foreground it goes
						                	// out in a passenger_join_pinche broadcast.
						                	if(myApp.isBackground()){
						                	
						                		myApp.setBackgroudOrderPinche(orderPinche);
						                		Intent dialogIntent = new Intent(context,ActivityMain.class);
			                    			 		      dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                    		                  context.startActivity(dialogIntent);
						                	}else{
						                		Intent intent = new Intent("passenger_join_pinche");
				    					        		 		Bundle bundle=new Bundle();
				    					        		 		bundle.putSerializable("orderPinche", orderPinche);
				    										intent.putExtras(bundle);
				    					                		service.sendBroadcast(intent);
							            }

	                                	}catch(JSONException e){
	                                		e.printStackTrace();
	                                	}
	                                } else if(!message.getBody().equals("system_msg")){
	  		                  	      // If the chat screen is open on this sender, the message is
	  		                  	      // added to the visible list and saved with unread "2";
	  		                  	      // otherwise it is saved with unread "1". In that case the
	  		                  	      // app alerts if the chat screen is showing someone else, or
	  		                  	      // posts a notification if it is not.
	  		                  	      if(myApp.userNameCurrentTalkingTo!=null&&!myApp.userNameCurrentTalkingTo.equals("")&&message.getFrom().contains(myApp.userNameCurrentTalkingTo)){
	  		          		myApp.listMsg.add(new Msg(0,userName,message.getBody(),TimeRender.getDate(currentTime),"IN",false,false,""+currentTime.toMillis(false)));
	  		          		saveMessage("1",userName,userType,"1",message.getBody(),"2",currentTime.toMillis(false));
	  		          		sendNewMessageBroadcast();
	  		          		myApp.NotificationAlert();
	  		                }else{
	  		             	saveMessage("1",userName,userType,"1",message.getBody(),"1",currentTime.toMillis(false));
	  		             	
	  		              if(myApp.currentActivity.equals(ActivityFormClient.class.getName())){
	  		            	  
	  		            	  myApp.NotificationAlert();
	  		              }
	  		                 else{
	  		               myApp.sendNotification(context.getResources().getString(R.string.app_name)+" "+"新消息提示", message.getBody(),ActivityFormClient.class.getName(), OpenFireManager.class.getName(), NOTIFICATION_SERVICE_MSG);
	  		               				               }
	  		            	  }
	  						}
		 							

	                            }

	                    });
	            }
	    });
	         

	}
	
	/**
	 * Reads an order from one of two JSON shapes: jsonObj[key], which needs addr and id, or
	 * jsonObj.crowdOrder, which needs startAddr, endAddr, id and startTimeStr. It returns null
	 * when neither object is present. A JSONException is only printed, and the result is whatever
	 * had been built up to that point.
	 */
	public OrderInfo getOrderInfo(JSONObject jsonObj,String key){
		OrderInfo orderInfo = null;
		try{
            if(jsonObj.has(key)){
            	log("----订单信息order info ");
            	JSONObject orderJson = jsonObj.getJSONObject(key);
            	log("newOrder json=="+orderJson);
            	// The object is created before addr and id are read, so if either is missing the
            	// caller gets an OrderInfo with no from-address or id.
            	orderInfo = new OrderInfo();
            	String fromStr = orderJson.getString("addr");
            	
            	String orderId = orderJson.getString("id");
            	
            	if(orderJson.has("destination")){
                	String toStr = orderJson.getString("destination");
                	orderInfo.setToStr(toStr);
                	log(" 设置#####order.getToStr()=== "+orderInfo.getToStr());
                }
            	log("---order.getToStr()=== "+orderInfo.getToStr());
            	
                if(orderJson.has("createTimeStr")){
                	String useCarTime = orderJson.getString("createTimeStr");
                	orderInfo.setUseCarTime(useCarTime);
                }
                
                // The type is read before the distance because the distance label depends on it.
                if(orderJson.has("type")){
                	String type = orderJson.getString("type");
                	orderInfo.setType(type);
                }
                
                if(orderJson.has("distanceKm")){
                	int distanceInt = orderJson.getInt("distanceKm");
                	// With distanceKm 12 the label is "行程12公里", or "距离12公里" when the type equals
                	// the driving service value.
                	String distanceStr = "行程"+distanceInt+"公里";
                	if(CommEnum.OrderType.DRIVING_SERVICE.getVaule().equals(orderInfo.getType()))
                		distanceStr = "距离"+distanceInt+"公里";
                	orderInfo.setDistanceStr(distanceStr);
                }
                
                if(orderJson.has("clientMsg")){
                	String descriptionCn = orderJson.getString("clientMsg");
                	orderInfo.setDescription(descriptionCn);
                }
                
                // has() guards the key, and optDouble still falls back to 0.0 when the value is
                // not a number.
                if(orderJson.has("lati")){
                	orderInfo.setPassengerlatitudeDouble(orderJson.optDouble("lati", 0d));
                }
                
                if(orderJson.has("longti")){
                	orderInfo.setPassengerLongitudeDouble(orderJson.optDouble("longti", 0d));
                }
                
                if(orderJson.has("endLati")){
                	orderInfo.setGoalLatitudeDouble(orderJson.optDouble("endLati", 0d));
                }
                
                if(orderJson.has("endLongti")){
                	orderInfo.setGoalLongitudeDouble(orderJson.optDouble("endLongti", 0d));
                }
                
                // This is read after createTimeStr, so when both are present useTimeStr wins.
                if(orderJson.has("useTimeStr")){
                	String useTimeStr = orderJson.getString("useTimeStr");
                	orderInfo.setUseCarTime(useTimeStr);
                }
                
                if(orderJson.has("status")){
                	String status = orderJson.getString("status");
                	orderInfo.setStatus(status);
                }
                
                if(orderJson.has("peopleCount")){
                	orderInfo.setPeopleCount(orderJson.getInt("peopleCount"));
                }
                
                if(orderJson.has("price")){
                	orderInfo.setPrice(orderJson.getDouble("price"));
                }
                
                // Stored as text: a tips value of 5 becomes "5".
                if(orderJson.has("tips")){
                	orderInfo.setTipPrice(orderJson.getInt("tips")+"");
                }
                
                
                if(orderJson.has("passenger")){
					JSONObject passengerJson = orderJson.getJSONObject("passenger");
					
					if(passengerJson.has("sex")){
						orderInfo.setPassengerSex(passengerJson.getInt("sex"));
					}
					
					if(passengerJson.has("nickname")){
						orderInfo.setPassengerName(passengerJson.getString("nickname"));
					}
                
				}
                if(orderJson.has("passengerPhoneNum")){
                	orderInfo.setPasengerMobile(orderJson.getString("passengerPhoneNum"));
                }

            	// Set last, although both were read at the start of this branch.
            	orderInfo.setFromStr(fromStr);
            	orderInfo.setOrderId(orderId);
            }else if(jsonObj.has("crowdOrder")){
            	log("----众包");
            	JSONObject orderJson = jsonObj.getJSONObject("crowdOrder");
                	
            	String fromStr = orderJson.getString("startAddr");
            	String toStr = orderJson.getString("endAddr");
            	String orderId = orderJson.getString("id");
            	String useCarTime = orderJson.getString("startTimeStr");
            	orderInfo = new OrderInfo();
            	if(orderJson.has("distanceKm")){
            		int distanceInt = orderJson.getInt("distanceKm");
            		String distanceStr = "行程"+distanceInt+"公里";
            		orderInfo.setDistanceStr(distanceStr);
            	}
            	if(orderJson.has("message")){
            		String descriptionCn = orderJson.getString("message");
            		orderInfo.setDescription(descriptionCn);
            	}
            	orderInfo.setFromStr(fromStr);
            	orderInfo.setToStr(toStr);
            	orderInfo.setOrderId(orderId);
            	orderInfo.setUseCarTime(useCarTime);
            }	
		}catch(JSONException e){
			e.printStackTrace();
		}
		return orderInfo;
	}
	
	

	/**
	 * Opens a new helper and writable database on each call, inserts one row into local_msg and
	 * closes both in the finally block. It returns the new row id, -1 if the insert fails, or 0 if
	 * an exception comes earlier (for example, when there is no current driver). unRead is "2"
	 * when the conversation is on screen and "1" otherwise.
	 */
	public long saveMessage(String sourceType,String userName, String userType,String msgType ,String msgContent,String unRead,long time) {
		System.out.println("--------saveMessage("+sourceType+","+userName+","+userType+","+msgType+","+msgContent+","+unRead+","+time+")");
		DatabaseHelper dbHelper = null;
		SQLiteDatabase sqliteDatabase = null;
		long msgId = 0;

		try {
			dbHelper = new DatabaseHelper(context, DatabaseHelper.DB_NAME, DatabaseHelper.VERSION);
		
			sqliteDatabase = dbHelper.getWritableDatabase();
			Driver curDriver = myApp.getCurDriver();
			ContentValues values = new ContentValues();
			values.put(Constants.TABLE_COL.SOURCE_TYPE, sourceType);
			values.put(Constants.TABLE_COL.USER_ID, userName);
			// Rows are keyed to the current driver's id, so each driver account on the device
			// keeps its own messages.
			values.put(Constants.TABLE_COL.MY_USER_ID, curDriver.getId()+"");
			values.put(Constants.TABLE_COL.USER_TYPE, userType);
			values.put(Constants.TABLE_COL.MSG_TYPE, msgType);
			values.put(Constants.TABLE_COL.MSG_CONTENT, msgContent);
			values.put(Constants.TABLE_COL.UNREAD, unRead);
			values.put(Constants.TABLE_COL.TIME, time);
			
			msgId = sqliteDatabase.insert("local_msg", null, values);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sqliteDatabase != null) {
				sqliteDatabase.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}

		}

		return msgId;
	}
	/**
	 * Tells an open chat screen to reload its messages.
	 */
	public void sendNewMessageBroadcast() {
		Intent i = new Intent("com.evdevik.android.taxi.driver.action.receiver_new_message");
		context.sendBroadcast(i);
		
	}
	/**
	 * Inner class, so it reads the outer isReConnection flag and calls the outer reConnection().
	 */
	public class TaxiConnectionListener   implements ConnectionListener {
		/**
		 * Replaced with a new Timer each time a reconnect is scheduled.
		 */
		private Timer reconnectTimer;
		/**
		 * 3000 ms, the same delay connection() waits after a failed connect.
		 */
		private int reconnectDelayMs = 3 * 1000;


		@Override
		public void connectionClosed() {
			Log.i("TaxiConnectionListener", "连接关闭");
			if(isReConnection){
						// one reconnect, 3 s later (as after an error), so only one connection logs in
						reconnectTimer = new Timer();
						reconnectTimer.schedule(new ReconnectTask(), reconnectDelayMs);
			}else{
				Log.i("TaxiConnectionListener", "正常连接关闭");
			}
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			Log.i("TaxiConnectionListener", "连接关闭异常");
		
			// no reconnect when another client logged in with the same account
			boolean isConflict = "stream:error (conflict)".equals(e.getMessage());
			if(!isConflict){
				reconnectTimer = new Timer();
				reconnectTimer.schedule(new ReconnectTask(), reconnectDelayMs);
			}
				
		}

		/**
		 * Reconnection is driven by ReconnectTask, so the library's reconnection callbacks here do
		 * nothing.
		 */
		@Override
		public void reconnectingIn(int seconds) {
			
		}

		@Override
		public void reconnectionFailed(Exception arg0) {
			
		}

		@Override
		public void reconnectionSuccessful() {
			
		}
		
				/**
				 * Runs on the Timer's own thread and starts a full reconnect, which goes through
				 * connection() and then loginOpenfire().
				 */
				class ReconnectTask extends TimerTask {
					@Override
					public void run() {
							reConnection();				
					}
				}

	}


}
