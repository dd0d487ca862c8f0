/*
 * Converts between text and the hex-string SMS PDUs used with AT commands. The submit builders
 * encode the message as packed GSM 7-bit, UTF-16BE/UCS-2 or 8-bit hex and nibble-swap the phone
 * number. They join both with fixed header fields and wrap the hex as an AT+CMGS command that
 * carries an octet count and ends in Ctrl-Z. The deliver parsers cut a received PDU at fixed or
 * length-derived offsets, unswap the sender digits, rebuild the timestamp as 20yy-MM-dd HH:mm:ss
 * and choose a decoder by the data coding value 00, 04 or 08. The logger is the only shared state;
 * many methods catch exceptions and return null, false or "" instead of throwing, so callers must
 * check results.
 */
package com.zentetec.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.jboss.logging.Logger;

public final class PduCodec
{
	/**
	 * Selectors compared with buildSubmit's encoding argument; any other value makes it write ""
	 * and return false.
	 */
	public static final short UCS2_ENCODING = 1;
	public static final short GSM7_ENCODING = 0;

	/**
	 * Shared by the catch blocks, which log the exception and fall back to null or false.
	 */
	private static Logger log = Logger.getLogger(PduCodec.class);
	
	/**
	 * Packs 7-bit characters into octets returned as uppercase hex: each octet takes the current
	 * character shifted right by leftShift, with the low bits of the next character shifted into
	 * its top. For "AB", 0x41 | (0x42 << 7) keeps 0x41, then the last character gives 0x42 >>> 1 =
	 * 0x21, so the result is "4121". The empty string gives "", and null input is logged and gives
	 * null.
	 */
	private static String packGsm7(String gsm7Str)
	{
		
    	try {
    		long startTime=System.currentTimeMillis();   //获取开始时间
			String hex = "";
			char hexByte1, hexByte2;
			int index = 0;
			int length = gsm7Str.length();
			int leftShift = 0;
			for (int pos = 0; pos < length; pos++) {
				if (pos < (length - 1)) {
					// 右移
					hexByte1 = (char) (gsm7Str.charAt(pos) >>> leftShift);
					// 左移
					hexByte2 = (char) (gsm7Str.charAt(pos + 1) << (7 - leftShift));
					// 只取低8位(GSM7最高位默认为0)
					hexByte1 = (char) ((hexByte1 | hexByte2) & 0xff);
				} else {
					// 只需右移
					hexByte1 = (char) (gsm7Str.charAt(pos) >>> leftShift);
					// 只取低7位(GSM7最高位默认为0)
					hexByte1 = (char) (hexByte1 & 0x7f);
				}
				String hexStr = Integer.toString(hexByte1, 16).toUpperCase();
				// 十六进制字符不够两位补零(GSM7编码时只需考虑此种情况)
				for (int i = hexStr.length(); i < 2; i++) {
					hexStr = '0' + hexStr;
				}
				hex += hexStr;
				// 获取左移位数
				leftShift = (leftShift + 1) % 7;
				// leftShift cycles 0 to 6; when it wraps to 0, the octet just written held the
				// next character shifted left by one, all seven of its bits, so pos skips that
				// character and eight characters fill seven octets.
				if (leftShift == 0) {
					pos++;
				}
			}
			long endTime=System.currentTimeMillis(); //获取结束时间
			// Prints the elapsed time to standard output on every call, not through the logger.
			System.out.println("cost times: "+(endTime - startTime)+" ms");     //输出程序运行时间
			return hex;
    	} catch (Exception e) {
    		log.error(e);
    		return null;
    	}		
	}

    /**
     * Unpacks a hex string of packed septets into characters, reading one octet per two hex
     * digits, so "4121" gives "AB" and "" gives "". The hex length must be even, otherwise the
     * substring runs past the end and the method logs and returns null.
     */
    private static String unpackGsm7(String s) {
        try {
		int m = 0;
		int mm = 0;
		int zz = 0;
		int n = 0;
		int nn = 0;
		String res = "";
		String strTmp = "";
		int iData = 0;
		int iStart = 0;
		int iP = 0;
		int iC = 0;
		int iCh = 0;

		while (iStart < s.length()) {
			iData = Integer.parseInt(s.substring(iStart, iStart + 2), 16); // 每次置入2字符
			iP = iC % 7; // Renew iP
			// Shifting by iP + 1 splits the octet: the low byte shifted right by one holds the
			// bits of the current character, and the high byte is the carry kept in zz for the
			// next one. For 0x21 at iP 1, iData becomes 0x84, giving character 0x42 with carry 0.
			iData <<= (iP + 1); // 移位
			// At the first octet of each group of seven, the carry from the previous octet is a
			// whole character. It is appended here, or after the last octet, and only when it is
			// nonzero.
			if (iP == 0) {
				if (zz != 0)
					strTmp += (char) (zz & 0xFF);
				iCh = (iData & 0x00FF) >>> 1;
				zz = (iData & 0xFF00) >>> 8;
				strTmp += (char) (iCh & 0xFF);
			} else
				strTmp += (char) (((iData & 0x00FF) >>> 1) | zz);
			zz = (iData & 0xFF00) >>> 8;
			iStart += 2; // 移至下一字符
			iC++; // 获得下一字符
		}
		if (zz != 0)
			strTmp += (char) (zz & 0xFF);

		return strTmp;
	    } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

	/**
	 * 把字符串信息对应的Unicode编码转换成十六进制字符串
	 * 
	 * @return 返回由Unicode值组成的字符串
	 */
    public static String toUnicodeHex(String str) {
        try {
	    String result = "";
	    int imax = str.length();
	    for (int i = 0; i < imax; i++) {
		// 把Unicode编码转换成字符串
		String tmp = Integer.toHexString((int) str.charAt(i));
		tmp = tmp.toUpperCase();
		int len = tmp.length();
		for (int k = 0; k < 4 - len; k++) {
		    tmp = "0" + tmp;
		}
		result += tmp;
	    }
	    return result;
	    
    	} catch (Exception e) {
    		return null;
    	}
	
    }

	/**
	 * 把十六进制字符串信息对应的Unicode编码转换成字符串数组，并组合成完整的字符串
	 * 
	 * @return 返回合成好的字符串
	 */
    public static String fromUnicodeHex(String sourceString) {
	// 十六进制字符串信息
    	try {
			int len = sourceString.length() / 4;
			String result = "";
			for (int i = 0; i < len; i++) {
			// 每4位十六进制字符对应一个Unicode字符
			char ch = (char) Integer.parseInt(sourceString.substring(
					i * 4, i * 4 + 4), 16);
	
			result += ch;
			}
	
			return result;
		} catch (Exception e) {
            log.error(e);
            return null;
        }
    }

	/**
	 * Swaps each digit pair; mode 10 pads an odd input with F first,
	 * mode 11 drops the trailing padding digit afterwards.
	 */
	private static String swapDigits(int mode, String digits) {
		try {
			EditableString holder = new EditableString();
			// Padding an odd-length number makes it even, so length / 2 rounds of the loop cover
			// every digit; "12345" becomes "12345F" and yields three swapped pairs.
			if (mode == 10) {
				String out = "";
				holder.text = digits;
				int length = holder.text.length();
				if (length % 2 != 0) {
					holder.text = holder.text + 'F';
					length++;
				}
				for (int i = 0; i < length / 2; i++) {
					String pair = holder.cut(0, 2);
					out += pair.charAt(1);
					out += pair.charAt(0);
				}
				return out;
			}
			// Drops the last character only when it is the F pad of an odd-length number.
			// Modes other than 10 and 11 return "".
			if (mode == 11) {
				String out = "";
				holder.text = digits;
				int length = holder.text.length();
				// length / 2 rounds down here, so the last digit of an odd-length input is left
				// out of the output.
				for (int i = 0; i < length / 2; i++) {
					String pair = holder.cut(0, 2);
					out += pair.charAt(1);
					out += pair.charAt(0);
				}
				return out.endsWith("F") ? out.substring(0, out.length() - 1) : out;
			}
			return "";
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * 按编码方式生成AT+CMGS提交命令，结果写入result
	 */
	public static boolean buildSubmit(int encoding, String phone, String message, EditableString result) {
		try {
			String address = swapDigits(10, phone);
			if (encoding == GSM7_ENCODING) {
				// The length octet counts characters; a count above 255 keeps only its last two
				// hex digits, so 300 (0x12C) becomes "2C".
				String lenHex = Integer.toHexString(message.length()).toUpperCase();
				if (lenHex.length() > 2) {
					lenHex = lenHex.substring(lenHex.length() - 2, lenHex.length());
				}
				if (lenHex.length() == 1) {
					lenHex = "0" + lenHex;
				}
				String enStr = packGsm7(message);
				String header = "0001030D9168" + address + "0000";
				String body = header + lenHex + enStr;
				// Results of 100 or more keep all three digits here; only a single digit is
				// padded.
				String tmpLength = Integer.toString(body.length() / 2 - 1, 10).toUpperCase();
				if (tmpLength.length() == 1) {
					tmpLength = "0" + tmpLength;
				}
				String command = "AT+CMGS=" + tmpLength + '\r';
				String data = body + '\032';
				result.text = command + data;
				return true;
			}
			if (encoding == UCS2_ENCODING) {
				String enStr = toUnicodeHex(message);
				// Each UTF-16 unit is four hex digits, so the length octet is two per character;
				// more than 127 characters exceed 255 and are cut to two digits as above.
				String lenHex = Integer.toHexString(enStr.length() / 2).toUpperCase();
				if (lenHex.length() > 2) {
					lenHex = lenHex.substring(lenHex.length() - 2, lenHex.length());
				}
				if (lenHex.length() == 1) {
					lenHex = "0" + lenHex;
				}
				String header = "0001030D9168" + address + "0008";
				String body = header + lenHex + enStr;
				String tmpLength = Integer.toString(body.length() / 2 - 1, 10).toUpperCase();
				if (tmpLength.length() == 1) {
					tmpLength = "0" + tmpLength;
				}
				String command = "AT+CMGS=" + tmpLength + '\r';
				String data = body + '\032';
				result.text = command + data;
				return true;
			}
			result.text = "";
			return false;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	/**
	 * 解析SMS-DELIVER PDU，结果写入sender、timestamp、content
	 */
	public static boolean parseDeliver(String pdu, EditableString sender, EditableString timestamp, EditableString content) {
		try {
			EditableString holder = new EditableString(pdu);
			sender.text = swapDigits(11, holder.substring(26, 12));
			String dcs = holder.substring(38, 4);
			timestamp.text = parseTimestamp(holder.substring(42, 14));
			// TP_UDL must be valid hex
			Integer.valueOf(holder.substring(56, 2), 16).toString();
			String userData = holder.text.substring(58);
			content.text = "";
			// dcs is parsed as one hex number; non-hex dcs throws here and the method returns
			// false.
			if (Integer.parseInt(dcs, 16) == 0) {
				content.text = unpackGsm7(userData);
				return true;
			}
			if (Integer.parseInt(dcs, 16) == 4) {
				content.text = FormatUtil.hexToString(userData);
				return true;
			}
			if (Integer.parseInt(dcs, 16) != 8) {
				return false;
			}
			content.text = fromUnicodeHex(userData);
			return true;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	/**
	 * 把半字节交换的时间戳转换为 20yy-MM-dd HH:mm:ss
	 */
	private static String parseTimestamp(String scts) {
		try {
			EditableString holder = new EditableString(scts);
			String tmp = holder.substring(0, 2);
			String year = tmp.substring(1) + tmp.substring(0, 1);
			tmp = holder.substring(2, 2);
			String month = tmp.substring(1) + tmp.substring(0, 1);
			tmp = holder.substring(4, 2);
			String day = tmp.substring(1) + tmp.substring(0, 1);
			tmp = holder.substring(6, 2);
			String hour = tmp.substring(1) + tmp.substring(0, 1);
			tmp = holder.substring(8, 2);
			String minute = tmp.substring(1) + tmp.substring(0, 1);
			tmp = holder.substring(10, 2);
			String second = tmp.substring(1) + tmp.substring(0, 1);
			return "20" + year + '-' + month + '-' + day + ' ' + hour + ':' + minute + ':' + second;
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * 把字符串每个字符转换成两位十六进制
	 */
	protected String charsToHex(String str) {
		try {
			String hex = "";
			for (int i = 0; i < str.length(); i++) {
				String tmp = Integer.toHexString(str.charAt(i));
				if (tmp.length() < 2) {
					tmp = '0' + tmp;
				}
				hex += tmp;
			}
			return hex.toUpperCase();
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}
    
	// make up gsm7 pdu
	protected String encodeGsm7(String gsm7Str) {
		long startTime=System.currentTimeMillis();   //获取开始时间
		String hex = "";
		String source[] = new String[gsm7Str.length()];
		// Get 7bit binary
		for (int i = 0; i < gsm7Str.length(); i++) {
			String binStr = Integer.toBinaryString(gsm7Str.charAt(i));
			int length = binStr.length();
			for (int j = 0; j < 7 - length; j++) {
				binStr = '0' + binStr;			
			}
			source[i] = binStr;
		}
		// padding
		String complete = "";
		// leftShift counts octets written so far; only the last-group branch reduces it modulo 7.
		for (int i = 0, leftShift = 0; i < source.length; i++) {
			if (i == (source.length - 1)) {
				// 最后一组
				String tmp;
				// The last character contributes its first 7 - leftShift % 7 bits, zero-filled on
				// the left to eight.
				if (leftShift >= 7) {
					int padding = 7 - leftShift % 7;
					tmp = source[i].substring(0, padding);
				}else{
					tmp = source[i].substring(0, 7 - leftShift);
				}
				int length = tmp.length();
				for (int j = 0; j < 8 - length; j++) {
					tmp = '0' + tmp;
				}
				complete = tmp;
			} else {
				int last;
				// I know the following equation must meet the condition (>=0 && <= 7)
				last = 7 - (leftShift + 1) % 7;
				if (last != 7) {
					complete = source[i + 1].substring(last) + source[i];
				} else {
					complete = source[i + 1] + source[i];
					i++;
				}
			}
			if (complete.length() > 8) {
				complete = complete.substring(0, 8);
			}	
			String hexStr = Integer.toHexString(Integer.parseInt(complete, 2));
			// An eight-bit value gives one or two hex digits, so one added zero is enough.
			if (hexStr.length() != 2) {
				hexStr = '0' + hexStr;
			}
			hex += hexStr.toUpperCase();
			leftShift++;
		}
		long endTime=System.currentTimeMillis(); //获取结束时间
		System.out.println("cost times: "+(endTime - startTime)+" ms");     //输出程序运行时间
		return hex;
	}

	/**
	 * 得到16进制表示的十进制字符，每个字符占两位。高位补零
	 * 
	 * @param value
	 *            需要转换的十进制字符(0-255)
	 * @return 返回16进制字符表示的值，每个字符占两位
	 */
    protected static String toHexByte(int value) {
    	try {
			String res = "";
			res = Integer.toHexString(value);
			if (res.length() < 2)
			    res = '0' + res;
			res = res.toUpperCase();
			return res;
    	} catch (Exception e) {
            log.error(e);
            return null;
        }
    }

	/**
	 * 把字符串信息对应的GBK编码转换成十六进制字符串
	 * 
	 * @param content
	 *            需要转换的字符串信息
	 * @return 返回由GBK值组成的字符串
	 */
    protected static String gbkToHex(String content) {
	byte buf[] = null;
	try {
	    buf = content.getBytes("GBK");
	} catch (Exception e) {
	    e.printStackTrace();
	    return "";
	}
	String res = "";
	String current = "";
	for (int i = 0; i < buf.length; i++) {
	    // Integer.toHexString widens a negative byte with its sign, so 0xC4 comes back as
	    // "ffffffc4" and is cut to two digits, while a small byte needs a leading zero; each GBK
	    // byte ends as two uppercase digits.
	    current = Integer.toHexString(buf[i]);
	    if (current.length() < 2) {
		current = '0' + current;
	    } else if (current.length() > 2) {
		current = current.substring(current.length() - 2);
	    }		// Keep only the low byte.
	    res = res + current;
	}
	res = res.toUpperCase();
	return res;
    }

	/**
	 * 把十六进制字符串信息对应的UTF编码转换成字符串数组，并组合成完整的字符串
	 * 
	 * @param content
	 *            十六进制字符串信息
	 * @return 返回合成好的UTF-16的字符串
	 */
    public String hexToUtf16(String content) {
	int len = content.length() / 2;
	// 定义字节数组
	byte bb[] = new byte[len];
	int begin = 0;
	for (int i = 0; i < len; i++) {
	    // 把每2位字符串放入字节数组bb，使其符合UTF-16BE编码
	    int value = Integer.parseInt(content.substring(begin, begin + 2), 16);
	    // Maps 0x80 to 0xFF onto -128 to -1, the signed value the byte holds.
	    if (value > 0x7F) {
		value -= 256;
	    }
	    bb[i] = (byte) value;
	    begin += 2;
	}
	String str = "";
	try {
	    // 把字节数组按照UTF-16BE编码转换成字符串
	    str = new String(bb, "UTF-16BE");
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	}
	return str;
    }

	/**
	 * 把字符串信息对应的UTF-16BE编码转换成十六进制字符串
	 * 
	 * @param content
	 *            需要转换的字符串信息
	 * @return 返回由UTF-16BE值组成的字符串
	 */
    public static String utf16ToHex(String content) {
	byte buf[] = null;
	try {
	    buf = content.getBytes("UTF-16BE");
	} catch (Exception e) {
	    e.printStackTrace();
	    return "";
	}
	String res = "";
	String current = "";
	for (int i = 0; i < buf.length; i++) {
	    current = Integer.toHexString(buf[i]);
	    if (current.length() < 2) {
		current = '0' + current;
	    } else if (current.length() > 2) {
		current = current.substring(current.length() - 2);
	    }		// Keep only the low byte.
	    res = res + current;
	}
	res = res.toUpperCase();
	return res;
    }

    /**
	 * 英文信息-Gsm7编辑PDU流水。
	 */
	public static String buildGsm7Submit(String phone, String message) {
	    try {
			StringBuffer pdu = new StringBuffer();
			// change to gsm hex
			String enStr = packGbkGsm7(message);
		    pdu.append("0001030D9168");
		    pdu.append(encodeAddress(phone));
		    pdu.append("0000");
		    pdu.append(toHexByte(message.length()));
		    pdu.append(enStr);
			// gen logic number
			String tmpLength = Integer.toString((pdu.toString().length())/2 - 1, 10);
			// 添加头信息 理论最多添加2个占位符,太多会造成提交过长
			if (tmpLength.length() < 2) {
			    tmpLength = '0' + tmpLength;
			} else if (tmpLength.length() > 2) {
				// 过长返回空串
				return "";
			}
			// The count was taken before these inserts, so the command prefix is not part of it;
			// inserting at 0 in reverse order yields "AT+CMGS=" + count + '\r'.
			pdu.insert(0, '\r');
			pdu.insert(0, tmpLength);
			pdu.insert(0, "AT+CMGS=");
	
			pdu.append('\032');
	
			return pdu.toString();
	    } catch (Exception e) {
            log.error(e);
            return null;
        }
	    
	}
    
	/**
	 * unpack gsm7 stream
	 */
	protected String decodeGsm7(String gsm7Str) {
        try {
		long startTime=System.currentTimeMillis();   //获取开始时间
		
		int m = 0;
		int mm = 0;
		int zz = 0;
		int n = 0;
		int nn = 0;
		String res = "";
		String strTmp = "";
		int iData = 0;
		int iStart = 0;
		int iP = 0;
		int iC = 0;
		int iCh = 0;

		while (iStart < gsm7Str.length()) {
			iData = Integer.parseInt(gsm7Str.substring(iStart, iStart + 2), 16); // 每次置入2字符
			iP = iC % 7; // Renew iP
			iData <<= (iP + 1); // 移位
			if (iP == 0) {
				if (zz != 0)
					strTmp += (char) (zz & 0xFF);
				iCh = (iData & 0x00FF) >>> 1;
				zz = (iData & 0xFF00) >>> 8;
				strTmp += (char) (iCh & 0xFF);
			} else
				strTmp += (char) (((iData & 0x00FF) >>> 1) | zz);
			zz = (iData & 0xFF00) >>> 8;
			iStart += 2; // 移至下一字符
			iC++; // 获得下一字符
		}
		if (zz != 0)
			strTmp += (char) (zz & 0xFF);
		
		long endTime=System.currentTimeMillis(); //获取结束时间
		System.out.println("cost times: "+(endTime - startTime)+" ms");     //输出程序运行时间

		return strTmp;
		
        } catch (Exception e) {
            log.error(e);
            return null;
        }
	}
	
	/**
	 * unpack gsm7 stream
	 */
	protected String decodeGsm7Packed(String s) {
		int m = 0;
		int mm = 0;
		int zz = 0;
		int n = 0;
		int nn = 0;
		String res = "";
		String strTmp = "";
		int iData = 0;
		int iStart = 0;
		int iP = 0;
		int iC = 0;
		int iCh = 0;
		// gsm7 *8
		int buff[] = new int[s.length() / 2];
		for(int i = 0;i < s.length();i += 2){
			String u = s.substring( i, i + 2);
			buff[i / 2] = Integer.parseInt(u, 16);
		}
		int top = 0;
		int bottom = 0;
		String msg = "";
		boolean groupStart = true;
		for(int i = 0;i < buff.length - 1;i++){
			// Get the MS
			int gain = (i + 1) % 7;
			top = buff[i] << gain;
			top = top >>> 8;
			// Get the LS
			if(groupStart){
				msg += (char)(buff[i] & 0x7F);
				groupStart = false;
			}
			// gain 0 marks the seventh octet of a group: its top seven bits form a whole
			// character, and the next octet starts a new group whose first character is its low
			// seven bits.
			if(gain == 0){
				bottom = buff[i] & 0x01;
				msg += (char)(buff[i]>>>1);
				groupStart = true;
			}else{
				bottom = buff[i + 1] << gain;
				msg += (char)((bottom | top) & 0x7F);
			}
		}
		return msg;
	}
	
	/**
	 * unpack gsm7 stream
	 */
	protected String decodeGsm7Stream(String s) {
	long startTime=System.currentTimeMillis();   //获取开始时间
		int m = 0;
		int mm = 0;
		int zz = 0;
		int n = 0;
		int nn = 0;
		String res = "";
		String strTmp = "";
		int iData = 0;
		int iStart = 0;
		int iP = 0;
		int iC = 0;
		int iCh = 0;
		int top = 0;
		int bottom = 0;
		String msg = "";
		int count = 1;
		// Each step reads an octet and the one after it, so the last octet is only read as src2; its
		// own character is taken after the loop. For "4121", gain 1 emits 0x41 & 0x7F, and
		// 0x21 << 1 = 0x42 gives 'B'.
		for(int i = 0;i < s.length() - 2;i += 2){
			int src = Integer.parseInt(s.substring(i, i + 2), 16);
			int src2 = Integer.parseInt(s.substring(i + 2, i + 4), 16);
			// Get the MS
			int gain = count % 7;
			// top is the gain high bits of src, which are the low bits of the character that src2
			// completes.
			top = src << gain;
			top = top >>> 8;
			// Get the LS
			if(gain == 1){
				msg += (char)(src & 0x7F);
			}
			// At gain 0 the top seven bits of src are a whole character and src2 is not used.
			if(gain == 0){
				msg += (char)(src>>>1);
			}else{
				bottom = src2 << gain;
				msg += (char)((bottom | top) & 0x7F);
			}
			count++;
		}
		// A last octet at gain 1 holds a whole character in its low seven bits; at gain 0 its top
		// seven bits are one, unless they are the zero padding after a seven-character group.
		if (s.length() >= 2) {
			int last = Integer.parseInt(s.substring(s.length() - 2), 16);
			if (count % 7 == 1) msg += (char)(last & 0x7F);
			if (count % 7 == 0 && (last >>> 1) != 0) msg += (char)(last >>> 1);
		}
		long endTime=System.currentTimeMillis(); //获取结束时间
		System.out.println("cost times: "+(endTime - startTime)+" ms");     //输出程序运行时间
		return msg;
	}
	
	/**
	 * Swaps each digit pair, padding an odd-length number with F.
	 */
	private static String encodeAddress(String in)
	{
		try {
		if ((in.length() % 2) != 0) {
		    in += "F";
		}
		String out = "";
		String temp = "";
	
		for (int i = 0; i < in.length(); i += 2) {
		    temp = in.substring(i, i + 2);
		    out += temp.charAt(1);
		    out += temp.charAt(0);
		}
	
		return out;
		} catch (Exception e) {
            log.error(e);
            return null;
        }
	}

	/**
	 * unicode
	 */
    public static String buildUcs2Submit(String phone, String message) {
		try {
			StringBuffer pdu = new StringBuffer();
			int messageLength = message.length();
			String enStr = utf16ToHex(message);
	    	pdu.append("0001030D9168");
		    pdu.append(encodeAddress(phone));
		    pdu.append("0008");
		    pdu.append(toHexByte(messageLength * 2));
		    pdu.append(enStr);
			// 添加头信息 .理论最多添加2个占位符,太多会造成提交过长
			String tmpLength = Integer.toString((pdu.toString().length())/2 - 1, 10);
	
			if(tmpLength.length() < 2) {
				tmpLength = '0' + tmpLength;
			}
			pdu.insert(0, '\r');
			pdu.insert(0, tmpLength);
			pdu.insert(0, "AT+CMGS=");
	
			pdu.append('\032');
			return pdu.toString();
		} catch (Exception e) {
            log.error(e);
            return null;
        }
	}
    
    /**
	 * ASCII编辑PDU流水
	 */
	// 强制ASCII编码，非GSM7编码
	public static String buildEightBitSubmit(String phone, String message) {
	    try {
			StringBuffer pdu = new StringBuffer();
			// 转为Hex流水
			String enStr = FormatUtil.stringToHex(message).toString();
		    pdu.append("0001030D9168");
		    pdu.append(encodeAddress(phone));
		    pdu.append("0004");
		    pdu.append(toHexByte(enStr.length() / 2));
		    pdu.append(enStr);
			// 添加头信息 .理论最多添加2个占位符,太多会造成提交过长
			String tmpLength = Integer.toString((pdu.toString().length())/2 - 1, 10);
			if (tmpLength.length() < 2) {
			    tmpLength = '0' + tmpLength;
			} else if (tmpLength.length() > 2){
				// 过长返回空串
				return "";
			}
			pdu.insert(0, '\r');
			pdu.insert(0, tmpLength);
			pdu.insert(0, "AT+CMGS=");
	
			pdu.append('\032');
			return pdu.toString();
		} catch (Exception e) {
            log.error(e);
            return null;
        }
	}
    
	/**
	 * pack gbk bytes into a gsm7 hex stream
	 */
	protected static String packGbkGsm7(String content) {
		long startTime=System.currentTimeMillis();   //获取开始时间
		String res = "";
		String current = "";
		try {
		    byte[] tmp_buf = content.getBytes("GBK");
		    byte tmp    = 0;
		    byte tmp1    = 0;
		    byte tmp2    = 0;
		    byte current_byte  = 0;
		    // transform gbk to hex stream
		    int count = 1;
		    for (int i = 0; i < tmp_buf.length ; i++)
		    {
		    	if (i == (tmp_buf.length - 1)) {
		    		tmp = tmp_buf[i];
		    		// count - 1 is below 7 in the else branch, so both branches shift by (count -
		    		// 1) % 7.
		    		if (count > 7) {
		    			current_byte  = (byte) (tmp >>> ((count - 1) % 7));
		    		}else{
		    			current_byte  = (byte) (tmp >>> (count - 1));
		    		}
	    			current = Integer.toHexString(current_byte & 0xFF);
				if (current.length() != 2) {
				    current = '0' + current;
				}
				current = current.toUpperCase();
				res += current;
				break;
		    	}
		    	tmp1 = tmp_buf[i];
		    	tmp2 = tmp_buf[i + 1];
		    	// At the seventh octet of a group, the next byte's seven bits fit entirely after
		    	// the one remaining bit of tmp1, so i skips that byte and a new group begins.
		    	if (count%7 == 0) {
		    		// 原高1位作底，新低6位作高
		    		current_byte  = (byte) (((tmp2 << 1)&0xFF) | ((tmp1 >>> 6)&0xFF));
		    		i++;
		    	}else{
		    		current_byte  = (byte) (((tmp2 << (8 - (count%7)))&0xFF) | ((tmp1 >>> ((count - 1)%7))&0xFF));
		    	}
		    	current = Integer.toHexString(current_byte & 0xFF);
			if (current.length() != 2) {
			    current = '0' + current;
			}
			current = current.toUpperCase();
			res += current;
			count++;
		    }
		} catch (UnsupportedEncodingException e) {
		// Return empty string
		return "";
		}
		long endTime=System.currentTimeMillis(); //获取结束时间
		System.out.println("cost times: "+(endTime - startTime)+" ms");     //输出程序运行时间
		return res;
	}

	/**
	 * Swaps each digit pair back and drops the trailing padding digit.
	 */
    protected String unswapDigits(String phone) {
	String out = "";
	String temp = "";

	for (int i = 0; i < phone.length(); i += 2) {
	    temp = "";
	    temp += phone.substring(i, i + 2).charAt(1);
	    temp += phone.substring(i, i + 2).charAt(0);
	    out += temp;
	}
	// Drops the last character only when it is the F pad of an odd-length number: "3108108300F0"
	// gives "13800138000".
	if (out.endsWith("F"))
	    out = out.substring(0, out.length() - 0x01);

	return out;
    }

	/**
	 * Decodes a nibble-swapped timestamp to 20yy-MM-dd HH:mm:ss.
	 */
    protected String decodeTimestamp(String time) {
	// year month day hour Minute Second
	String[] separator = {"-", "-", " ", ":", ":"};
	String tmp = "";
	String stamp = "";
	int imax = 0;
	if(time.length() != 14) {
	    return null;
	} else {
	    imax = 12;
	}
	for (int i = 0, j = 0; i < imax; i = i + 2, j++) {
	    tmp = time.substring(i, i + 2);
	    stamp += tmp.substring(1);
	    stamp += tmp.substring(0, 1);
	    if(j < 5){
		stamp += separator[j];
	    }
	}
	time = "20" + stamp;
	return time;
    }

	/**
	 * Decodes a hex stream of 8-bit characters.
	 */
    protected String hexToLatin1(String hexStr) {
	String result = "";
	for (int i = 0; i < hexStr.length() ; i = i + 2) {
	    result += (char) Integer.parseInt(hexStr.substring(i, i + 2), 16);
	}
	try {
	    byte[] bytes = result.getBytes("ISO-8859-1");
	    result = new String(bytes);
	} catch (Exception e) {
	    return null;
	}
	return result;
    }

	/**
	 * TPDU package info
	 */
    public StringTriple parseDeliverPdu(String pdu) {
	// TP-DA
	String sender = unswapDigits(pdu.substring(26, 26 + 12));
	// TP_DCS
	String encoding = pdu.substring(40, 40 + 2);
	// TP_SCTS
	String timestamp = decodeTimestamp(pdu.substring(40 + 2, 40 + 2 + 14));
	// TP_UDL
	String userLen = pdu.substring(56, 56 + 2);
	// Content from sms-deliver pdu
	String content = "";
	if(encoding.equals("04")) {
	    content = hexToLatin1(pdu.substring(58, 58 + Integer.parseInt(userLen, 16)*2)); 
	} else if(encoding.equals("00")){
	    content = decodeGsm7Stream(pdu.substring(58, 58 + (Integer.parseInt(userLen, 16) * 7 + 7) / 8 * 2));
	} else if(encoding.equals("08")){
	    content = fromUnicodeHex(pdu.substring(58, 58 + Integer.parseInt(userLen, 16)*2));
	} else{
	    return null;
	}
	return new StringTriple(sender, timestamp, content);
    }

	/**
	 * parse TPDU with message header in package info
	 */
    public StringTriple parseDeliverPduWithHeader(String pdu) {
	String sender = "";
	String encoding = "";
	String content = "";
	String timestamp = "";
	// TP-DA	
	int senderHeader = Integer.parseInt(pdu.substring(20, 22), 16);
	String userLen = "";
	// filt over +cmt: xxxx
	if ((senderHeader % 2) != 0) 
		senderHeader = senderHeader + 1;
	sender = unswapDigits(pdu.substring(24, 24 + senderHeader));
	// TP_DCS
	encoding = pdu.substring(24 + senderHeader + 0x02, 24 + senderHeader + 0x02 + 0x02);

	// TP_SCTS
	timestamp = decodeTimestamp(pdu.substring(24 + senderHeader + 0x02 + 0x02, 24 + senderHeader + 0x02 + 0x02 + 14));

	// TP_UDL
	userLen = pdu.substring(24 + senderHeader + 0x02 + 0x02 + 14, 24 + senderHeader + 0x02 + 0x02 + 14 + 2);
	// Content from sms-deliver pdu
	if(encoding.equals("04")) {
	    content = hexToLatin1(pdu.substring(24 + senderHeader + 0x02 + 0x02 + 14 + 2, 24 + senderHeader + 0x02 + 0x02 + 14 + 2 + Integer.parseInt(userLen, 16)*2)); 
	} else if(encoding.equals("00")){
	    content = decodeGsm7Stream(pdu.substring(24 + senderHeader + 0x02 + 0x02 + 14 + 2, 24 + senderHeader + 0x02 + 0x02 + 14 + 2 + (Integer.parseInt(userLen, 16) * 7 + 7) / 8 * 2));
	} else if(encoding.equals("08")){
	    content = fromUnicodeHex(pdu.substring(24 + senderHeader + 0x02 + 0x02 + 14 + 2, 24 + senderHeader + 0x02 + 0x02 + 14 + 2 + Integer.parseInt(userLen, 16)*2));
	} else{
	    return null;
	}
	return new StringTriple(sender, timestamp, content);
    }

	/**
	 * 把十六进制字符串信息对应的GBK编码转换成字符串
	 * 
	 * @param content
	 *            十六进制字符串信息
	 * @return 返回合成好的字符串
	 */
    public static String hexToGbk(String content) {
	ArrayList buf = new ArrayList();
	int len = content.length();
	byte current  = 0;
	byte buf_byte[] = null;
	for (int i = 0; i < len; i = i + 2)
	{
	    current = (byte) Integer.parseInt(content.substring(i, i + 2), 16);
	    if(current < 128){
		buf.add(new Byte(current));
	    } else {
		buf.add(new Byte((byte) (current - 256)));
	    }
	}
	Byte[] tmp = new Byte[buf.size()];
	buf.toArray(tmp);
	buf_byte = new byte[tmp.length];
	for (int i = 0; i < tmp.length; i++)
	{
	    buf_byte[i] = tmp[i].byteValue();
	}
	String result = "";
	try
	{
	    result = new String(buf_byte, "GBK");
	} catch (UnsupportedEncodingException e)
	{
	    e.printStackTrace();
	}
	return result;
    }

}
