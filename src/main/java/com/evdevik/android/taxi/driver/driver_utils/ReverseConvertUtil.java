package com.evdevik.android.taxi.driver.driver_utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads socket frames held as hex text (two digits a byte).
 */
public class ReverseConvertUtil {

	/**
	 * Undoes the frame escaping: 7d 02 back to 7e, 7d 01 back to 7d.
	 */
	public static String unescape7E7d(String hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			String b = hex.substring(i, i + 2);
			if (b.equalsIgnoreCase("7d") && i + 3 < hex.length()) {
				String next = hex.substring(i + 2, i + 4);
				if (next.equals("02")) {
					sb.append("7e");
					i += 2;
					continue;
				} else if (next.equals("01")) {
					sb.append("7d");
					i += 2;
					continue;
				}
			}
			sb.append(b);
		}
		return sb.toString();
	}

	/**
	 * Splits hex text into the strings it holds, each ended by a 00 byte (not included); a last
	 * string without its 00 is kept too.
	 */
	public static List<String> end00StringToArray(String hex) {
		List<String> list = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			if (hex.substring(i, i + 2).equals("00")) {
				list.add(hex.substring(start, i));
				start = i + 2;
			}
		}
		if (start < hex.length()) {
			list.add(hex.substring(start));
		}
		return list;
	}

	public static String hexToStringGBK(String hex) {
		try {
			return new String(ConvertUtil.stringToByte(hex), "GBK");
		} catch (Exception e) {
			return "";
		}
	}
}
