/*
 * Holds one chat message as AdapterMsg reads it: content, direction, display date, timestamp,
 * voice and unread flags, and send status. For a voice message the content is handed to
 * MediaPlayer.setDataSource. Flags are boxed Booleans and may be null.
 */
package com.evdevik.android.taxi.driver.im;

public class Msg {

	private Integer id;// 消息的主键ID,也可看成是消息的序号
	private String userid;// 联系人的id
	private String msg;// 消息的内容
	private String date;// 显示用的日期
	private String from;// 消息方向, IN或OUT
	private Boolean isVoice;// 消息是语音否
	private Boolean isUnRead;// 消息是未读否
	/**
	 * Milliseconds as a decimal string, which the adapter parses with Long.parseLong to compare
	 * neighbouring messages.
	 */
	private String strTimeLong;// 消息发送的时间戳
	/**
	 * One of the AdapterMsg.MSG_STATUS codes; null is shown as sent.
	 */
	private String status;// 消息的发送状态

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * getIsVoice/isVoice and getIsUnRead/isUnRead read and write the same fields.
	 */
	public Boolean getIsVoice() {
		return this.isVoice;
	}

	public void setIsVoice(Boolean isVoice) {
		this.isVoice = isVoice;
	}

	public Boolean getIsUnRead() {
		return this.isUnRead;
	}

	public void setIsUnRead(Boolean isUnRead) {
		this.isUnRead = isUnRead;
	}

	public String getStrTimeLong() {
		return this.strTimeLong;
	}

	public void setStrTimeLong(String strTimeLong) {
		this.strTimeLong = strTimeLong;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public Boolean isVoice() {
		return isVoice;
	}

	public void setVoice(Boolean isVoice) {
		this.isVoice = isVoice;
	}

	public Boolean isUnRead() {
		return isUnRead;
	}

	public void setUnRead(Boolean isUnRead) {
		this.isUnRead = isUnRead;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Leaves status null, so the adapter shows the message as sent with no marker.
	 */
	public Msg(Integer id, String userid, String msg, String date,
			String from, Boolean isVoice, Boolean isUnRead, String strTimeLong) {
		super();
		this.id = id;
		this.userid =userid;
		this.msg = msg;
		this.date = date;
		this.from = from;
		this.isVoice = isVoice;
		this.isUnRead = isUnRead;
		this.strTimeLong = strTimeLong;
	}
	public Msg(Integer id, String userid, String msg, String date,
			String from, Boolean isVoice, Boolean isUnRead, String strTimeLong,String status) {
		super();
		this.id = id;
		this.userid =userid;
		this.msg = msg;
		this.date = date;
		this.from = from;
		this.isVoice = isVoice;
		this.isUnRead = isUnRead;
		this.strTimeLong = strTimeLong;
		this.status =status;
	}
}
