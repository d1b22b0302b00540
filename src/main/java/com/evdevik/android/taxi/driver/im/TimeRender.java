/*
 * Formats the current time or a millisecond timestamp with android.text.format.Time patterns,
 * labelling days near today.
 */
package com.evdevik.android.taxi.driver.im;

import android.text.format.Time;

public class TimeRender {

	/**
	 * 获得系统当前时间
	 */
	public static String getDate(String format) {
		Time time = new Time();
		time.setToNow();
		return time.format(format);
	}
	/**
	 * 获得系统当前时间
	 */
	public static String getDate(){
		return getDate("%H:%M:%S");
	}
	public static String getDate(Time time) {
		return time.format("%H:%M:%S");
	}
	
	public static String formatDate(String strLongTime) {
		Time ctime = new Time();
		ctime.set( Long.parseLong(strLongTime));
		Time now = new Time();
		now.setToNow();
		
		// Only day-of-year is compared, not year. For example, message day 40 and today day 41
		// give -1, which selects the yesterday label.
		if(ctime.yearDay-now.yearDay==0)
			return ctime.format("今天 %H:%M");
		
		if(ctime.yearDay-now.yearDay==-1)
			return ctime.format("昨天 %H:%M");
		
		if(ctime.yearDay-now.yearDay==-2)
			return ctime.format("前天 %H:%M");

		if(ctime.yearDay-now.yearDay==1)
			return ctime.format("明天 %H:%M");
		
		if(ctime.yearDay-now.yearDay==2)
			return ctime.format("后天 %H:%M");
		
		
		// Any other difference falls back to month, day and time.
		return ctime.format("%m月%d日 %H:%M");
	}

	
}
