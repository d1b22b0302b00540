package com.evdevik.android.entity;

import java.io.Serializable;

/**
 * 地址：名称和坐标（字符串），在选择地址的界面之间传递
 */
public class AddressInfo implements Serializable {

	private String name;
	private String lati;
	private String longi;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLati() {
		return lati;
	}

	public void setLati(String lati) {
		this.lati = lati;
	}

	public String getLongi() {
		return longi;
	}

	public void setLongi(String longi) {
		this.longi = longi;
	}
}
