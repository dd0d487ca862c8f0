/*
 * Static helpers for the terminal text protocol: they turn numbers into fixed-width hex, decimal
 * or binary strings, convert text and bytes to and from hex, compute an XOR checksum and format
 * date-times. The methods keep no state; hexToBinaryString builds on hexToBinaryPadded, and
 * stringToHexCode and hexStringToLong on stringToHex. currentTime and formatDateTime print a stack
 * trace and return null on failure instead of throwing.
 */
package com.zentetec.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FormatUtil {
	/** *************************************下面4个是与时间相关的函数******************************************** */
	public static String currentTime(){
	    try
        {   
            // A new formatter per call, since SimpleDateFormat instances are not safe to share
            // across threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = sdf.format(new Date());
            return time;
        }catch (Exception e)
        {
        	e.printStackTrace();
            return null;
        }
	}

	public static String formatDateTime(int year, int month, int day,
			int hour, int minute, int second, int timeZone) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar calendar = Calendar.getInstance();
			// Calendar months are zero-based, so month 1 becomes 0.
			calendar.set(year, month - 1, day, hour, minute, second);
			if (timeZone == 0) {
				return sdf.format(calendar.getTime());
			}
			Date date = calendar.getTime();
			long temp = date.getTime();
			// timeZone is a millisecond offset added to the instant; +8 hours would be 28800000,
			// and 0 returned the unshifted time above.
			temp = temp + timeZone;
			Date dateneed = new Date();
			dateneed.setTime(temp);
			return sdf.format(dateneed);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String timestampFromInts(int year, int month, int day,
			int hour, int minute, int second) {
		// 产生时间
		Timestamp timestamp = Timestamp.valueOf(year + "-" + month + "-" + day
				+ " " + hour + ":" + minute + ":" + second);
		// Always shifts forward 8 hours, 8 * 3600 * 1000 = 28800000 ms; Timestamp.toString keeps
		// fractional seconds, so results end like ".0".
		timestamp.setTime(timestamp.getTime() + (8 * 3600 * 1000));
		return timestamp.toString();
	}

	public static String timestampFromStrings(String year, String month,
			String day, String hour, String minute, String second) {
		// 产生时间
		Timestamp timestamp = Timestamp.valueOf(year + "-" + month + "-" + day
				+ " " + hour + ":" + minute + ":" + second);
		// 加8小时
		timestamp.setTime(timestamp.getTime() + (8 * 3600 * 1000));
		return timestamp.toString();
	}

	/**
	 * Parses hex, then left-pads the decimal with zeros or keeps only its last length digits:
	 * length 4, "FF" gives "0255"; length 2, "1F4" (500) gives "00".
	 */
	public static String hexToDecimalPadded(int length, String hex) {
		String decimal = Integer.toString(Integer.parseInt(hex, 16));
		while (decimal.length() < length)
			decimal = "0" + decimal;
		if (decimal.length() > length)
			decimal = decimal.substring(decimal.length() - length);
		return decimal;
	}

	public static String intToHexPadded(int length, int num) {
		String hex = "";
		hex = Integer.toHexString(num);
		String buffer = "";
		String temp = "";
		// Too-wide values saturate to all F instead of being cut: length 2, 300 ("12c") gives
		// "FF", while 10 gives "0A"; a negative num yields eight hex digits, so it saturates for
		// any length below 8.
		if (hex.length() < length) {
			for (int i = 0; i < length - hex.length(); i++) {
				buffer = buffer + "0";
			}
			temp = buffer + hex;
		} else if (hex.length() > length) {
			for (int i = 0; i < length; i++) {
				temp = temp + "f";
			}
		} else {
			temp = buffer + hex;
		}

		return temp.toUpperCase();
	}

	public static String longToHexPadded(int length, long num) {
		String temp = "";
		String buffer = "";
		String hex = "";

		hex = Long.toHexString(num);
		// Same rule as intToHexPadded, but negative longs produce sixteen hex digits.
		if (hex.length() < length) {
			for (int i = 0; i < length - hex.length(); i++) {
				buffer = buffer + "0";
			}
			temp = buffer + hex;
		} else if (hex.length() > length) {
			for (int i = 0; i < length; i++) {
				temp = temp + "f";
			}
		} else {
			temp = buffer + hex;
		}
		return temp.toUpperCase();
	}

	public static String intToDecimalPadded(int length, int num) {
		String temp = "";
		String buffer = "";
		String decimal = "";
		decimal = Integer.toString(num);
		// Too-long numbers become all nines: length 3, 1234 gives "999"; 7 gives "007".
		if (decimal.length() < length) {
			for (int i = 0; i < length - decimal.length(); i++) {
				buffer = buffer + "0";
			}
			temp = buffer + decimal;
		} else if (decimal.length() > length) {
			for (int i = 0; i < length; i++) {
				temp = temp + "9";
			}
		} else {
			temp = buffer + decimal;
		}
		return temp.toUpperCase();
	}

	// 将字符串转换成对应的十六进制数
	public static StringBuffer stringToHex(String str) {
		StringBuffer hexCode = new StringBuffer();
		String tempStr = null;
		for (int i = 0; i < str.length(); i++) {
			// Each char code becomes at least two hex digits, "A1" gives "4131"; codes above 0xFF
			// produce more, so the output width then varies.
			tempStr = Integer.toHexString((int) str.charAt(i));
			while (tempStr.length() < 2) {
				tempStr = "0" + tempStr;
			}
			hexCode.append(tempStr);
		}
		return hexCode;
	}

	public static String stringToBinary(String str) {
		StringBuffer binary = new StringBuffer();
		String tempStr = null;
		for (int i = 0; i < str.length(); i++) {
			// Each char is padded to 8 bits; wider codes keep all their bits.
			tempStr = Integer.toBinaryString((int) str.charAt(i));
			while (tempStr.length() < 8) {
				tempStr = "0" + tempStr;
			}
			binary.append(tempStr);
		}
		tempStr = binary.toString().substring(0, Math.max(str.length() * 8 - 1, 0));
		return binary.toString();
	}

	// 将从终端获取到的十六进制串直接转换为字符串
	public static String hexToString(String hex) {
		StringBuffer str = new StringBuffer();
		// Two hex digits per char; an odd-length input throws StringIndexOutOfBoundsException on
		// the last pair.
		for (int i = 0; i < hex.length(); i += 2) {
			str.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return str.toString();
	}

	// 将字符串转换成对应的十六进制数
	public static String stringToHexCode(String str) {
		return PduCodec.hexToGbk(stringToHex(str).toString());
	}

	// 将字符串转换成对应的十六进制数，返回long型
	public static long hexStringToLong(String str) {
		// Long.parseLong throws NumberFormatException once the hex exceeds a positive long, e.g.
		// for more than 8 one-byte chars.
		return Long.parseLong(stringToHex(str).toString(), 16);
	}

	public static String stringToGbkHex(String str) {
		byte[] gbk = null;
		try {
			gbk = str.getBytes("GBK");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		String resultHex = "";
		String h = "";
		for (int i = 0; i < gbk.length; i++) {
			// Negative GBK bytes sign-extend, so -1 becomes "ffffffff" and only its last two
			// digits are kept.
			h = Integer.toHexString(gbk[i]);
			if (h.length() < 2) {
				h = '0' + h;
			} else if (h.length() > 2) {
				h = h.substring(h.length() - 2);
			}
			resultHex += h;
		}
		return resultHex.toUpperCase();
	}

	// 实现十六进制串到字节数组的转换
	public static byte[] hexToBytes(String hex) {
		int hexLength = hex.length();
		// Odd length is rejected; "0AFF" gives bytes 10 and -1.
		if (hexLength % 2 != 0) {
			throw new IllegalArgumentException();
		}
		byte[] bytes = new byte[hexLength / 2];
		int i = 0;
		while (i < hexLength - 1) {
			String byteValue = hex.substring(i, i + 2);
			bytes[i / 2] = (byte) Integer.parseInt(byteValue, 16);
			i = i + 2;
		}
		return bytes;
	}

	// 将某一位转换后的二进制数变成size位
	public static String hexToBinaryPadded(int size, String hex)
	{
		// Pads to size bits or keeps the lowest size bits: size 4, "1F" gives "1111".
		String binary = Integer.toBinaryString(Integer.parseInt(hex, 16));
		while(binary.length() < size)
		{
			binary = "0" + binary;
		}
		if(binary.length() > size)
		{
			binary = binary.substring(binary.length() - size);
		}
		return binary;
	}

	public static String hexToBinaryString(String hex) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < hex.length(); i += 2) {
			// Each hex pair gives exactly 8 bits, "A5" gives "10100101".
			sb.append(hexToBinaryPadded(8, hex.substring(i, i + 2)));
		}
		return sb.toString();
	}

	public static String bytesToHex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		String hex = "";
		for (int i = 0; i < b.length; i++) {
			if (b[i] >= 0) {
				hex = Integer.toHexString(b[i]);
			} else {
				// Adding 256 maps negative bytes to 128..255, so -1 prints as "FF".
				hex = Integer.toHexString(b[i] + 256);
			}
			if (hex.length() < 2) {
				sb.append("0");
				sb.append(hex);
			} else if (hex.length() == 2) {
				sb.append(hex);
			} else {
				sb.append(hex.substring(0, 2));
			}
		}

		return sb.toString().toUpperCase();
	}

	// 求出一个ASCII字符串的异或校验码
	public static char xorChecksum(String asciiString) {
		int theLength = asciiString.length();
		// Starts from the first char, so an empty string throws StringIndexOutOfBoundsException;
		// "AB" gives 0x41 ^ 0x42 = 0x03.
		char theCheckSum = asciiString.charAt(0);
		for (int i = 1; i < theLength; i++) {
			theCheckSum ^= asciiString.charAt(i);
		}
		return theCheckSum;
	}

	// 输入一个数字和想要的长度，如果长度不够，前面补零
	public static String intToPaddedString(int length, int num) {
		// Unlike intToDecimalPadded, never truncates a longer number.
		String s = "" + num;
		while (s.length() < length)
			s = "0" + s;
		return s;
	}
}
