package com.evdevik.android.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拼车订单：司机发布的拼车行程。服务器返回的JSON与发布时提交的参数同名，另有id和joinCount。
 * 缺少的字段保持默认值。
 */
public class OrderPinche implements Serializable {

	private Integer id;
	private String startTime;// 出发时间 yyyy-MM-dd HH:mm
	private String startAddr;
	private String startLati;
	private String startLongti;
	private String endAddr;
	private String endLati;
	private String endLongti;
	private int peopleCount;// 座位数
	private int joinCount;// 已加入人数
	private double price;// 每座价格
	private double charteredPrice;// 包车价格

	public OrderPinche() {

	}

	/**
	 * A null object (the caller's optJSONObject on a non-object value) leaves every field at its
	 * default. A value of the wrong type stops parsing at that key.
	 */
	public OrderPinche(JSONObject json) {
		if (json == null) {
			return;
		}
		try {
			if (json.has("id")) {
				this.id = json.getInt("id");
			}
			if (json.has("startTime")) {
				this.startTime = json.getString("startTime");
			}
			if (json.has("startAddr")) {
				this.startAddr = json.getString("startAddr");
			}
			if (json.has("startLati")) {
				this.startLati = json.getString("startLati");
			}
			if (json.has("startLongti")) {
				this.startLongti = json.getString("startLongti");
			}
			if (json.has("endAddr")) {
				this.endAddr = json.getString("endAddr");
			}
			if (json.has("endLati")) {
				this.endLati = json.getString("endLati");
			}
			if (json.has("endLongti")) {
				this.endLongti = json.getString("endLongti");
			}
			if (json.has("peopleCount")) {
				this.peopleCount = json.getInt("peopleCount");
			}
			if (json.has("joinCount")) {
				this.joinCount = json.getInt("joinCount");
			}
			if (json.has("price")) {
				this.price = json.getDouble("price");
			}
			if (json.has("charteredPrice")) {
				this.charteredPrice = json.getDouble("charteredPrice");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Integer getId() {
		return id;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getStartAddr() {
		return startAddr;
	}

	public void setStartAddr(String startAddr) {
		this.startAddr = startAddr;
	}

	public String getStartLati() {
		return startLati;
	}

	public void setStartLati(String startLati) {
		this.startLati = startLati;
	}

	public String getStartLongti() {
		return startLongti;
	}

	public void setStartLongti(String startLongti) {
		this.startLongti = startLongti;
	}

	public String getEndAddr() {
		return endAddr;
	}

	public void setEndAddr(String endAddr) {
		this.endAddr = endAddr;
	}

	public String getEndLati() {
		return endLati;
	}

	public void setEndLati(String endLati) {
		this.endLati = endLati;
	}

	public String getEndLongti() {
		return endLongti;
	}

	public void setEndLongti(String endLongti) {
		this.endLongti = endLongti;
	}

	public int getPeopleCount() {
		return peopleCount;
	}

	public void setPeopleCount(int peopleCount) {
		this.peopleCount = peopleCount;
	}

	public int getJoinCount() {
		return joinCount;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getCharteredPrice() {
		return charteredPrice;
	}

	public void setCharteredPrice(double charteredPrice) {
		this.charteredPrice = charteredPrice;
	}
}
