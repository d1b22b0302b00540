package com.evdevik.android.entity;

/**
 * 乘客支付通知，保存在本地数据库中
 */
public class Msg {

	// 数据库中的id，新建未入库时为0
	private long id;
	private String orderId;
	private String content;

	public Msg(long id, String orderId, String content) {
		this.id = id;
		this.orderId = orderId;
		this.content = content;
	}

	public Msg(String orderId, String content) {
		this.orderId = orderId;
		this.content = content;
	}

	public long getId() {
		return id;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getContent() {
		return content;
	}
}
