package com.zentetec.util;

public class ChecksumUtil {
	/**
	 * 不进行异或，对每个字节对应整数进行相加，
	 * Example: 对01060001F5处理：
	 * 	让 var=0，temp=0x01，var+=temp
	 *     	  temp=0x06，var+=temp
	 *     	  temp=0x00，var+=temp
	 *     	  temp=0x01，var+=temp
	 *     	  temp=0xF5，var+=temp
	 * 最终var=0xFD，不足四位前面补零,得到00fd作为校验值
	 * @param sb 验证的数据
	 * @return 结果
	 */
	public static StringBuffer sumHexBytes(StringBuffer sb) {
		long var = 0;
		String tempStr;
		long temp;
		// Reads two hex digits per byte; an odd-length buffer throws at the last substring.
		for (int index = 0; index < sb.length(); index+=2) {
			tempStr = sb.substring(index,index+2);
			temp = Integer.parseInt(tempStr,16);
			var += temp;
		}
		StringBuffer returnValue = new StringBuffer();
		returnValue.append(Long.toHexString(var));
		// Pads to four digits but never truncates: 258 bytes of FF sum to 0x100FE, giving five
		// digits. Output is lowercase.
		while(returnValue.length() < 4) {
			returnValue.insert(0,"0");
		}
		return returnValue;
	}
	
	/**
	 * 不进行异或，对每个字符对应整数进行相加，
	 * Example: 对F616处理：
	 * 	让 var=0，temp=15，var+=temp
	 *     	  temp=6，var+=temp
	 *     	  temp=1，var+=temp
	 *     	  temp=6，var+=temp
	 * 最终var=28(0x1c),得到1c作为校验值
	 * @param sb 验证的数据
	 * @return 结果
	 */
	public static StringBuffer sumHexDigits(StringBuffer sb) {
		StringBuffer returnValue = new StringBuffer();
		long var = 0;
		for (int index = 0; index < sb.length(); index++) {
			var += Integer.parseInt(sb.substring(index,index+1),16);
		}
		// Not padded: an empty buffer gives "0".
		returnValue.append(Long.toHexString(var));
		return returnValue;
	}
}
