package com.evdevik.android.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车型：id 1 舒适型、2 商务型、3 豪华型（见 CommEnum.CarType）
 */
public class CarType {

	private int id;
	private String name;

	public CarType(JSONObject json) {
		try {
			if (json.has("id")) {
				this.id = json.getInt("id");
			}
			if (json.has("name")) {
				this.name = json.getString("name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
