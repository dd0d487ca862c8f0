/*
 * Static, stateless helpers that convert between chars, hex strings, bit strings and zero-padded
 * decimal strings, plus a few date and time formatters. CharToHex and hexToChar are inverses for
 * chars up to 0xFF, which lets callers build a frame char by char and then checksum it as hex.
 * Many helpers pad on the left to a fixed width. When a value is too wide, some drop leading
 * digits and others saturate to all F or all 9.
 */
package com.zentetec.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EncodeUtil {	
	public static String getSysTime(){
		try{
			DateFormat dd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return dd.format(new java.util.Date());
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return null;		
	}
	/**
	 * The month is 1-based here and converted to Calendar's 0-based month. dsec is added in
	 * milliseconds. Calendar.set leaves the current millisecond in place, so a positive dsec can
	 * roll the printed second one beyond what dsec alone gives.
	 */
	public static String getTimeString(int year, int month, int day, int hour, int minu, int sec, int dsec){
		try{
			DateFormat dd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar ca = Calendar.getInstance();
			ca.set(year, month - 1 , day, hour,minu,sec);
			if (dsec == 0 )
				return dd.format(ca.getTime());
			else{
				Date fdate = ca.getTime() ;
				fdate.setTime( fdate.getTime() + dsec);
				return dd.format(fdate);
			}				
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return null;		
	}
	
	/**
	 * Timestamp.valueOf needs a four-digit year, but accepts one-digit month and day. The 28800000
	 * ms added is eight hours: for example 2020,1,2,20,0,0 returns "2020-01-03 04:00:00.0".
	 */
	public static String getUtcTimeString(int year, int month, int day, int hour, int minu, int sec){
		Timestamp t = Timestamp.valueOf(year +"-" +month +"-" +day +" " +
										hour +":" +minu +":" +sec) ;
		t.setTime(t.getTime() + 28800000) ;
		return t.toString() ;
	}
	/**
	 * @param year 年,4位数字字符串
	 * @param month 月,两位数字字符串
	 * @param day 日,同上
	 * @param hour 时,同上
	 * @param minu 分,同上
	 * @param sec 秒,同上
	 * @return 转换为北京时间的时间字串 用java.sql.Timestamp.valueOf(timestr)方法转换为数据库识别的Timestamp 格式
	 */
	public static String getUtcTimeString(String year, String month, String day, String hour, String minu, String sec){
		Timestamp t = Timestamp.valueOf(year +"-" +month +"-" +day +" " +
										hour +":" +minu +":" +sec) ;
		t.setTime(t.getTime() + 28800000) ;
		return t.toString() ;
	}

	
	/**
	 * Parses the hex as an int, then left-pads the decimal form or keeps only its last digits. For
	 * example, (3,"ff") gives "255" and (2,"ff") gives "55". Hex above 7FFFFFFF throws
	 * NumberFormatException.
	 */
	public static String getIntStrFromHex(int returnLength, String hex){
		String intStr = 
			Integer.toString(
				Integer.parseInt(hex, 16)
			) ;
			
		while(intStr.length() < returnLength) {
			intStr = "0" + intStr ;
		}
		
		if(intStr.length() > returnLength) {
			intStr = intStr.substring(intStr.length() - returnLength) ;
		}
	
		return intStr ;
	}
	
	/**
	 * Saturates instead of truncating: (2,300) gives "FF" because 0x12C is too wide. Negative
	 * input gives eight hex digits, so any width below 8 returns all F.
	 */
	public static String getHexStrFromInt(int returnLength, int number) {
		String str = Integer.toHexString(number);
		String insertStr = "";
		
		String returnStr = "";
		if(str.length() < returnLength) {
			for(int i = 0;i < returnLength - str.length(); i ++) {
				insertStr += "0";
			}
			returnStr = insertStr + str ;
		} else if(str.length() > returnLength) {
			for(int i = 0;i < returnLength; i ++) {
				returnStr += "f" ;
			}
		} else {
			returnStr = insertStr + str ;
		}
		
		return returnStr.toUpperCase();
	}
	
	public static String getHexStrFromLong(int returnLength, long number) {
		String str = Long.toHexString(number);
		String insertStr = "";
		
		String returnStr = "";
		if(str.length() < returnLength) {
			for(int i = 0;i < returnLength - str.length(); i ++) {
				insertStr += "0";
			}
			returnStr = insertStr + str ;
		} else if(str.length() > returnLength) {
			for(int i = 0;i < returnLength; i ++) {
				returnStr += "f" ;
			}
		} else {
			returnStr = insertStr + str ;
		}
		
		return returnStr.toUpperCase();
	}
	
	/**
	 * Same rule as the hex versions, but saturating to nines: (2,123) gives "99".
	 */
	public static String getIntStrFromInt(int returnLength, int number) {
		String str = Integer.toString(number);
		String insertStr = "";
		
		String returnStr = "";
		if(str.length() < returnLength) {
			for(int i = 0;i < returnLength - str.length(); i ++) {
				insertStr += "0";
			}
			returnStr = insertStr + str ;
		} else if(str.length() > returnLength) {
			for(int i = 0;i < returnLength; i ++) {
				returnStr += "9" ;
			}
		} else {
			returnStr = insertStr + str ;
		}
		
		return returnStr.toUpperCase();
	}
	
	/**
	 * Produces at least two digits per char. Chars above 0xFF give more digits, after which the
	 * output no longer splits evenly back into chars.
	 */
	public static StringBuffer CharToHex(String charStr) {
		StringBuffer hex = new StringBuffer() ;
		String singhex = null;
		for(int i = 0; i < charStr.length(); i ++) {
			singhex = Integer.toHexString((int) charStr.charAt(i)) ;
			while(singhex.length() < 2) {
				singhex = "0" + singhex ;
			}
			hex.append(singhex) ;
		}	
		
		return hex ;
	}
	
	/**
	 * Each char becomes at least eight bits, and the full bit string is returned.
	 */
	public static String CharToBin(String charStr) {
		StringBuffer bin = new StringBuffer() ;
		String singbin = null;
		for(int i = 0; i < charStr.length(); i ++) {
			singbin = Integer.toBinaryString( (int) charStr.charAt(i)) ;
			while(singbin.length() < 8) {
				singbin = "0" + singbin ;
			}
			bin.append(singbin) ;
		}	
		
		String ret = bin.toString() ;
		ret = ret.substring(0, Math.max(charStr.length() * 8 - 1, 0)) ;
		return bin.toString() ;
	}
	
	/**
	 * Reads two hex digits per char, so an odd-length input throws
	 * StringIndexOutOfBoundsException. For example, "0041" gives a NUL followed by 'A'.
	 */
	public static String hexToChar(String hex) {
		StringBuffer sb = new StringBuffer() ;
		for(int i = 0; i < hex.length(); i += 2) {
			sb.append( (char) Integer.parseInt(hex.substring(i, i+2), 16));
		}
		return sb.toString() ;
	}
	
	public static String getCnText(String text) {
		String hex = EncodeUtil.CharToHex(text).toString() ;
		return PduCodec.hexToGbk(hex) ;
	}
	
	/**
	 * The hex of all chars is joined and parsed as one long: "AB" gives 0x4142, which is 16706.
	 * More than eight chars overflow and throw NumberFormatException.
	 */
	public static long ASCIIToNumber(String text) {
		return Long.parseLong(EncodeUtil.CharToHex(text).toString(), 16) ;
	}
	
	public static String getCnCode(String text) {
		//字符转换成pdu格式		
		byte[] bs = null ;
		String pdu8bit = "" ;
		String temp = "" ;
		try {
			 bs = text.getBytes("GBK") ;			
		} catch(Exception ex) {
			ex.printStackTrace() ;
			return "" ;
		}

		// Integer.toHexString of a negative byte gives eight digits, so only the last two are
		// kept: -74 gives "ffffffb6", then "B6".
		for (int i = 0 ; i < bs.length ; i++) {
			temp = Integer.toHexString(bs[i]) ;
			if (temp.length() < 2) {
				temp = '0' + temp ;
			} else if (temp.length() > 2) {
				temp = temp.substring(temp.length() - 2) ;
			}
			pdu8bit += temp ;
		}
		
		return pdu8bit.toUpperCase() ;
	}
	
	/**
	 * Each digit pair becomes one signed byte, so "ff" gives -1. An odd length is rejected before
	 * any parsing.
	 */
	public static byte[] hexToBits(String hexStr){
		int len = hexStr.length() ;
		if (len % 2 != 0) throw new IllegalArgumentException() ;
		
		byte[] bs = new byte[len/2] ;
		for(int i = 0; i < len - 1; i += 2) {
			String str = hexStr.substring(i, i+2) ;
			int b = Integer.parseInt(str, 16) ;
			bs[i/2] = (byte) b ;			
		}
		return bs ;		
	}
	
	/**
	 * Left-pads with zeros or keeps the last bitLen bits. For example, (8,"a") gives "00001010".
	 */
	public static String hexToBit(int bitLen, String hexStr){
		String bStr = "" ;
		bStr = Integer.toBinaryString(
				Integer.parseInt(hexStr, 16)) ;
		
		while(bStr.length() < bitLen) {
			bStr = "0" + bStr ;
		}
		
		if(bStr.length() > bitLen)
		{
			bStr = bStr.substring(bStr.length() - bitLen) ;
		}
		
		return bStr ;
	}
	
	public static String hexsToBits(String hexStr){
		StringBuffer sb = new StringBuffer() ;
		for(int i = 0; i < hexStr.length(); i += 2){
			sb.append(
					EncodeUtil.hexToBit(8,
							hexStr.substring(i,i+2)));
		}
		return sb.toString() ;
	}
	
	public static String bytesToHex(byte[] bs){
		StringBuffer re ;
		re = new StringBuffer() ;
		String curS = "" ;
		int len = bs.length ;
		for(int i = 0; i < len; i ++){
			// Adding 256 maps a negative byte to 128 to 255, so every value prints as at most two
			// digits: -1 gives "FF".
			if(bs[i] >= 0) {
				curS = Integer.toHexString(bs[i]) ;
			} else {
				curS = Integer.toHexString(bs[i] + 256) ;
			}
			
			if(curS.length() < 2) {
				re.append("0") ;
				re.append(curS) ;
			} else if(curS.length() == 2) {
				re.append(curS) ;
			} else {
				re.append(curS.substring(0,2)) ;
			}			
		}
		return re.toString().toUpperCase() ;
	}

	/**
	 * XORs all chars together: "AB" gives 0x41 ^ 0x42, which is 0x03. An empty string throws at
	 * charAt(0).
	 */
	public static char getCheckSumXOR(String sourceString)
	{
		int length = sourceString.length();
		char ch =   sourceString.charAt(0);
		for(int i=1; i<length; i++)
		{
			ch = (char) (ch ^ sourceString.charAt(i));
		}
		return ch;	
	}
	
	/**
	 * Only pads. A number longer than len is returned whole.
	 */
	public static String parseIntToStr(int values,int len)
	{
		String ch = values+"";
		while(ch.length() < len )
			ch = "0" + ch;	
		return ch;		
	}
}
