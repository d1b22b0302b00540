/*
 * Lists four order events, each with a Chinese label and a code string from "0" to "3";
 * convertEnum maps a code back to its constant.
 */
package com.evdevik.android.taxi.driver.driver_utils;

public enum OperateType {

	new_order("收到新订单", "0"), cancel_order("取消订单", "1"), passegner_get_on(
			"乘客上车", "2"), passegner_pay_price("乘客付款", "3");
	private String cnName;
	private String  eName;
	
	public String getEName() {
		return eName;
	}

	/**
	 * Enum constants are shared process-wide, so these setters change every use, and setEName also
	 * changes what convertEnum matches.
	 */
	public void setEName(String eName) {
		this.eName = eName;
	}

	private OperateType(String cnName, String eName) {
		this.cnName = cnName;
		this.eName = eName;
	}
	public String getCnName() {
		return cnName;
	}

	public void setCnName(String name) {
		this.cnName = name;
	}
	/**
	 * Linear scan that returns null for an unknown or null code, e.g. "2" gives passegner_get_on.
	 */
	public static OperateType convertEnum(String eName) {
		for (OperateType item : OperateType.values()) {
			if (item.getEName().equals(eName)) {
				return item;
			}
		}
		return null;
	}
}
