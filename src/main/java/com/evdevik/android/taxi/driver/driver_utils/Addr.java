/*
 * Holds a city, district and key as public strings, all three set by the constructor.
 */
package com.evdevik.android.taxi.driver.driver_utils;

public class Addr {
	public Addr(String city, String district, String key) {
		super();
		this.city = city;
		this.district = district;
		this.key = key;
	}
	public String city;
	public String district;
	public String key;
	
	

}
