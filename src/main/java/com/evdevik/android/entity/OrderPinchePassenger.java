package com.evdevik.android.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加入拼车订单的乘客，来自拼车订单详情的orderPassengerList
 */
public class OrderPinchePassenger {

	private String passengerName;
	private String tel;
	private String joinTime;
	// A：正常下单，其他：已取消
	private String status;
	// hadPay：已支付
	private String payStatus;
	private Integer peopleCount;

	public OrderPinchePassenger(JSONObject json) {
		try {
			if (json.has("passengerName")) {
				this.passengerName = json.getString("passengerName");
			}
			if (json.has("tel")) {
				this.tel = json.getString("tel");
			}
			if (json.has("joinTime")) {
				this.joinTime = json.getString("joinTime");
			}
			if (json.has("status")) {
				this.status = json.getString("status");
			}
			if (json.has("payStatus")) {
				this.payStatus = json.getString("payStatus");
			}
			if (json.has("peopleCount")) {
				this.peopleCount = json.getInt("peopleCount");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getPassengerName() {
		return passengerName;
	}

	public String getTel() {
		return tel;
	}

	public String getJoinTime() {
		return joinTime;
	}

	public String getStatus() {
		return status;
	}

	public String getPayStatus() {
		return payStatus;
	}

	public Integer getPeopleCount() {
		return peopleCount;
	}
}
