package com.evdevik.android.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 乘客，如客服账号（聊天对象）。聊天账号为 phoneNum+"p"
 */
public class Passenger {

	private String id;
	private String phoneNum;

	public Passenger(JSONObject json) {
		try {
			if (json.has("id")) {
				this.id = json.getString("id");
			}
			if (json.has("phoneNum")) {
				this.phoneNum = json.getString("phoneNum");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public String getPhoneNum() {
		return phoneNum;
	}
}
