package com.evdevik.android.taxi.driver.driver_utils;

import java.security.MessageDigest;

public class MD5 {

	/**
	 * MD5 of the UTF-8 text as 32 lowercase hex digits.
	 */
	public static String makeMD5Str(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
