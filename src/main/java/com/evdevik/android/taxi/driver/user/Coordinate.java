package com.evdevik.android.taxi.driver.user;

import java.io.Serializable;

/**
 * 地图坐标类
 *
 */
public class Coordinate implements Serializable {
	/**
	 * Fixed so that serialized instances of this class keep the same version id.
	 */
	private static final long serialVersionUID = 1L;
	private String mLongi;
	private String mLati;

	/**
	 * 构造方法
	 * @param longi 经度
	 * @param lati 纬度
	 */
	public Coordinate(String longi , String lati) {
        // Both values are stored as given, with no parsing or range check.
        mLongi = longi;
        mLati = lati;
	}
	
	/**
	 * 获取经度
	 * @return
	 */
	public String getLongi(){
		return mLongi;
	}
	
	/**
	 * 获取纬度
	 * @return
	 */
	public String getLati(){
		return mLati;
	}
}
