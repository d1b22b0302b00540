package com.evdevik.android.taxi.driver.driver_utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertUtilTest {

	@Test
	public void framesEscapeTheirFlagAndEscapeBytes() {
		// 7e becomes 7d02 and 7d becomes 7d01; other bytes stay. Input of either case gives
		// lowercase output.
		assertEquals("7d0217e17d01", ConvertUtil.replace7E7d("7E17e17D"));
	}
}
