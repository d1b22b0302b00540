/*
 * Static helpers for a flat-earth distance between two coordinates, string checks, and date and
 * money formatting. Date strings flow through convertStrToDate into formatDate. getDateStr
 * compares two dates by formatting both to yyyy-MM-dd and parsing them back, which drops the time
 * of day. Parse failures and null dates become null or an empty string rather than exceptions.
 */
package com.evdevik.android.taxi.driver.driver_utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommMethod {
	/**
	 * Treats the short path as flat. The east-west span is scaled by the cosine of the first
	 * latitude, the north-south span comes from the latitude difference, and Pythagoras combines
	 * them. The result is in the units of DEF_R (metres), and accuracy falls as the points move
	 * apart.
	 */
	public static double getShortDistance(double lon1, double lat1, double lon2, double lat2)
	{
	    double DEF_PI = 3.14159265359; // PI
	    double DEF_2PI = 6.28318530712; // 2*PI
	    double DEF_PI180 = 0.01745329252; // PI/180.0
	    double DEF_R = 6370693.5; // radius of earth
	 
	    double ew1, ns1, ew2, ns2;
	    double dx, dy, dew;
	    double distance;
	    // 角度转换为弧度
	    ew1 = lon1 * DEF_PI180;
	    ns1 = lat1 * DEF_PI180;
	    ew2 = lon2 * DEF_PI180;
	    ns2 = lat2 * DEF_PI180;
	    // 经度差
	    dew = ew1 - ew2;
	    // 若跨东经和西经180 度，进行调整
	    if (dew > DEF_PI)
	    dew = DEF_2PI - dew;
	    else if (dew < -DEF_PI)
	    dew = DEF_2PI + dew;
	    dx = DEF_R * Math.cos(ns1) * dew; // 东西方向长度
	    dy = DEF_R * (ns1 - ns2); // 南北方向长度
	    // 勾股定理求斜边长
	    distance = Math.sqrt(dx * dx + dy * dy);
	    return distance;
	}
	
	
	public static boolean isEmpty(String inputStr)
	{
		// Whitespace-only input and the literal string "null" also count as empty.
		return (inputStr == null) || inputStr.trim().equals("")
				|| inputStr.equals("null");
	}
	
	
	public static Date convertStrToDate(String datestr, String expstr)
	{

		if (isEmpty(expstr)){
			expstr = "yyyy-MM-dd";
		}

		Date date = null;

		if ((datestr == null) || datestr.equals("")){
			date = null;
		}else
		{
			SimpleDateFormat sdf = new SimpleDateFormat(expstr);

			// Any parse failure is swallowed and leaves date null.
			try
			{
				date = sdf.parse(datestr);
			}catch (Exception e){
			}
		}

		return date;
	}  
	
	public static String formatDate(String datestr, String expstr)
	{

		if (isEmpty(expstr)) {
			expstr = "yyyy-MM-dd";
		}

		
		
		// The input must match yyyy-MM-dd HH:mm:ss. A date-only string fails to parse and yields
		// an empty string.
		return formatDate(convertStrToDate(datestr, "yyyy-MM-dd HH:mm:ss"), expstr);
	}

	public static String formatDate(Date date, String expstr)
	{
		String s = "";

		if (date == null) 
		{
			s = "";
			
		}else
		{
			if (isEmpty(expstr)) {
				expstr = "yyyy-MM-dd";
			}

			SimpleDateFormat sdf = new SimpleDateFormat(expstr);
			s = sdf.format(date);
		}

		return s;
	}
	
	public static String getDateStr(Date date) {
		Date nowDate = new Date();
		// Calendar days from today, the two days' midnights compared (rounded, as a day across a
		// clock change is not 24 hours): 00:30 tomorrow is "明天", any time yesterday is not "今天".
		int dayCount = (int) Math.round((convertStrToDate(formatDate(date, null), null).getTime()
				- convertStrToDate(formatDate(nowDate, null), null).getTime()) / (24 * 3600 * 1000.0));
		
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		String dateString = formatter.format(date);
		
		System.out.println("------dayCount:" + dayCount);
		String dayStr = "";
		// Past days give negative counts. Like three or more days ahead, they fall to the full
		// date-and-time default.
		switch(dayCount) {
		case 0:
			dayStr = "今天" + " " + dateString;
			break;
		case 1:
			dayStr = "明天" + " " + dateString;
			break;
		case 2:
			dayStr = "后天" + " " + dateString;
			break;
		default:
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			dateString = formatter.format(date);
			dayStr = dateString;
			break;
		}
		
		return dayStr;
	}
	
	//判断数字
	public static boolean checkNum(String s) {
		// Accepts positive integers with no leading zeros and an optional plus sign, so "0" and
		// "007" fail.
		Pattern p = Pattern.compile("^\\+?[1-9][0-9]*$"); 
		Matcher m = p.matcher(s);
		return m.matches();
	}
	
	public static boolean isMoney(String priceStr) {
	    // Allows up to ten integer digits, no leading zeros except a lone 0, and at most one
	    // decimal digit, so "12.5" passes and "12.50" fails.
	    Pattern p = Pattern.compile("^(([1-9]\\d{0,9})|0)(\\.\\d)?$");  
	    Matcher m = p.matcher(priceStr);  
	    System.out.println(priceStr + " is money:" + m.matches());
	   return  m.matches();
	}
	
	public static String convertMoney2String(double value) {
		String result ;
		// A double NaN prints as "NaN", so this string check catches it before formatting.
		if("NaN".equals(""+value)) {
			return "0";
		}
		DecimalFormat df = new DecimalFormat();  
		
		  // Groups thousands and keeps exactly one decimal, so 1234.56 becomes "1,234.6".
		  String style = "###,###,###,###,##0.0";  
 
		  df.applyPattern(style);// 将格式应用于格式化器 
 
		  result = df.format(value);
		  return result;

	}
	public static int getDayFromNow(Date now,Date createTime) {
		System.out.println("now="+now);
		System.out.println("createTime="+createTime);
		
		// Whole days are truncated: a 36-hour gap is 2160 minutes, and 2160/1440 gives 1. A
		// createTime after now gives zero or a negative result.
		long time = (now.getTime()-createTime.getTime())/1000;
		
		int minute =(int) time/60;
		System.out.println("minute=="+minute);
		return minute/(24*60);
	}

}
