/*
 * Maps fixed car classes, payment methods and order types to a Chinese display name and a short
 * code. Each enum's convertEnum scans values() and returns the constant whose code equals the
 * given string. Codes are what gets stored or passed around, and convertEnum recovers the constant
 * from them.
 */
package com.evdevik.android.taxi.driver.driver_utils;

public class CommEnum {

	public static enum CarType {
		SHUSHI("舒适型", "1"), SHANGWU("商务型", "2"), HAOHUA("豪华型", "3");
		private String cnName;
		private String vaule;
		
		public String getVaule() {
			return vaule;
		}
		/**
		 * Enum constants are single shared instances, so a setter here changes the code that every
		 * later convertEnum lookup sees.
		 */
		public void setVaule(String vaule) {
			this.vaule = vaule;
		}
		CarType(String cnName,String vaule){
			this.cnName=cnName;
			this.vaule=vaule;
		}
		
		/**
		 * Linear scan over all constants. An unknown or null code matches none and yields null, so
		 * callers must check the result before use.
		 */
		public static CarType convertEnum(String vaule) {
			CarType[] ctes = CarType.values();
			for(CarType cte:ctes) {
				if(cte.getVaule().equals(vaule)) {
					return cte;
				}
			}
			return null;
		}
		public String getCnName() {
			return cnName;
		}
		public void setCnName(String cnName) {
			this.cnName = cnName;
		}
		
	}

	public enum PayTpyeEnum {
		WALLECT("钱包", "M"), ALIPAY("支付宝", "A"), WAIPAY("微信", "W"), CASH("现金", "C"), BANK("银行", "H");
		private String cnName;
		private String eName;

		public String getEName() {
			return eName;
		}

		public void setEName(String eName) {
			this.eName = eName;
		}

		private PayTpyeEnum(String cnName, String eName) {
			this.cnName = cnName;
			this.eName = eName;
		}
		public String getCnName() {
			return cnName;
		}

		public void setCnName(String cnName) {
			this.cnName = cnName;
		}

		/**
		 * Matches on the one-letter code, so "W" gives WAIPAY. The comparison is case-sensitive,
		 * so "w" gives null.
		 */
		public static PayTpyeEnum convertEnum(String eName) {
			PayTpyeEnum[] types = PayTpyeEnum.values();
			
			for(PayTpyeEnum type:types) {
				if(type.getEName().equals(eName)) {
					return type;
				}
			}
			return null;
		}

	}
	public enum OrderType {
		RENT("专车", "b"), PINCHE("拼车", "p"), TAXI("出租车", "c"),DRIVING_SERVICE("代驾","d");
		private String cnName;
		private String vaule;
		
		public String getVaule() {
			return vaule;
		}
		public void setVaule(String vaule) {
			this.vaule = vaule;
		}
		OrderType(String cnName,String vaule){
			this.cnName=cnName;
			this.vaule=vaule;
		}
		
		public static OrderType convertEnum(String vaule) {
			OrderType[] types = OrderType.values();
			for(OrderType type:types) {
				if(type.getVaule().equals(vaule)) {
					return type;
				}
			}
			return null;
		}
		public String getCnName() {
			return cnName;
		}
		public void setCnName(String cnName) {
			this.cnName = cnName;
		}
		
	}
}
