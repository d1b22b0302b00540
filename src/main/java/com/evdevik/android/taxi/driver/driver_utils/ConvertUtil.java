/*
 * Builds hex-string protocol frames. convert turns a field value into a hex string according to a
 * type code, and the helpers move between strings, bytes and BCD. addCheckCode appends an XOR
 * check byte, replace7E7d escapes 7e and 7d bytes, and addFrameFlags wraps the result in 7E flags.
 * All of this works on strings of two hex digits per byte, so the input to stringToByte,
 * addCheckCode and replace7E7d must be even-length hex.
 */
package com.evdevik.android.taxi.driver.driver_utils;

import java.io.UnsupportedEncodingException;

public class ConvertUtil {
	/**
	 * Start and end flag added by addFrameFlags; a 7e byte inside the body is escaped by
	 * replace7E7d so it cannot be taken for this flag.
	 */
	private static final String FRAME_FLAG = "7E";
	/**
	 * Type codes that select the branch in convert; any other value makes convert return null.
	 */
	public static final int ASCII_TYPE = 1;
	public static final int BCD_TYPE = 2;
	public static final int UINT32_TYPE = 3;
	public static final int STRING_TYPE = 4;
	public static final int BYTE = 5;

	/**
	 * Returns a hex string for strValue, where length counts hex digits (two per byte), not bytes.
	 * add0x00ToFront must hold at least one element for the ASCII and BYTE cases and for STRING
	 * with a positive length; there its first element picks left (true) or right zero padding.
	 */
	public static String convert(String strValue, int length, int typeInt,
			boolean... add0x00ToFront) 
	{
		String temp = "";
		switch (typeInt) 
		{
			// Packs the digits two per byte, e.g. "123" becomes 0x01 0x23 and so "0123"; an empty
			// value gives length zeros.
			case BCD_TYPE: {
				if (strValue != null && strValue.length() != 0) 
				{
					byte[] bs = str2Bcd(strValue);
					temp = bytesToHexString(bs);
					break;
				}
				if (length > 0) 
				{
					for (int i = 0; i < length; i++) {
						temp += "0";
					}
					return temp;
				}
				// falls through to UINT32_TYPE
			}
			// Multiplies the decimal value by 600000, truncates toward zero and writes the int as
			// 4 big-endian bytes, e.g. "1.5" gives 900000 and so "000dbba0".
			case ConvertUtil.UINT32_TYPE:
			{
				int scaled;
				if (strValue == null || strValue.length() == 0) 
				{
					if (length > 0) 
					{
						for (int i = 0; i < length; i++) {
							temp += "0";
						}
						return temp;
					}
				}
				double degrees = Double.parseDouble(strValue);
				scaled = (int) (degrees * 600000.0);
				temp = bytesToHexString(intToByte4(scaled));
				break;
			}
			case ConvertUtil.ASCII_TYPE:
			{
					// Upper-cases first, so "ab" is coded as 41 42. Padding only lengthens, so a
					// longer result is not cut to length. With length 8, "ab" gives "41420000", or
					// "00004142" with the flag.
					String asciiStr = stringToAscii(strValue.toUpperCase());
					String zeroStr = "";
					for (int i = 0; i < length - asciiStr.length(); i++) 
					{
						zeroStr += "0";
					}
					if (add0x00ToFront[0]) 
					{
						temp = zeroStr + asciiStr;
					} 
					else 
					{
						temp = asciiStr + zeroStr;
					}
					break;
			}
			case STRING_TYPE: 
			{
				if (strValue == null || strValue.length() == 0) 
				{
					if (length > 0) 
					{
						for (int i = 0; i < length; i++) {
							temp += "0";
						}
						return temp;
					}
					return "00";
				}
				try {
					// GBK stores one Chinese character in two bytes, so it takes four hex digits.
					byte[] gbkBytes = strValue.getBytes("gbk");
					temp = bytesToHexString(gbkBytes);
					String zeroTemp = "";
					if (length > 0) 
					{
						for (int i = 0; i < length - temp.length(); i++) 
						{
							zeroTemp += "0";
						}
						if (add0x00ToFront[0]) 
						{
							temp = zeroTemp + temp;
						} 
						else 
						{
							temp += zeroTemp;
						}
						return temp;
					}
					// Without a positive length, a 00 byte is appended instead of padding, e.g.
					// "A" gives "4100".
					temp += "00";
					return temp;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return null;
				}
			}
			case BYTE:
				{
					// Same as the ASCII case, but the text is lower-cased, so "AB" gives "6162",
					// and the sizes are printed to standard output.
					String asciiStrTemp =stringToAscii(strValue.toLowerCase());
					System.out.println("asciiStrTemp.length:"+asciiStrTemp.length());
					String zeroStrTemp="";
					System.out.println("length-asciiStrTemp=="+(length-asciiStrTemp.length()));
					for (int i = 0; i < length - asciiStrTemp.length(); i++) 
					{
						zeroStrTemp += "0";
					}
										
					
					if (add0x00ToFront[0]) 
					{
						temp = zeroStrTemp + asciiStrTemp;
					} 
					else 
					{
						temp = asciiStrTemp + zeroStrTemp;
					}
					break;
				}
			default:
				return null;
		}
		return temp;
	}

	/**
	 * Keeps only the low 8 bits as two lowercase hex digits: 5 gives "05", 0x1ab gives "ab", and
	 * -1 gives "ff".
	 */
	public static String encodeHex(int integer) {
		StringBuffer buf = new StringBuffer(2);
		if (((integer) & 0xff) < 0x10) {
			buf.append("0");
		}
		buf.append(Long.toString((integer) & 0xff, 16));
		return buf.toString();
	}

	/**
	 * The array needs at least one element because bt[0] is read before the loop.
	 */
	public static byte Xor(byte[] bt) {
		byte crc;
		crc = bt[0];
		for (int i = 1; i < bt.length; i++) {
			crc ^= bt[i];
		}
		return crc;
	}

	/**
	 * Writes each char code in hex with no zero padding, so a code below 0x10 takes one digit;
	 * both branches do the same thing.
	 */
	public static String stringToAscii(String value) {
		StringBuffer sbu = new StringBuffer();
		char[] chars = value.toCharArray(); // 将字符串转为字符数组
		for (int i = 0; i < chars.length; i++) {
			if (i != chars.length - 1) {
				int code = chars[i];
				String str = Integer.toString(code, 16);
				sbu.append(str);
			} else {
				int code = chars[i];
				String str = Integer.toString(code, 16);
				sbu.append(str);
			}
		}
		return sbu.toString();
	}

	/**
	 * Parses two hex digits per byte and ignores an odd last character. A pair that fails to parse
	 * prints a stack trace and leaves that byte 0.
	 */
	public static byte[] stringToByte(String s) {
		int startIndex;
		int endIndex;
		byte[] baKeyword = new byte[s.length() / 2];
		for (int i = 0; i < baKeyword.length; i++) {
			try {
				startIndex = (i * 2);
				endIndex = (i * 2 + 2);
				baKeyword[i] = (byte) (0xff & Integer.parseInt(
						s.substring(startIndex, endIndex), 16));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return baKeyword;
	}

	/**
	 * An odd-length input gets a leading "0", so "123" is read as "0123". Digits map to 0-9 and
	 * letters from a or A count up from 10. Each two values form one byte, high nibble first.
	 */
	public static byte[] str2Bcd(String asc) {
		int len = asc.length();
		int mod = len % 2;

		if (mod != 0) {
			asc = "0" + asc;
			len = asc.length();
		}

		// Only halves for two or more characters; an empty string keeps len 0 and gives an empty
		// array.
		if (len >= 2) {
			len = len / 2;
		}

		byte bbt[] = new byte[len];
		byte[] abt = asc.getBytes();
		int j, k;

		for (int p = 0; p < asc.length() / 2; p++) {
			if ((abt[2 * p] >= '0') && (abt[2 * p] <= '9')) {
				j = abt[2 * p] - '0';
			} else if ((abt[2 * p] >= 'a') && (abt[2 * p] <= 'z')) {
				j = abt[2 * p] - 'a' + 0x0a;
			} else {
				j = abt[2 * p] - 'A' + 0x0a;
			}

			if ((abt[2 * p + 1] >= '0') && (abt[2 * p + 1] <= '9')) {
				k = abt[2 * p + 1] - '0';
			} else if ((abt[2 * p + 1] >= 'a') && (abt[2 * p + 1] <= 'z')) {
				k = abt[2 * p + 1] - 'a' + 0x0a;
			} else {
				k = abt[2 * p + 1] - 'A' + 0x0a;
			}
			int a = (j << 4) + k;
			byte b = (byte) a;
			bbt[p] = b;
		}
		return bbt;
	}

	/**
	 * byte数组转换为十六进制表示的字符串
	 * 
	 * @param src
	 * @return 空数组或null时返回null
	 */
	public static String bytesToHexString(byte[] src) {
		// Each byte is masked to 0-255 and written as two lowercase digits, e.g. {0x0a, 0xff}
		// gives "0aff".
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	// 高字节在前
	public static byte[] intToByte4(int i) {
		// Example: 0x01020304 gives {1, 2, 3, 4}, and -1 gives four 0xff bytes.
		byte[] targets = new byte[4];
		targets[3] = (byte) (i & 0xFF);
		targets[2] = (byte) (i >> 8 & 0xFF);
		targets[1] = (byte) (i >> 16 & 0xFF);
		targets[0] = (byte) (i >> 24 & 0xFF);
		return targets;
	}

	/**
	 * Escapes 7d as 7d01 and 7e as 7d02, e.g. "7e7d31" becomes "7d027d0131". The string is first
	 * split into space-ended pairs, so a match straddling two bytes, as in "a7e0", is left alone.
	 */
	public static String replace7E7d(String str) 
	{
		char[] hexChars = str.toCharArray();
		String tempStr = "";
		System.out.println("7e7d转义前："+str);
		int j = 0;
		for (char c : hexChars) 
		{
			tempStr += c;
			j++;
			if (j == 2) 
			{
				j = 0;
				tempStr += " ";
			}
		}
		
		// 7d must be replaced before 7e, or the 7d inserted for each 7e would be escaped again
		// into 7d01.
		tempStr = tempStr.toLowerCase().replaceAll("7d ","7d 01 ").replaceAll("7e ", "7d 02 ");
		tempStr = tempStr.replaceAll(" ", "");
		System.out.println("7e7d转义后："+tempStr);
		return tempStr;
	}

	/**
	 * Apply after replace7E7d, since escaping the framed string would turn these flags into 7d02
	 * as well.
	 */
	public static String addFrameFlags(String str) {
		return FRAME_FLAG + str + FRAME_FLAG;
	}

	/**
	 * Appends the XOR of all bytes as two hex digits, e.g. "0102" gives "010203"; the input must
	 * hold at least one byte.
	 */
	public static String addCheckCode(String str) {
		byte[] baKeyword = stringToByte(str);
		String checkCode = encodeHex(Xor(baKeyword));
		return str + checkCode;
	}

	/**
	 * Prints to standard output with a space after every two characters, e.g. "7e01" prints "7e 01
	 * ".
	 */
	public static void print4Byte(String str) {
		char[] hexChars = str.toCharArray();
		int j = 0;
		for (char c : hexChars) {
			System.out.print(c);
			j++;
			if (j == 2) {
				j = 0;
				System.out.print(" ");
			}
		}
		System.out.println();
	}
}
