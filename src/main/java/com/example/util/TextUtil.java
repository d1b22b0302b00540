/*
 * Holds a single null-or-empty check; whitespace-only strings do not count as empty.
 */
package com.example.util;

/**
 * 字符串工具
 */
public class TextUtil {

	/**
	 * null 或空串
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
