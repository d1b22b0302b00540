/*
 * Turns one order entry, taken from a named child of a JSON message, into flat fields for display:
 * pickup and destination text, a distance label, coordinates, time, status, price, tip and
 * passenger details. The JSON constructor looks up the child object, reads the optional keys one
 * by one and stores the pickup text and id last. All other members are plain getters and setters.
 * passengerName, msgBodySequence, invalidTime, voiceUrl, isSuccess and isGrab are never read from
 * JSON and change only through setters.
 */
package com.evdevik.android.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order summary read from one named child object of a JSON message. Coordinates default to 0 and
 * invalidTime and pasengerMobile default to "", so a missing key (or an empty or non-numeric
 * coordinate) leaves those values rather than null.
 */
public class OrderInfo implements Serializable{

	String status;
	String orderId;
	String type;
	String description;
	String fromStr;
	String toStr;
	String distanceStr;
	String msgBodySequence;
	private String passengerName;
	private  Integer passengerSex;
	private  String tipPrice;
	String useCarTime;
	String invalidTime = "";
	double passengerLongitudeDouble = 0d;
	double passengerlatitudeDouble = 0d;
	double goalLongitudeDouble = 0d;
	double goalLatitudeDouble = 0d;
	String pasengerMobile = "";
	String voiceUrl;
	/**
	 * These primitive flags read as false until set. setIsSuccess and setIsGrab unbox their
	 * Boolean argument, so passing null throws NullPointerException.
	 */
	boolean isSuccess;
	boolean isGrab;
	Integer peopleCount;

	/**
	 * price is a primitive, so it reads 0.0 when the JSON lacks the key.
	 */
	private double price;
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	public OrderInfo(){
		
	}
	
	/**
	 * If name is absent, nothing is read and every field keeps its default. addr and id are read
	 * first with getString, so when either is missing a JSONException is thrown before any field
	 * is set. They are stored only at the end, so a later failure, such as getInt on a non-numeric
	 * tips value, leaves fromStr and orderId null while fields set before it keep their values.
	 */
	public OrderInfo(JSONObject jsonObj,String name){
		try {
			if(jsonObj.has(name)){
				JSONObject json = jsonObj.getJSONObject(name);
				String fromStr = json.getString("addr");
				String orderId = json.getString("id");
				if(json.has("destination")){
					this.setToStr(json.getString("destination"));
				}
				// useCarTime is first taken from createTimeStr and then overwritten by useTimeStr
				// when both keys exist.
				if(json.has("createTimeStr")){
					this.setUseCarTime(json.getString("createTimeStr"));
				}
				if(json.has("type")){
					this.setType(json.getString("type"));
				}
				if(json.has("distanceKm")){
					// Builds the label from the whole-kilometre value: distanceKm 12 gives
					// "行程12公里".
					int distanceInt = json.getInt("distanceKm");
					String distanceStr ="行程"+distanceInt+"公里";
					this.setDistanceStr(distanceStr);
				}
				if(json.has("clientMsg")){
					this.setDescription(json.getString("clientMsg"));
				}
				if(json.has("lati")){
					// a numeric string or number; an empty or non-numeric one leaves 0
					this.setPassengerlatitudeDouble(json.optDouble("lati", 0d));
				}
				if(json.has("longti")){
					this.setPassengerLongitudeDouble(json.optDouble("longti", 0d));
				}
				
				if(json.has("endLati")){
					this.setGoalLatitudeDouble(json.optDouble("endLati", 0d));
				}
				if(json.has("endLongti")){
					this.setGoalLongitudeDouble(json.optDouble("endLongti", 0d));
				}
				if (json.has("useTimeStr")) {
					this.setUseCarTime(json.getString("useTimeStr"));
				}
				if (json.has("status")) {
					this.setStatus(json.getString("status"));
				}

				if (json.has("peopleCount")) {
					this.setPeopleCount(json.getInt("peopleCount"));
				}
				if (json.has("price")) {
					this.setPrice(json.getDouble("price"));
				}
				if(json.has("tips")){
					// The tip is kept as text: tips 5 becomes "5".
					this.setTipPrice(json.getInt("tips")+"");
				}
				// The sex comes from the nested passenger object, not from the top level of the
				// order entry.
				if(json.has("passenger")){
					JSONObject passengerJson = json.getJSONObject("passenger");
					if(passengerJson.has("sex")){
						this.setPassengerSex(passengerJson.getInt("sex"));
					}
					
				}

				
				
				if(json.has("passengerPhoneNum")){
					this.setPasengerMobile(json.getString("passengerPhoneNum"));
				}
				this.setFromStr(fromStr);
				this.setOrderId(orderId);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public String getPassengerName() {
		return passengerName;
	}
	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}
	public Integer getPassengerSex() {
		return passengerSex;
	}
	public void setPassengerSex(Integer passengerSex) {
		this.passengerSex = passengerSex;
	}
	public String getTipPrice() {
		return tipPrice;
	}
	public void setTipPrice(String tipPrice) {
		this.tipPrice = tipPrice;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public Integer getPeopleCount() {
		return peopleCount;
	}
	public void setPeopleCount(Integer peopleCount) {
		this.peopleCount = peopleCount;
	}
	public Boolean getIsGrab() {
		return isGrab;
	}
	public void setIsGrab(Boolean isGrab) {
		this.isGrab = isGrab;
	}
	public Boolean getIsSuccess() {
		return isSuccess;
	}
	public void setIsSuccess(Boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
	public String getVoiceUrl() {
		return voiceUrl;
	}
	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}
	public String getDistanceStr() {
		return distanceStr;
	}
	public void setDistanceStr(String distanceStr) {
		this.distanceStr = distanceStr;
	}
	public String getFromStr() {
		return fromStr;
	}
	public void setFromStr(String fromStr) {
		this.fromStr = fromStr;
	}
	public String getToStr() {
		return toStr;
	}
	public void setToStr(String toStr) {
		this.toStr = toStr;
	}
	public String getMsgBodySequence() {
		return msgBodySequence;
	}
	public void setMsgBodySequence(String msgBodySequence) {
		this.msgBodySequence = msgBodySequence;
	}
	public String getUseCarTime() {
		return useCarTime;
	}
	public void setUseCarTime(String useCarTime) {
		this.useCarTime = useCarTime;
	}
	public String getInvalidTime() {
		return invalidTime;
	}
	public void setInvalidTime(String invalidTime) {
		this.invalidTime = invalidTime;
	}
	public double getPassengerLongitudeDouble() {
		return passengerLongitudeDouble;
	}
	public void setPassengerLongitudeDouble(double passengerLongitudeDouble) {
		this.passengerLongitudeDouble = passengerLongitudeDouble;
	}
	public double getPassengerlatitudeDouble() {
		return passengerlatitudeDouble;
	}
	public void setPassengerlatitudeDouble(double passengerlatitudeDouble) {
		this.passengerlatitudeDouble = passengerlatitudeDouble;
	}
	public double getGoalLongitudeDouble() {
		return goalLongitudeDouble;
	}
	public void setGoalLongitudeDouble(double goalLongitudeDouble) {
		this.goalLongitudeDouble = goalLongitudeDouble;
	}
	public double getGoalLatitudeDouble() {
		return goalLatitudeDouble;
	}
	public void setGoalLatitudeDouble(double goalLatitudeDouble) {
		this.goalLatitudeDouble = goalLatitudeDouble;
	}
	public String getPasengerMobile() {
		return pasengerMobile;
	}
	public void setPasengerMobile(String pasengerMobile) {
		this.pasengerMobile = pasengerMobile;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	


}
