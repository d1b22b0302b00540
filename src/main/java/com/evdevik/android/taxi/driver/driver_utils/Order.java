package com.evdevik.android.taxi.driver.driver_utils;

/**
 * A row of the local history_order table (DatabaseHelper).
 */
public class Order {
	public int id;
	public String driverPhoneNum;
	public int type;
	public long time;
	public String addrStart;
	public String addrEnd;
	public double addrStartLatitude;
	public double addrStartLongitude;
	public double addrEndLatitude;
	public double addrEndLongitude;
	public double fee;
	public int status;
	public String phoneNum;
	public String operateId;
	public String voiceUrl;

	public Order(int id, String driverPhoneNum, int type, long time, String addrStart,
			String addrEnd, double addrStartLatitude, double addrStartLongitude,
			double addrEndLatitude, double addrEndLongitude, double fee, int status,
			String phoneNum, String operateId, String voiceUrl) {
		this.id = id;
		this.driverPhoneNum = driverPhoneNum;
		this.type = type;
		this.time = time;
		this.addrStart = addrStart;
		this.addrEnd = addrEnd;
		this.addrStartLatitude = addrStartLatitude;
		this.addrStartLongitude = addrStartLongitude;
		this.addrEndLatitude = addrEndLatitude;
		this.addrEndLongitude = addrEndLongitude;
		this.fee = fee;
		this.status = status;
		this.phoneNum = phoneNum;
		this.operateId = operateId;
		this.voiceUrl = voiceUrl;
	}
}
