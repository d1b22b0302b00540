package com.evdevik.android.taxi.driver.driver_utils;

public class MD5Util {

	/**
	 * Signature of a request: MD5 of the parameter followed by the server's md5key.
	 */
	public static String getParamsMd5(String param, String md5Key) {
		return MD5.makeMD5Str(param + md5Key);
	}
}
