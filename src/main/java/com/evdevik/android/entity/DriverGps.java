package com.evdevik.android.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个GPS点（如代驾订单的途经点），坐标可为数字或数字字符串
 */
public class DriverGps implements Serializable {

	private double lati;
	private double longi;

	public DriverGps(JSONObject json) {
		try {
			if (json.has("lati")) {
				this.lati = json.getDouble("lati");
			}
			if (json.has("longti")) {
				this.longi = json.getDouble("longti");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public double getLati() {
		return lati;
	}

	public double getLongi() {
		return longi;
	}
}
