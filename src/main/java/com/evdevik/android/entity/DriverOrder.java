/*
 * Holds one ride order as seen by a driver: addresses and coordinates, the people involved,
 * prices, status, comments and an optional GPS trace. An instance is filled in one of two ways:
 * the empty constructor followed by setters, or the JSONObject constructor, which copies each key
 * it finds into one field and leaves the rest at their defaults. The accessors are plain reads and
 * writes with no checks or derived values. The JSON constructor also turns each element of a JSON
 * array into a DriverGps and keeps them in a list in array order.
 */
package com.evdevik.android.entity;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverOrder implements Serializable{
	
	/**
	 * Wrapper and String fields stay null when their key is missing from the JSON, while the
	 * primitive double fields stay 0.0 and waitSecond stays 0. Only for the wrapper fields can a
	 * caller tell an absent value from zero.
	 */
	private Integer id;
	private String startAddr;
	private String endAddr;
	/**
	 * The order's start and end coordinates are kept as the strings read from the JSON, unlike the
	 * driving* coordinates below, which are parsed to double.
	 */
	private String startLongi;
	private String startlati;
	private String endLongi;
	private String endLati;
	private Integer carId;
	private String driverName;
	private String driverTel;
	private String startTime;
	private String createTimeStr;
	private String passengerName;
	private String passengerTel;
	private String orderType;
	private Integer orderStatus;
	private Integer peopleCount;
	/**
	 * price is a primitive and reads 0.0 when the JSON lacks it, whereas payPrice below stays
	 * null; for JSON {"price":12.5} price is 12.5 and payPrice is null.
	 */
	private double price;
	private Integer bondId;
	private String useTimeStr;
	private Double payPrice;
	private Integer tips;
	/**
	 * passengerId, driverId, driverResponse, the four comment fields and message are not set by
	 * the JSON constructor; only their setters change them.
	 */
	private Integer passengerId;
	private Integer driverId;
	private String driverResponse;
	private String reasion;
	private Integer passengerSex;
	private String fromPassengerCommentText;
	private String fromDriverCommentText;
	private Double fromPassengerCommentRank;
	private Double fromDriverCommentRank;
	/**
	 * The driving* coordinates arrive as JSON strings and are parsed with Double.parseDouble; for
	 * {"drivingStartLatitude":"30.5"} this field becomes 30.5.
	 */
	private double drivingStartLatitude;
	private double drivingStartLongitude;
	private double drivingEndLatitude;
	private double drivingEndLongitude;
	private String message;
	
	public String getSpecialCarCn() {
		return specialCarCn;
	}
	public void setSpecialCarCn(String specialCarCn) {
		this.specialCarCn = specialCarCn;
	}
	public Double getDriverGetPrice() {
		return driverGetPrice;
	}
	public void setDriverGetPrice(Double driverGetPrice) {
		this.driverGetPrice = driverGetPrice;
	}
	public Double getSysPrice() {
		return sysPrice;
	}
	public void setSysPrice(Double sysPrice) {
		this.sysPrice = sysPrice;
	}
	public Double getInsurancePrice() {
		return insurancePrice;
	}
	public void setInsurancePrice(Double insurancePrice) {
		this.insurancePrice = insurancePrice;
	}
	/**
	 * waitSecond is not read from JSON, so an order built by the JSON constructor reports 0 until
	 * setWaitSecond is called.
	 */
	public int getWaitSecond() {
		return waitSecond;
	}
	public void setWaitSecond(int waitSecond) {
		this.waitSecond = waitSecond;
	}
	public String getVoicePath() {
		return voicePath;
	}
	public void setVoicePath(String voicePath) {
		this.voicePath = voicePath;
	}
	public String getPayType() {
		return payType;
	}
	public void setPayType(String payType) {
		this.payType = payType;
	}
	public String getPayTimeStr() {
		return payTimeStr;
	}
	public void setPayTimeStr(String payTimeStr) {
		this.payTimeStr = payTimeStr;
	}
	/**
	 * Returns the stored list itself, not a copy, so changes made by the caller show up in this
	 * order; it is null when the JSON had no drivingServicePassByGps key.
	 */
	public List<DriverGps> getDrivingServicePassByGps() {
		return drivingServicePassByGps;
	}
	public void setDrivingServicePassByGps(List<DriverGps> drivingServicePassByGps) {
		this.drivingServicePassByGps = drivingServicePassByGps;
	}
	public double getDrivingStartLatitude() {
		return drivingStartLatitude;
	}
	public void setDrivingStartLatitude(double drivingStartLatitude) {
		this.drivingStartLatitude = drivingStartLatitude;
	}
	public double getDrivingStartLongitude() {
		return drivingStartLongitude;
	}
	public void setDrivingStartLongitude(double drivingStartLongitude) {
		this.drivingStartLongitude = drivingStartLongitude;
	}
	public double getDrivingEndLatitude() {
		return drivingEndLatitude;
	}
	public void setDrivingEndLatitude(double drivingEndLatitude) {
		this.drivingEndLatitude = drivingEndLatitude;
	}
	public double getDrivingEndLongitude() {
		return drivingEndLongitude;
	}
	public void setDrivingEndLongitude(double drivingEndLongitude) {
		this.drivingEndLongitude = drivingEndLongitude;
	}
	public Integer getPassengerSex() {
		return passengerSex;
	}
	public void setPassengerSex(Integer passengerSex) {
		this.passengerSex = passengerSex;
	}
	public String getReasion() {
		return reasion;
	}
	public void setReasion(String reasion) {
		this.reasion = reasion;
	}
	public Double getPayPrice() {
		return payPrice;
	}
	public void setPayPrice(Double payPrice) {
		this.payPrice = payPrice;
	}
	public String getUseTimeStr() {
		return useTimeStr;
	}
	public void setUseTimeStr(String useTimeStr) {
		this.useTimeStr = useTimeStr;
	}
	public Integer getBondId() {
		return bondId;
	}
	public void setBondId(Integer bondId) {
		this.bondId = bondId;
	}
	public Integer getPeopleCount() {
		return peopleCount;
	}
	public void setPeopleCount(Integer peopleCount) {
		this.peopleCount = peopleCount;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public String getDriverResponse() {
		return driverResponse;
	}
	public void setDriverResponse(String driverResponse) {
		this.driverResponse = driverResponse;
	}
	public String getFromPassengerCommentText() {
		return fromPassengerCommentText;
	}
	public void setFromPassengerCommentText(String fromPassengerCommentText) {
		this.fromPassengerCommentText = fromPassengerCommentText;
	}
	public String getFromDriverCommentText() {
		return fromDriverCommentText;
	}
	public void setFromDriverCommentText(String fromDriverCommentText) {
		this.fromDriverCommentText = fromDriverCommentText;
	}
	public Double getFromPassengerCommentRank() {
		return fromPassengerCommentRank;
	}
	public void setFromPassengerCommentRank(Double fromPassengerCommentRank) {
		this.fromPassengerCommentRank = fromPassengerCommentRank;
	}
	public Double getFromDriverCommentRank() {
		return fromDriverCommentRank;
	}
	public void setFromDriverCommentRank(Double fromDriverCommentRank) {
		this.fromDriverCommentRank = fromDriverCommentRank;
	}
	public String getCreateTimeStr() {
		return createTimeStr;
	}
	public void setCreateTimeStr(String createTimeStr) {
		this.createTimeStr = createTimeStr;
	}
	public Integer getTips() {
		return tips;
	}
	public void setTips(Integer tips) {
		this.tips = tips;
	}
	public Integer getPassengerId() {
		return passengerId;
	}
	public void setPassengerId(Integer passengerId) {
		this.passengerId = passengerId;
	}
	public Integer getDriverId() {
		return driverId;
	}
	public void setDriverId(Integer driverId) {
		this.driverId = driverId;
	}
	
	public String getPassengerName() {
		return passengerName;
	}
	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}
	public String getPassengerTel() {
		return passengerTel;
	}
	public void setPassengerTel(String passengerTel) {
		this.passengerTel = passengerTel;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * Leaves every wrapper and String field null and every primitive at 0; callers fill it through
	 * the setters.
	 */
	public DriverOrder(){
		
	}
	
	/**
	 * Copies each present key into its field in the order written here. All reads share one try
	 * block, so a JSONException, such as getInt on a value that is not a number, stops the copying
	 * at that key. Fields set earlier keep their values, later ones keep their defaults, and the
	 * half-filled object is still returned after the stack trace is printed.
	 */
	public DriverOrder(JSONObject dataJsonObj){
		try {
			if(dataJsonObj.has("id")){
				this.id = dataJsonObj.getInt("id");
			}
			if(dataJsonObj.has("addr")){
				this.startAddr = dataJsonObj.getString("addr");
			}
			if(dataJsonObj.has("destination")){
				this.endAddr = dataJsonObj.getString("destination");
			}
			if(dataJsonObj.has("longti")){
				this.startLongi = dataJsonObj.getString("longti");
			}
			if(dataJsonObj.has("lati")){
				this.startlati = dataJsonObj.getString("lati");
			}
			if(dataJsonObj.has("endLongti")){
				this.endLongi = dataJsonObj.getString("endLongti");
			}
			if(dataJsonObj.has("endLati")){
				this.endLati = dataJsonObj.getString("endLati");
			}
			// The JSON key driverId fills carId, not the driverId field, which stays null here.
			if(dataJsonObj.has("driverId")){
				this.carId = dataJsonObj.getInt("driverId");
			}
			if(dataJsonObj.has("driverName")){
				this.driverName = dataJsonObj.getString("driverName");
			}
			if(dataJsonObj.has("driverPhoneNum")){
				this.driverTel = dataJsonObj.getString("driverPhoneNum");
			}
			// createTimeStr feeds both startTime and createTimeStr, so after this constructor the
			// two hold the same string.
			if(dataJsonObj.has("createTimeStr")){
				this.startTime = dataJsonObj.getString("createTimeStr");
			}
			if(dataJsonObj.has("createTimeStr")){
				this.createTimeStr = dataJsonObj.getString("createTimeStr");
			}
			if(dataJsonObj.has("passengerName")){
				this.passengerName = dataJsonObj.getString("passengerName");
			}
			if(dataJsonObj.has("passengerPhoneNum")){
				this.passengerTel = dataJsonObj.getString("passengerPhoneNum");
			}
			if(dataJsonObj.has("type")){
				this.orderType = dataJsonObj.getString("type");
			}
			if(dataJsonObj.has("status")){
				this.orderStatus = dataJsonObj.getInt("status");
			}
			if(dataJsonObj.has("peopleCount")){
				this.peopleCount = dataJsonObj.getInt("peopleCount");
			}
			if(dataJsonObj.has("price")){
				this.price = dataJsonObj.getDouble("price");
			}
			if(dataJsonObj.has("bondId")){
				this.bondId = dataJsonObj.getInt("bondId");
			}
			if(dataJsonObj.has("useTimeStr")){
				this.useTimeStr = dataJsonObj.getString("useTimeStr");
			}
			if(dataJsonObj.has("payPrice")){
				this.payPrice = dataJsonObj.getDouble("payPrice");
			}
			if(dataJsonObj.has("tips")){
				this.tips = dataJsonObj.getInt("tips");
			}
			if(dataJsonObj.has("reasion")){
				this.reasion = dataJsonObj.getString("reasion");
			}
			if(dataJsonObj.has("passengerSex")){
				// Goes through the public setter rather than the field, so a subclass overriding
				// setPassengerSex sees this call during construction.
				this.setPassengerSex(dataJsonObj.getInt("passengerSex"));
			}
			// Double.parseDouble throws NumberFormatException for a non-numeric string; that is
			// not a JSONException, so the catch below does not handle it and it leaves the
			// constructor.
			if(dataJsonObj.has("drivingStartLatitude")){
				this.drivingStartLatitude = Double.parseDouble(dataJsonObj.getString("drivingStartLatitude"));
			}
			if(dataJsonObj.has("drivingStartLongitude")){
				this.drivingStartLongitude = Double.parseDouble(dataJsonObj.getString("drivingStartLongitude"));
			}
			if(dataJsonObj.has("drivingEndLatitude")){
				this.drivingEndLatitude = Double.parseDouble(dataJsonObj.getString("drivingEndLatitude"));
			}
			if(dataJsonObj.has("drivingEndLongitude")){
				this.drivingEndLongitude = Double.parseDouble(dataJsonObj.getString("drivingEndLongitude"));
			}
			if(dataJsonObj.has("payTimeStr")){
				this.payTimeStr = dataJsonObj.getString("payTimeStr");
			}
			if(dataJsonObj.has("payType")){
				this.payType = dataJsonObj.getString("payType");
			}
			if(dataJsonObj.has("voicePath")){
				this.voicePath = dataJsonObj.getString("voicePath");
			}
			//gps轨迹
			if(dataJsonObj.has("drivingServicePassByGps")){
				// An empty array yields an empty list, not null, while an absent key leaves the
				// list null.
				JSONArray jsonArray = dataJsonObj.getJSONArray("drivingServicePassByGps");
				this.drivingServicePassByGps = new LinkedList<DriverGps>();
				int j = jsonArray.length();
				for(int i = 0;i < j;i++){
					// Each element must be a JSON object: the cast throws ClassCastException for
					// any other element, and that exception is not caught by the JSONException
					// handler.
					JSONObject jsonobject = (JSONObject) jsonArray.get(i);  
					// Each element is handed to DriverGps's JSON constructor and appended, so the
					// list keeps the array's order.
					DriverGps gps = new DriverGps(jsonobject);
					this.drivingServicePassByGps.add(gps);
				}
			}
			// sysPrice, insurancePrice and driverGetPrice are boxed Doubles and stay null when
			// their keys are absent.
			if(dataJsonObj.has("sysPrice")){
				this.sysPrice = dataJsonObj.getDouble("sysPrice");
			}
			if(dataJsonObj.has("insurancePrice")){
				this.insurancePrice = dataJsonObj.getDouble("insurancePrice");
			}
			if(dataJsonObj.has("driverGetPrice")){
				this.driverGetPrice = dataJsonObj.getDouble("driverGetPrice");
			}
			if (dataJsonObj.has("specialCarCn")) {
				this.specialCarCn = dataJsonObj.getString("specialCarCn");
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getStartAddr() {
		return startAddr;
	}
	public void setStartAddr(String startAddr) {
		this.startAddr = startAddr;
	}
	public String getEndAddr() {
		return endAddr;
	}
	public void setEndAddr(String endAddr) {
		this.endAddr = endAddr;
	}
	public String getStartLongi() {
		return startLongi;
	}
	public void setStartLongi(String startLongi) {
		this.startLongi = startLongi;
	}
	public String getStartlati() {
		return startlati;
	}
	public void setStartlati(String startlati) {
		this.startlati = startlati;
	}
	public String getEndLongi() {
		return endLongi;
	}
	public void setEndLongi(String endLongi) {
		this.endLongi = endLongi;
	}
	public String getEndLati() {
		return endLati;
	}
	public void setEndLati(String endLati) {
		this.endLati = endLati;
	}
	/**
	 * For a JSON-built order this holds the value of the JSON key driverId.
	 */
	public Integer getCarId() {
		return carId;
	}
	public void setCarId(Integer carId) {
		this.carId = carId;
	}
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	public String getDriverTel() {
		return driverTel;
	}
	public void setDriverTel(String driverTel) {
		this.driverTel = driverTel;
	}
	/**
	 * For a JSON-built order this equals getCreateTimeStr until a setter changes one of them.
	 */
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getOrderType() {
		return orderType;
	}
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}
	public Integer getOrderStatus() {
		return orderStatus;
	}
	public void setOrderStatus(Integer orderStatus) {
		this.orderStatus = orderStatus;
	}
	/**
	 * These fields are declared after the methods but are ordinary instance fields; the JSON
	 * constructor fills all of them except waitSecond.
	 */
	private String payType;
	private String payTimeStr;//支付时间
	private String voicePath;//语音路径
	private List<DriverGps> drivingServicePassByGps;//gps相关
	private int waitSecond;
	private Double sysPrice;
	private Double insurancePrice;
	private Double driverGetPrice;
	private String specialCarCn;

	

}
