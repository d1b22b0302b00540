package com.evdevik.android.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 城市参数，来自城市参数列表的dataList
 */
public class CityParameter {

	private String id;
	private String city;

	public CityParameter(JSONObject json) {
		try {
			if (json.has("id")) {
				this.id = json.getString("id");
			}
			if (json.has("city")) {
				this.city = json.getString("city");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getCity() {
		return city;
	}

	public String getId() {
		return id;
	}
}
