/*
 * Runs a background socket client that talks to a dispatch centre in a hex-encoded binary
 * protocol. Each pass of the reading loop reads up to one second of bytes and turns them into a
 * lowercase hex string. It then cuts out the frames between 7e flags, unescapes them and
 * dispatches on the first two bytes to a handler. Each handler parses fields at fixed
 * hex-character offsets, broadcasts an intent inside the app package, updates the local order
 * database on a separate thread and sends back a general acknowledgement. Every outgoing message
 * takes the next serial number from a counter kept in SharedPreferences and is built as checksum,
 * then escaping, then frame flags. The loop also asks the service for a heartbeat at the interval
 * stored under "heart_time", which a system-parameter message from the centre can change.
 */
package com.evdevik.android.socket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.evdevik.android.entity.OrderInfo;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.AlarmReceiver;
import com.evdevik.android.taxi.driver.BuildConfig;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.ServiceLocation;
import com.evdevik.android.taxi.driver.driver_utils.Constants;
import com.evdevik.android.taxi.driver.driver_utils.ConvertUtil;
import com.evdevik.android.taxi.driver.driver_utils.DatabaseHelper;
import com.evdevik.android.taxi.driver.driver_utils.Order;
import com.evdevik.android.taxi.driver.driver_utils.ReverseConvertUtil;
import com.evdevik.android.taxi.driver.driver_utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Construct it with the ServiceLocation service, call start() to begin reading, and call stop() to
 * end the loop and close the connection.
 */
public class ThreadManager implements Runnable {

	/**
	 * Host and port are read only when a new Socket is made, in the constructor, getSocket() and
	 * reconnect().
	 */
	private String host = BuildConfig.HTTP_URL;
	private int port = 6223;
	private Socket socket;
	private String tel;
	private String openId;
	/**
	 * Holds the operation whose general acknowledgement is awaited. It is public and is only read
	 * and reset to 0 here, when a general acknowledgement arrives.
	 */
	public int curSocketOperate;
	private volatile boolean threadSuspended;
	private ServiceLocation service;

	/**
	 * run() keeps looping only while this field still refers to the running thread, so stop() ends
	 * the loop by clearing it; volatile makes that change visible to the loop thread.
	 */
	private volatile Thread myThread;
	private int mode = 0;
	/**
	 * Set by dealReceiveNewOrder and sent as the order id by finishOrder and cancelOrder, so those
	 * two act on the most recently pushed new order.
	 */
	private String currentOrderIdStr = "";
	public SharedPreferences prefs;
	/**
	 * Starts at 0, so the first loop pass finds the gap at least one interval long and requests a
	 * heartbeat at once.
	 */
	private long lastTimeSendHeart;
	boolean test = true;

	/**
	 * The context is cast to ServiceLocation, so any other context throws ClassCastException. A
	 * failed connect is only printed and leaves socket null; ReadText then sleeps a second and
	 * calls reconnect on each loop pass.
	 */
	public ThreadManager(Context context) {
		this.service = (ServiceLocation) context;
		this.prefs = context.getSharedPreferences(context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
		try {
			if (this.socket == null) {
				log("----init socket-------");
				// Opens the connection on the calling thread, before start() is called.
				this.socket = new Socket(host, port);
				log("new socket:" + this.socket);
			} else {
				log("----had socket-------");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must be called after construction; run() compares myThread with the current thread, so the
	 * thread has to be stored before it starts.
	 */
	public void start() {
		this.myThread = new Thread(this, "myThread");
		this.myThread.start();
	}

	/**
	 * Each pass blocks in ReadText for at most about one second, because of the socket read
	 * timeout, then handles the data and checks whether a heartbeat is due. The short read timeout
	 * is what keeps the heartbeat check running while the centre is silent.
	 */
	@Override
	public void run() {
		log("run()");
		// runs until stop() takes myThread away
		while (myThread == Thread.currentThread()) {
			String readtext = ReadText(socket);
			if (readtext != null) {
				log("readtext:" + readtext);
			}
			// Skips null (no data, timeout or error), the literal "0" and blank text; everything
			// else goes to the frame parser.
			if (readtext != null && !readtext.equals("0") && readtext.trim().length() > 0) {
				dealCenterMsg(readtext);
			}
			// The stored value is in seconds: the default 60 gives 60000 ms, and a value of 30
			// pushed by centerPushSystemParameterInfoMsg gives 30000 ms.
			int heartTime = prefs.getInt("heart_time", 60) * 1000;
			if ((System.currentTimeMillis() - lastTimeSendHeart) >= heartTime) {
				lastTimeSendHeart = System.currentTimeMillis();
				// The timestamp is updated before the call, so a slow or failing heartbeat does
				// not trigger another request on the next pass.
				service.sendHeartbeat();
			}
		}
		// stopped: the connection closes with the thread
		try {
			// Reached only after stop(). The socket is closed here on the loop thread, not in
			// stop(), so it is never closed under a read in progress.
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears myThread first so the loop condition fails, then interrupts the old thread. The loop
	 * exits after the current ReadText returns, within about a second.
	 */
	public synchronized void stop() {
		if (myThread != null) {
			Thread moribund = myThread;
			myThread = null;
			moribund.interrupt();
		}
	}

	public synchronized void suspend() {
		// Each call flips the flag. notify() is issued only when the flag returns to false, and
		// synchronized provides the monitor that notify() needs.
		threadSuspended = !threadSuspended;
		if (!threadSuspended) {
			log("暂停 thread");
			notify();
		}
	}

	/**
	 * Affects only connections opened later by getSocket() or reconnect(), not the socket the
	 * constructor already opened.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	/**
	 * Connects lazily only when socket is null. If that connect fails, the error is printed and
	 * null is returned.
	 */
	public Socket getSocket() {
		try {
			if (this.socket == null) {
				log("----init socket-------");
				this.socket = new Socket(host, port);
			} else {
				log("----had socket-------");
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Returns one read as a hex string, or null when there is no socket, no connection, a timeout
	 * or an error.
	 */
	public String ReadText(Socket csocket) {
		try {
			// With no socket, waits a second before trying reconnect, so a host that cannot be
			// reached costs at most one attempt per loop pass.
			if (csocket == null) {
				SystemClock.sleep(1000);
				reconnect();
				return null;
			}

			if (!csocket.isConnected() || csocket.isClosed()) {
				return null;
			}

			// With a 1000 ms timeout, a silent connection makes read throw SocketTimeoutException,
			// which readStream turns into null rather than an error.
			csocket.setSoTimeout(1000);
			InputStream input = csocket.getInputStream();
			if (input != null) {

				ByteArrayOutputStream outSteam = new ByteArrayOutputStream();

				byte[] data = readStream(input);

				if (data == null) {
					return null;
				} else {
					outSteam.write(data, 0, data.length);
					// Example: bytes 0x7E 0x01 become "7e01"; every byte becomes two characters,
					// so frame offsets below count two characters per byte.
					String tempString = bytes2hex02(outSteam.toByteArray());
					log("接收数据：" + tempString);
					return tempString;
				}
			}
		} catch (Exception e) {
			log("接收异常");
			// Any failure, including the EOFException readStream throws when the centre closes the
			// connection, drops the socket and opens a new one. If that connect fails, socket
			// stays null and the next pass retries after a one-second sleep.
			socket = null;
			reconnect();
			return null;
		}
		return null;
	}

	/**
	 * Performs a single read of at most 4096 bytes, so one result may hold part of a frame or
	 * several frames. Example: a read of 10 bytes returns a 10-byte array.
	 */
	public byte[] readStream(InputStream inStream) throws Exception {
		byte[] bytes = new byte[4096];
		int count;
		try {
			// 设置超时 1 秒 (ReadText sets the socket's timeout)
			count = inStream.read(bytes);
		} catch (SocketTimeoutException e) {
			return null;
		}
		if (count < 0) {
			// the centre closed the connection: ReadText drops it and reconnects
			throw new EOFException();
		}
		// Trims the buffer to the bytes actually read, so the hex string carries no trailing zero
		// bytes.
		return Arrays.copyOf(bytes, count);
	}

	public void reconnect() {
		try {
			log("重连 soket");
			// Replaces the socket field with a new connection. If the connect throws, the field
			// keeps its previous value.
			socket = new Socket(host, port);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the bytes as GBK text; an unsupported charset or other failure yields the empty
	 * initial value after printing the error.
	 */
	public static String gbkBytesToString(byte[] bytes) {
		String result = "";
		try {
			result = new String(bytes, "GBK");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Produces lowercase hex, two characters per byte. Example: byte -1 masks to 255 and gives
	 * "ff", and byte 5 gives "5", padded to "05".
	 */
	public static String bytes2hex02(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		String tmp = null;
		for (byte b : bytes) {
			// 将每个字节与0xFF进行与运算，然后转化为10进制，然后借助于Integer再转化为16进制
			tmp = Integer.toHexString(0xFF & b);
			if (tmp.length() == 1) {// 每个字节8为，转为16进制标志，2个16进制位
				tmp = "0" + tmp;
			}
			sb.append(tmp);
		}
		return sb.toString();
	}

	/**
	 * 处理中心下发的消息
	 *
	 * @param centerMsg
	 */
	public void dealCenterMsg(String centerMsg) {
		String receiveMsg;
		// the first frame: whole bytes between two 7e flags, none of them 7e (a read may hold more)
		Pattern pat = Pattern.compile("^(?:..)*?7e((?:(?!7e)..)+)7e", Pattern.CASE_INSENSITIVE);
		// The lazy (?:..)*? prefix skips whole bytes only, so a 7e must start at an even offset to
		// count as a flag. In "27e5" the 7e straddles two bytes and is not taken as a flag.
		// Example: "007e0001aa7e7e8002bb7e" first yields "0001aa". The recursive call at the end
		// then parses "7e8002bb7e", and recursion stops when no complete frame remains.
		Matcher mat = pat.matcher(centerMsg);
		if (!mat.find()) {
			return;
		}
		// The message id is the first two bytes of the frame and is cut before unescaping. Every
		// handler gets the unescaped text, so its fixed offsets count real bytes.
		receiveMsg = mat.group(1);
		String receiveMsgId = receiveMsg.substring(0, 4);

		log(mat.group(1));
		log("receiveMsg==" + receiveMsg);
		log("receiveMsgId==" + receiveMsgId);
		//转义还原
		receiveMsg = ReverseConvertUtil.unescape7E7d(receiveMsg);
		log("after convert receiveMsg==" + receiveMsg);
		// For a general acknowledgement, the result byte sits just before the trailing check byte.
		// A 40-character frame gives substring(36, 38).
		if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.COMMONE_MSG_ID)) {
			log("收到通用应答this.curSocketOperate=" + this.curSocketOperate);
			String result = msgSubString(receiveMsg.length() - 4, receiveMsg.length() - 2, receiveMsg);
			log("收到通用应答返回结果result=" + result);
			log("收到通用应答this.curSocketOperate=" + this.curSocketOperate);
			if (this.curSocketOperate == Constants.SocketOperate.GET_ORDER.getValue()) {
				Intent intent = new Intent("socket_broadcast_common_reply");
				intent.setPackage(service.getPackageName());
				Bundle b = new Bundle();
				b.putInt("socketOperate", Constants.SocketOperate.GET_ORDER.getValue());
				b.putString("result", result);
				intent.putExtras(b);
				service.sendBroadcast(intent);
			} else if (this.curSocketOperate == Constants.SocketOperate.FINISH_ORDER.getValue()) {
				Intent intent = new Intent("socket_broadcast_common_reply");
				intent.setPackage(service.getPackageName());
				Bundle b = new Bundle();
				b.putInt("socketOperate", Constants.SocketOperate.FINISH_ORDER.getValue());
				b.putString("result", result);
				intent.putExtras(b);
				service.sendBroadcast(intent);
			} else if (this.curSocketOperate == Constants.SocketOperate.CANCEL_ORDER.getValue()) {
				Intent intent = new Intent("socket_broadcast_common_reply");
				intent.setPackage(service.getPackageName());
				Bundle b = new Bundle();
				b.putInt("socketOperate", Constants.SocketOperate.CANCEL_ORDER.getValue());
				b.putString("result", result);
				intent.putExtras(b);
				service.sendBroadcast(intent);
			} else if (this.curSocketOperate == Constants.SocketOperate.ON_OFF_DUTY.getValue()) {
				Intent intent = new Intent("socket_broadcast_common_reply");
				intent.setPackage(service.getPackageName());
				Bundle b = new Bundle();
				b.putInt("socketOperate", Constants.SocketOperate.ON_OFF_DUTY.getValue());
				b.putString("result", result);
				intent.putExtras(b);
				service.sendBroadcast(intent);
			}
			// Cleared after any general acknowledgement, whether or not it matched one of the four
			// operations, so a later acknowledgement is not reported for the same operation.
			this.curSocketOperate = 0;
		} else if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_NEW_ORDER_MSG_ID)) {
			log("=====================新订单=====================");
			dealReceiveNewOrder(receiveMsg);
		} else if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_GET_ORDER_RESULT_MSG_ID)) {
			driverReceiveConfirmOrder(receiveMsg);
		} else if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_CANCEL_ORDER_MSG_ID)) {
			centerPushCancelOrderMsg(receiveMsg);
		} else if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_ORDER_PRICE_MSG_ID)) {
			centerPushOrderPriceMsg(receiveMsg);
		} else if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_PASSENGER_FINISH_ORDER_MSG_ID)) {
			centerPushPassengerFinishOrderMsg(receiveMsg);
		} else if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_SYSYTEM_PARAMETER_MSG_ID)) {
			centerPushSystemParameterInfoMsg(receiveMsg);
		} else if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_DRIVER_FORCE_DOWN_MSG_ID)) {
			centerPushDriverForceDownInfoMsg(receiveMsg);
		} else if (receiveMsgId.equalsIgnoreCase(Constants.SocketCmd.CENTER_PUSH_PASSENGER_PAY_INFO_MSG_ID)) {
			centerPushPassengerPayInfoMsg(receiveMsg);
		}
		// the frames after it in the same read
		dealCenterMsg(centerMsg.substring(mat.end()));
	}

	/**
	 * Parses the centre's answer to a grab request. Offsets are in hex characters: 0-4 message id,
	 * 4-8 body length, 8-20 terminal, 20-24 sequence and 24-32 order id.
	 */
	public void driverReceiveConfirmOrder(String receiveMsg) {
		log("收到抢单结果信息");
		String receiveMsgId;
		String msgBodyLength;
		String isuSign;
		String msgBodySequence;
		String operateId;
		String operateType;
		String invalidTime;
		String passengerLongitude;
		String passengerlatitude;
		String goalLongitude;
		String goalLatitude;

		double passengerLongitudeDouble;
		double passengerlatitudeDouble;
		double goalLongitudeDouble;
		double goalLatitudeDouble;
		String description;
		String pasengerMobile = "";
		String descriptionCn = "";
		receiveMsgId = receiveMsg.substring(0, 4);
		msgBodyLength = receiveMsg.substring(4, 8);
		isuSign = receiveMsg.substring(8, 20);
		msgBodySequence = receiveMsg.substring(20, 24);
		operateId = receiveMsg.substring(24, 32);
		// A body length of 0004 means the body holds only the four-byte order id. That marks the
		// order as not won: a failed OrderInfo is broadcast and acknowledged, and nothing further
		// is parsed.
		if (msgBodyLength.equals("0004")) {
			OrderInfo order = new OrderInfo();
			order.setOrderId(operateId);
			order.setIsSuccess(false);
			Intent intent = new Intent("socket_broadcast_accpt_order_result");
			intent.setPackage(service.getPackageName());
			Bundle b = new Bundle();
			b.putSerializable("orderDetail", order);
			intent.putExtras(b);
			service.sendBroadcast(intent);
			sendCommonReply(receiveMsgId, msgBodySequence);
			return;
		}
		// The numeric order id is used only for logging; the hex text is what goes into OrderInfo.
		int operateIdInt = Integer.parseInt(operateId, 16);
		operateType = receiveMsg.substring(32, 34);
		invalidTime = receiveMsg.substring(34, 46);
		passengerLongitude = receiveMsg.substring(46, 54);//乘客上车点经度(Longitude)                DWORD     4个字节
		passengerlatitude = receiveMsg.substring(54, 62);//乘客上车点纬度(Latitude)                DWORD     4个字节
		goalLongitude = receiveMsg.substring(62, 70);//目的地地点经度(Longitude)                DWORD     4个字节
		goalLatitude = receiveMsg.substring(70, 78);//目的地地点纬度(Latitude)                DWORD     4个字节

		// Each coordinate is a four-byte hex integer divided by 600000. Example: "04C4B400" is
		// 80000000, which gives 133.3333…, rounded to 133.333333 below.
		passengerLongitudeDouble = Integer.parseInt(passengerLongitude, 16) / 600000.0;
		passengerlatitudeDouble = Integer.parseInt(passengerlatitude, 16) / 600000.0;
		goalLongitudeDouble = Integer.parseInt(goalLongitude, 16) / 600000.0;
		goalLatitudeDouble = Integer.parseInt(goalLatitude, 16) / 600000.0;

		// Rounds half-up to six decimal places, so the broadcast values carry no long binary
		// fractions.
		passengerLongitudeDouble = new BigDecimal(passengerLongitudeDouble).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
		passengerlatitudeDouble = new BigDecimal(passengerlatitudeDouble).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
		goalLongitudeDouble = new BigDecimal(goalLongitudeDouble).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
		goalLatitudeDouble = new BigDecimal(goalLatitudeDouble).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();

		// Everything after the coordinates up to the check byte is split at 00 bytes. The first
		// piece is the passenger's phone and the second is the description, both hex of GBK text;
		// missing pieces leave the empty defaults.
		List<String> strArray = ReverseConvertUtil.end00StringToArray(receiveMsg.substring(78, receiveMsg.length() - 2));
		int arraySize = strArray.size();
		if (arraySize > 0) {
			pasengerMobile = ReverseConvertUtil.hexToStringGBK(strArray.get(0));
		}

		if (arraySize > 1) {
			description = strArray.get(1);
			descriptionCn = ReverseConvertUtil.hexToStringGBK(description);
		}
		//msg_body_length                    WORD         2个字节            消息体长度
		log("msgBodyLength==" + msgBodyLength);
		//isu_sign                                BCD[6]         6个字节            终端手机号
		log("isuSign==" + isuSign);
		//msg_body_sequence            WORD          2个字节            消息体流水号，循环使用
		log("msgBodySequence==" + msgBodySequence);
		//operate_id                            DWORD        4个字节            订单号
		log("operateId==" + operateId);
		log("operateIdInt==" + operateIdInt);
		//type                                    BYTE        1个字节            订单类型
		log("operateType==" + operateType);
		//invalid_time                            BCD[6]        6个字节            抢单失效时间
		log("invalidTime==" + invalidTime);
		//passenger_longitude                DWORD        4个字节            乘客上车点经度(Longitude)
		log("passengerLongitude==" + passengerLongitude);
		//passenger_latitude                    DWORD        4个字节            乘客上车点纬度(Latitude)
		log("passengerlatitude==" + passengerlatitude);
		//goal_longitude                        DWORD        4个字节            目的地地点经度(Longitude)
		log("goalLongitude==" + goalLongitude);
		//goal_latitude                            DWORD        4个字节            目的地地点纬度(Latitude)
		log("goalLatitude==" + goalLatitude);
		//经纬度点转换
		log("convert passengerLongitude ==" + passengerLongitudeDouble);
		log("convert passengerlatitude ==" + passengerlatitudeDouble);
		log("convert passengerLongitude ==" + goalLongitudeDouble);
		log("convert goalLongitude ==" + goalLatitudeDouble);

		log("pasengerMobile==" + pasengerMobile);
		log("description==" + descriptionCn);

		// The success path fills OrderInfo with the parsed fields. It broadcasts under the same
		// action as the failure case and then acknowledges with the centre's id and sequence.
		OrderInfo order = new OrderInfo();
		order.setIsSuccess(true);
		order.setMsgBodySequence(msgBodySequence);
		order.setDescription(descriptionCn);
		order.setOrderId(operateId);
		order.setType(operateType);
		order.setInvalidTime(invalidTime);
		order.setPasengerMobile(pasengerMobile);
		order.setPassengerlatitudeDouble(passengerlatitudeDouble);

		order.setPassengerLongitudeDouble(passengerLongitudeDouble);
		order.setGoalLatitudeDouble(goalLatitudeDouble);
		order.setGoalLongitudeDouble(goalLongitudeDouble);

		Intent intent = new Intent("socket_broadcast_accpt_order_result");
		intent.setPackage(service.getPackageName());
		Bundle b = new Bundle();
		b.putSerializable("orderDetail", order);
		intent.putExtras(b);
		service.sendBroadcast(intent);
		sendCommonReply(receiveMsgId, msgBodySequence);
	}

	/**
	 * 回复中心通用应答
	 *
	 * @param centerMsgId
	 * @param centerMsgBodySequence
	 */
	public void sendCommonReply(String centerMsgId, String centerMsgBodySequence) {
		// Acknowledges a message from the centre by echoing its sequence and message id with
		// result 00.
		log("回复通用应答sendCommonReply");
		//Message_id                              WORD         2个字节            消息ID
		String msgID = Constants.SocketCmd.RECEIVE_CONFIRM_ORDER_REPLY_COMMMON_REPLY_MSG_ID;
		//msg_body_length                    WORD         2个字节            消息体长度
		String msgBodyLength = "0005";
		//isu_sign                                  BCD[6]         6个字节            终端手机号
		String isuSign = "10" + prefs.getString("register_terminal", "");
		//msg_body_sequence                WORD         2个字节            消息体流水号
		int serialInt = getOrderSerial();
		// Increments and stores the shared counter before use, so each outgoing message from any
		// sender here gets a new number.
		serialInt++;
		setOrderSerial(serialInt);
		String msgBodySequence = getSerialNumber(serialInt);
		//msg_body_sequence_reply            WORD          2个字节            服务器下发的消息体流水号
		String msgBodySequenceReply = centerMsgBodySequence;
		//msg_id_reply                         WORD         2个字节            服务器下发的消息ID
		String msgIdReply = centerMsgId;
		//reply_result                                BYTE     1个字节            回复结果：0-成功/确认；1-失败；2-消息有误；3-不支持
		String replyResult = "00";
		// The body is 2 bytes of echoed sequence, 2 of echoed id and 1 of result, which is the
		// 0005 in the header. isuSign is "10" plus the stored terminal value and fills the
		// 12-digit field only when that value has 10 digits.
		String cmd = msgID;
		cmd += msgBodyLength;
		cmd += isuSign;
		cmd += msgBodySequence;
		cmd += msgBodySequenceReply;
		cmd += msgIdReply;
		cmd += replyResult;
		//加校验码
		cmd = ConvertUtil.addCheckCode(cmd);
		//加转义
		cmd = ConvertUtil.replace7E7d(cmd);
		//加标识位
		cmd = ConvertUtil.addFrameFlags(cmd);
		// The check code is added over the plain content first, then the content is escaped, then
		// the flags are wrapped around it. Flags added last are never escaped, and dealCenterMsg
		// undoes the steps in reverse order.
		log("cmd:" + cmd);
		// Prints the frame to standard output in space-separated byte pairs, for debugging only.
		char[] hexChars = cmd.toCharArray();
		int j = 0;
		for (int i = 0, len = hexChars.length; i < len; i++) {
			System.out.print(hexChars[i]);
			j++;
			if (j == 2) {
				j = 0;
				System.out.print(" ");
			}
		}
		// The hex frame is turned back into bytes and written only when a socket exists. A write
		// failure is printed and the acknowledgement is not resent.
		if (this.socket != null) {
			try {
				OutputStream outputStream = socket.getOutputStream();
				log(" ");
				outputStream.write(ConvertUtil.stringToByte(cmd));
				outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every message here is logged at error level under one tag.
	 */
	private static void log(String msg) {
		Log.e("ThreadManager", msg);
	}

	/**
	 * 上传结账信息，结束订单
	 */
	public void finishOrder() {
		// Tells the centre that the current order is finished, using the id saved by the last
		// new-order message.
		log("finishOrder------------");
		mode = 0;
		//Message_id                              WORD         2个字节            消息ID
		String msgID = Constants.SocketCmd.DRIVER_FINISH_ORDER_MSG_ID;
		//msg_body_length                    WORD         2个字节            消息体长度
		String msgBodyLength = "0004";
		//isu_sign                                  BCD[6]         6个字节            ISU身份识别码
		String isuSign = "10" + prefs.getString("register_terminal", "");
		//msg_body_sequence                WORD         2个字节            消息流水号
		int serialInt = getOrderSerial();
		serialInt++;
		setOrderSerial(serialInt);
		String msgBodySequence = getSerialNumber(serialInt);
		//消息体
		//operate_id                            DWORD         4个字节            订单号
		String operateId = currentOrderIdStr;

		// The body is only the four-byte order id, which matches the 0004 length.
		String cmd = msgID;
		cmd += msgBodyLength;
		cmd += isuSign;
		cmd += msgBodySequence;

		cmd += operateId;
		//加校验码
		cmd = ConvertUtil.addCheckCode(cmd);
		//加转义
		cmd = ConvertUtil.replace7E7d(cmd);
		//加标识位
		cmd = ConvertUtil.addFrameFlags(cmd);
		log("cmd:" + cmd);
		char[] hexChars = cmd.toCharArray();
		int j = 0;
		for (int i = 0, len = hexChars.length; i < len; i++) {
			System.out.print(hexChars[i]);
			j++;
			if (j == 2) {
				j = 0;
				System.out.print(" ");
			}
		}
		// Framing and sending follow the same steps as sendCommonReply; with no socket the message
		// is dropped.
		if (this.socket != null) {
			try {
				OutputStream outputStream = socket.getOutputStream();
				log("提交订单完成：" + cmd);
				outputStream.write(ConvertUtil.stringToByte(cmd));
				outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * 取消订单
	 */
	public void cancelOrder() {
		// Cancels the current order on the driver's side, using the id saved by the last new-order
		// message.
		log("cancelOrder------------");
		mode = 0;
		//Message_id                              WORD         2个字节            消息ID
		String msgID = Constants.SocketCmd.DRIVER_CANCEL_ORDER_MSG_ID;
		//msg_body_length                    WORD         2个字节            消息体长度
		String msgBodyLength = "0005";
		//isu_sign                                  BCD[6]         6个字节            ISU身份识别码
		String isuSign = "10" + prefs.getString("register_terminal", "");
		//msg_body_sequence                WORD         2个字节            消息流水号
		int serialInt = getOrderSerial();
		serialInt++;
		setOrderSerial(serialInt);
		String msgBodySequence = getSerialNumber(serialInt);
		//消息体
		//operate_id                            DWORD         4个字节            订单号
		String operateId = currentOrderIdStr;
		// One extra byte after the order id makes the body 4 + 1 = 5 bytes, which matches the 0005
		// length.
		String driverPositionCode = "01";

		String cmd = msgID;
		cmd += msgBodyLength;
		cmd += isuSign;
		cmd += msgBodySequence;

		cmd += operateId;
		cmd += driverPositionCode;
		//加校验码
		cmd = ConvertUtil.addCheckCode(cmd);
		//加转义
		cmd = ConvertUtil.replace7E7d(cmd);
		//加标识位
		cmd = ConvertUtil.addFrameFlags(cmd);
		log("cmd:" + cmd);
		char[] hexChars = cmd.toCharArray();
		int j = 0;
		for (int i = 0, len = hexChars.length; i < len; i++) {
			System.out.print(hexChars[i]);
			j++;
			if (j == 2) {
				j = 0;
				System.out.print(" ");
			}
		}
		log(" ");
		// A null socket or a write failure drops the cancel message without retrying it.
		if (this.socket != null) {
			try {
				OutputStream outputStream = socket.getOutputStream();
				log("提交取消订单：" + cmd);
				outputStream.write(ConvertUtil.stringToByte(cmd));
				outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 收到乘客取消订单的通知
	 */
	public void centerPushCancelOrderMsg(String receiveMsg) {
		log("centerPushCancelOrderMsg------------");
		// msgSubString returns null instead of throwing when the text is shorter than the end
		// index, but the plain substring for the order id below throws.
		String receiveMsgId = msgSubString(0, 4, receiveMsg);
		String msgBodyLength = msgSubString(4, 8, receiveMsg);
		String isuSign = msgSubString(8, 20, receiveMsg);
		String msgBodySequence = msgSubString(20, 24, receiveMsg);
		String operateId = receiveMsg.substring(24, 32);

		//回复通用应答
		sendCommonReply(receiveMsgId, msgBodySequence);
		log("cancel Order -->operateId:" + operateId);

		// Tells in-app receivers that the passenger cancelled the order, carrying its id and
		// sequence.
		Intent intent = new Intent("socket_broadcast_passenger_cancel_order_notice");
		intent.setPackage(service.getPackageName());
		OrderInfo order = new OrderInfo();
		order.setOrderId(operateId);
		order.setMsgBodySequence(msgBodySequence);
		intent.putExtra("newOrder", order);
		service.sendBroadcast(intent);

		// Database access runs on its own thread so the socket loop is not held up. The stored
		// order is marked cancelled and its alarm is cancelled with an intent built from the
		// receiver's class name and the order id.
		new Thread() {
			@Override
			public void run() {
				DatabaseHelper dbHelper = new DatabaseHelper(service);
				Order order = dbHelper.query(operateId);
				if (order != null) {
					order.status = Constants.OrderStatus.CANCEL.getVauleInt();
					dbHelper.update(order, order.id);

					Intent intent = new Intent(AlarmReceiver.class.getName());
					intent.putExtra("alarm", true);
					intent.putExtra("appointment_order_id", order.id);
					Utils.cancelAlarm(service, intent, order.id);
				}
			}
		}.start();
	}

	/**
	 * 收到订单费用信息
	 *
	 * @param receiveMsg
	 */
	public void centerPushOrderPriceMsg(String receiveMsg) {
		// Parses the fee push: order id at 24-32, fee type at 32-36, distance at 36-42, then
		// encrypted fee text up to the check byte.
		log("centerPushOrderPriceMsg------------");
		String receiveMsgId = msgSubString(0, 4, receiveMsg);
		String msgBodyLength = msgSubString(4, 8, receiveMsg);
		String isuSign = msgSubString(8, 20, receiveMsg);
		String msgBodySequence = msgSubString(20, 24, receiveMsg);//消息体流水号
		String operateId = receiveMsg.substring(24, 32);//订单号
		String feeType = receiveMsg.substring(32, 36);//金额类型
		String km = receiveMsg.substring(36, 42);//实际里程
		// Inserts a decimal point before the last digit of the six-digit distance; "000123"
		// becomes "00012.3".
		km = km.substring(0, km.length() - 1) + "." + km.substring(km.length() - 1, km.length());
		log("km:" + km);

		String receiveMsgTemp = msgSubString(42, receiveMsg.length() - 2, receiveMsg);//费用情况
		log("receiveMsgTemp:" + receiveMsgTemp);
		String price = null;
		if (receiveMsgTemp != null) {
			// Only the first 00-separated piece is used, as the encrypted price.
			List<String> array = ReverseConvertUtil.end00StringToArray(receiveMsgTemp);//用00字节分隔
			if (array.size() > 0) {
				price = array.get(0);
				log("price:" + price);
			}
		}

		//回复通用应答
		sendCommonReply(receiveMsgId, msgBodySequence);

		//更新订单价格
		if (!TextUtils.isEmpty(price)) {
			final String finalPrice = price;

			// Decryption and the database write run off the socket thread. fee stays -1 when the
			// text does not parse, and in that case the stored order keeps its old fee.
			new Thread() {
				@Override
				public void run() {
					String feeStr = Utils.desDecrypt(service, finalPrice);
					if (!TextUtils.isEmpty(feeStr)) {
						double fee = -1;
						try {
							fee = Double.parseDouble(feeStr);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (fee != -1) {
							DatabaseHelper dbHelper = new DatabaseHelper(service);
							Order order = dbHelper.query(operateId);
							if (order != null) {
								order.fee = fee;
								dbHelper.update(order, order.id);
							}
						}
					}
				}
			}.start();
		}
	}

	/**
	 * 获取存储在本地的订单流水号
	 *
	 * @return
	 */
	public int getOrderSerial() {
		// Wraps the stored counter to 0 once it passes 9998, so after 9999 the next increment
		// yields 1.
		int serial = prefs.getInt("orderSerial", 0);
		if (serial > 9998) {
			serial = 0;
		}
		return serial;
	}

	/**
	 * 本地存储订单流水号
	 *
	 * @param serial
	 */
	public void setOrderSerial(int serial) {
		// commit() writes synchronously, so the new serial is stored before the message that uses
		// it is built.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("orderSerial", serial);
		editor.commit();
	}


	/**
	 * Left-pads the decimal number with zeros to four characters: 5 becomes "0005" and 123 becomes
	 * "0123". Numbers of four or more digits are returned unchanged.
	 */
	public static String getSerialNumber(int serialInt) {
		String numStr = "" + serialInt;
		log("serialInt:" + serialInt);
		char[] numCharArray = numStr.toCharArray();
		String zeroTemp = "";
		for (int i = 0; i < (4 - numCharArray.length); i++) {
			zeroTemp += "0";
		}
		log("serialInt 补0:" + serialInt);
		return zeroTemp + numStr;
	}

	/**
	 * Returns null when msg is shorter than end, instead of throwing.
	 */
	public String msgSubString(int start, int end, String msg) {
		int msgLen = msg.length();
		if (msgLen < end) {
			return null;
		}
		return msg.substring(start, end);
	}

	/**
	 * 收到乘客结束订单的通知
	 */
	public void centerPushPassengerFinishOrderMsg(String receiveMsg) {
		// Handles the centre's notice that the passenger finished the order.
		log("centerPushPassengerFinishOrderMsg------------");
		String receiveMsgId = msgSubString(0, 4, receiveMsg);
		String msgBodyLength = msgSubString(4, 8, receiveMsg);
		String isuSign = msgSubString(8, 20, receiveMsg);
		String msgBodySequence = msgSubString(20, 24, receiveMsg);
		// Unlike the other handlers, this takes everything from offset 24 up to the check byte as
		// the order id.
		String operateId = receiveMsg.substring(24, receiveMsg.length() - 2);

		//回复通用应答
		sendCommonReply(receiveMsgId, msgBodySequence);

		Intent i = new Intent("socket_broadcast_passenger_send_finish_order");
		i.setPackage(service.getPackageName());
		Bundle b = new Bundle();
		b.putString("operateId", operateId);
		i.putExtras(b);
		service.sendBroadcast(i);

		// The stored order is marked finished on a separate thread, after the broadcast has gone
		// out.
		new Thread() {
			@Override
			public void run() {
				DatabaseHelper dbHelper = new DatabaseHelper(service);
				Order order = dbHelper.query(operateId);
				if (order != null) {
					order.status = Constants.OrderStatus.FINISHED.getVauleInt();
					dbHelper.update(order, order.id);
				}
			}
		}.start();
	}

	public void centerPushPassengerPayInfoMsg(String receiveMsg) {
		// Handles payment information. The result byte is at 32-34 and the encrypted amount runs
		// from 34 up to the last two bytes.
		log("centerPushPassengerPayInfoMsg------------");
		String receiveMsgId = msgSubString(0, 4, receiveMsg);
		String msgBodyLength = msgSubString(4, 8, receiveMsg);
		String isuSign = msgSubString(8, 20, receiveMsg);
		String msgBodySequence = msgSubString(20, 24, receiveMsg);
		final String operateId = receiveMsg.substring(24, 32);
		String result = receiveMsg.substring(32, 34);
		final String moneyStr = receiveMsg.substring(34, receiveMsg.length() - 4);

		//回复通用应答
		sendCommonReply(receiveMsgId, msgBodySequence);

		// Only result 01 triggers any further work; other results are acknowledged and nothing
		// else happens.
		if (result.equals("01"))  {
			new Thread() {
				@Override
				public void run() {
					// The amount is decrypted off the socket thread and broadcast before the
					// database update. An amount that does not parse still reaches receivers but
					// leaves the stored fee unchanged.
					final String money = Utils.desDecrypt(service, moneyStr);
					Intent i = new Intent("socket_broadcast_passenger_pay_order");
					i.setPackage(service.getPackageName());
					Bundle b = new Bundle();
					b.putString("operateId", operateId);
					b.putString("money", money);
					i.putExtras(b);
					service.sendBroadcast(i);

					DatabaseHelper dbHelper = new DatabaseHelper(service);
					Order order = dbHelper.query(operateId);
					if (order != null) {
						try {
							order.fee = Double.parseDouble(money);
							dbHelper.update(order, order.id);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * 收到系统参数信息
	 */
	public void centerPushSystemParameterInfoMsg(String receiveMsg) {
		// Reads the parameter count at 24-28 and only the first four-byte value at 28-36, which it
		// stores as the heartbeat interval.
		log("centerPushSystemParameterInfoMsg------------");
		String receiveMsgId = msgSubString(0, 4, receiveMsg);
		String msgBodyLength = msgSubString(4, 8, receiveMsg);
		String isuSign = msgSubString(8, 20, receiveMsg);
		String msgBodySequence = msgSubString(20, 24, receiveMsg);
		String paramCount = msgSubString(24, 28, receiveMsg);
		String paramValue = msgSubString(28, 36, receiveMsg);
		//心跳间隔写入本地
		if (paramValue != null && paramValue.length() > 0) {
			// Parsed as hex seconds: "0000001e" stores 30, and run() then asks for a heartbeat
			// every 30000 ms.
			int heartTime = Integer.parseInt(paramValue, 16);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("heart_time", heartTime);
			editor.commit();
		}

		//回复通用应答
		sendCommonReply(receiveMsgId, msgBodySequence);
	}

	/**
	 * 收到司机强制下班通知
	 */
	public void centerPushDriverForceDownInfoMsg(String receiveMsg) {
		// Handles the forced sign-off notice by decoding its reason from GBK hex and broadcasting
		// it after the acknowledgement.
		log("centerPushDriverForceDownInfoMsg------------");
		String receiveMsgId = msgSubString(0, 4, receiveMsg);
		String msgBodyLength = msgSubString(4, 8, receiveMsg);
		String isuSign = msgSubString(8, 20, receiveMsg);
		String msgBodySequence = msgSubString(20, 24, receiveMsg);
		// The reason runs from 24 up to the last two bytes of the frame.
		String msgBody = msgSubString(24, receiveMsg.length() - 4, receiveMsg);
		String reason = ReverseConvertUtil.hexToStringGBK(msgBody);

		//回复通用应答
		sendCommonReply(receiveMsgId, msgBodySequence);

		Intent intent = new Intent("socket_broadcast_driver_force_down");
		intent.setPackage(service.getPackageName());
		Bundle b = new Bundle();
		b.putString("forceDownReason", reason);
		intent.putExtras(b);
		service.sendBroadcast(intent);
	}


	/**
	 * 收到新订单通知
	 */
	public void dealReceiveNewOrder(String receiveMsg) {
		String receiveMsgId;//服务器下发的消息ID
		String msgBodyLength;//消息体长度
		String isuSign;//终端手机号 4+ 6+2 = 12;
		String msgBodySequence;//消息体流水号 20+4 = 24;
		String operateId;
		String operateType;
		String useCarTime;
		String description = "";//订单附加信息
		String checkCode;//校验码
		String descriptionCn = "";
		String distanceStr = "";
		String fromStr = "";
		String toStr = "";
		String voiceUrl = "";

		receiveMsgId = receiveMsg.substring(0, 4);
		msgBodyLength = receiveMsg.substring(4, 8);
		isuSign = receiveMsg.substring(8, 20);
		msgBodySequence = receiveMsg.substring(20, 24);
		operateId = receiveMsg.substring(24, 32);
		// Saving the id here makes later finishOrder and cancelOrder calls refer to this order.
		currentOrderIdStr = operateId;
		int operateIdInt = Integer.parseInt(currentOrderIdStr, 16);
		operateType = receiveMsg.substring(32, 34);//订单类型
		useCarTime = receiveMsg.substring(34, 46);//用车时间
		// The six-byte time is read with the pattern yyMMddHHmmss before Utils.reformatTime
		// rewrites it.
		useCarTime = Utils.reformatTime(useCarTime, "yyMMddHHmmss");
		description = receiveMsg.substring(46, receiveMsg.length() - 2);

		// The body after the time is split at 00 bytes. The first piece is GBK text giving
		// distance, pickup and drop-off separated by full-width commas, and the second is a voice
		// URL.
		List<String> strArray = ReverseConvertUtil.end00StringToArray(description);
		int arraySize = strArray.size();
		log("description1==" + description);
		if (arraySize > 0) {
			description = strArray.get(0);
			log("description1==" + description);
			descriptionCn = ReverseConvertUtil.hexToStringGBK(description);
			// 以全角逗号分隔：距离，上车点，下车点
			String []item = descriptionCn.split("，");
			distanceStr = item[0];
			// indexOf returns -1 when an item has no full-width colon, so the +1 makes it 0 and
			// the whole item is kept.
			fromStr = item.length > 1 ? item[1].substring(item[1].indexOf("：") + 1) : "";
			log("fromStr==" + fromStr);
			toStr = item.length > 2 ? item[2].substring(item[2].indexOf("：") + 1) : "";
			log("toStr==" + toStr);
		}

		if (arraySize > 1) {
			voiceUrl = strArray.get(1);
			log("voiceUrl==" + voiceUrl);
			// The URL is decoded from hex only when the piece is not blank.
			if (voiceUrl != null && voiceUrl.trim().length() > 0) {
				voiceUrl = ReverseConvertUtil.hexToStringGBK(voiceUrl);
			}
		}

		// The last two hex characters are the check byte, which is logged but not compared with
		// anything.
		checkCode = receiveMsg.substring(receiveMsg.length() - 2);//校验码
		//消息体长度
		log("msgBodyLength==" + msgBodyLength);
		//终端手机号
		log("isuSign==" + isuSign);
		//消息体流水号
		log("msgBodySequence==" + msgBodySequence);
		//订单号
		log("operateId==" + operateId);
		log("operateIdInt==" + operateIdInt);
		//订单类型
		log("operateType==" + operateType);
		//用车时间
		log("useCarTime==" + useCarTime);
		//订单附加信息
		log("description==" + description);
		//校验码
		log("checkCode==" + checkCode);


		//订单附加信息
		log("after convert descriptionCn ==" + descriptionCn);

		log("voiceUrl==" + voiceUrl);

		OrderInfo order = new OrderInfo();
		order.setDistanceStr(distanceStr);
		order.setFromStr(fromStr);
		order.setToStr(toStr);
		order.setDescription(descriptionCn);
		order.setOrderId(currentOrderIdStr);
		order.setType(operateType);
		order.setUseCarTime(useCarTime);
		order.setMsgBodySequence(msgBodySequence);
		order.setVoiceUrl(voiceUrl);

		//回复通用应答
		sendCommonReply(receiveMsgId, msgBodySequence);

		//先启动ActivityMain
		log("首先启动ActivityMain");
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
		// rather than an activity.
		Intent intentActivity = new Intent(service, ActivityMain.class);
		intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(intentActivity);

		// The broadcast goes out a second after the launch. The sleep runs on the reading thread,
		// so reads and heartbeats wait for it as well.
		SystemClock.sleep(1000);
		log("再发送新订单广播");
		Intent intent = new Intent("socket_broadcast_new_order");
		intent.setPackage(service.getPackageName());
		Bundle b = new Bundle();
		b.putSerializable("newOrder", order);
		intent.putExtras(b);
		service.sendBroadcast(intent);
	}
}
