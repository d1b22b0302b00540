package com.evdevik.android.taxi.driver.driver_utils;

/**
 * One point of the income chart drawn by ViewGraphical: the period label (StaticTime) and the
 * income of that period.
 */
public class StatisticsMessage {
	public String time;
	public int value;

	public StatisticsMessage(String time, int value) {
		this.time = time;
		this.value = value;
	}
}
