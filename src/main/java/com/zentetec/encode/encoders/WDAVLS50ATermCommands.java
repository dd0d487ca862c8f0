/*
 * Builds the frames sent to the terminal for each control command. Most builders write the frame
 * as hex digits in this order: a fixed 404050650000 lead-in, the terminal number from idToHex, a
 * sequence number from nextSequenceHex, a command byte, a byte giving the payload size and the
 * payload. A checksum over everything so far and a closing 0D0A follow, and FormatUtil.hexToString
 * then turns the hex into the frame string. The sequence counter is static and shared by every
 * builder, so each frame from any thread takes the next number. buildHeaderCommand instead appends
 * raw characters directly.
 */
package com.zentetec.encode.encoders;

import com.zentetec.termmgr.vo.PhoneOption;
import com.zentetec.termmgr.vo.Region;
import com.zentetec.termmgr.vo.RegionAlarmOption;

import com.zentetec.util.FormatUtil;
import com.zentetec.util.ChecksumUtil;

/**
 * 电子计费仪命令创建类
 */
public class WDAVLS50ATermCommands {

	// 报文流水号
	private static long sequenceCounter = 0;

	/**
	 * 创建定位跟踪命令
	 */
	public static String trackCommand(String terminalID, int intervalSeconds) {
		StringBuffer buffer = new StringBuffer();
		String intervalHex;
		buffer.append("404050650000");
		buffer.append(idToHex(terminalID));
		buffer.append(nextSequenceHex());
		buffer.append("30"); // 1B
		buffer.append("06"); // 1B
		// The halves of the four-digit hex are swapped so the low byte goes first: 200, as 00C8,
		// goes out as C8 00.
		intervalHex = FormatUtil.intToHexPadded(4, intervalSeconds);
		buffer.append(intervalHex.substring(2));
		buffer.append(intervalHex.substring(0, 2));
		buffer.append("FFFF");
		buffer.append("F0");
		buffer.append("00");
		// The checksum covers every hex digit appended so far, header included. It must therefore
		// come after the last payload byte and before the 0D0A terminator.
		buffer.append(ChecksumUtil.sumHexBytes(buffer)); // check
		buffer.append("0D0A");
		return FormatUtil.hexToString(buffer.toString());
	}

	/**
	 * 发送信息内容
	 */
	public static String messageCommand(String terminalID, String content) {
		StringBuffer buffer = new StringBuffer();
		String tmpString = content;
		tmpString = FormatUtil.stringToGbkHex(tmpString);
		buffer.append("404050650000");
		buffer.append(idToHex(terminalID));
		buffer.append(nextSequenceHex());
		buffer.append("32"); // 1B
		// The size byte counts GBK bytes, which is half the hex length. A two-character Chinese
		// text gives 8 hex digits and size 04.
		buffer.append(FormatUtil.intToHexPadded(2, tmpString.length() / 2));
		buffer.append(tmpString);
		buffer.append(ChecksumUtil.sumHexBytes(buffer));
		buffer.append("0D0A");
		return FormatUtil.hexToString(buffer.toString());
	}

	/**
	 * 发送中心下发的消息设置
	 */
	public static String setMessagesCommand(String terminalID, short agreementVersion,
			String[] messages) {// agreementVersion未使用
		String tmpString;
		StringBuffer tmpMsg = new StringBuffer();
		// Each message slot starts with FF, and a null or empty entry leaves only the FF, so slot
		// positions stay aligned. For {"A", null} the payload is FF41FF, three bytes.
		for (int i = 0; i < messages.length; i++) {
			if (null != messages[i] && !messages[i].equalsIgnoreCase("")) {
				tmpString = "FF" + FormatUtil.stringToGbkHex(messages[i]);
				tmpMsg.append(tmpString);
			} else {
				tmpMsg.append("FF");
			}
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("404050650000");
		buffer.append(idToHex(terminalID));
		buffer.append(nextSequenceHex());
		buffer.append("33"); // 1B
		buffer.append(FormatUtil.intToHexPadded(2, tmpMsg.length() / 2));
		buffer.append(tmpMsg);
		buffer.append(ChecksumUtil.sumHexBytes(buffer));
		buffer.append("0D0A");
		return FormatUtil.hexToString(buffer.toString());
	}

	/**
	 * 设置终端ID，tid为4个字节的十六进制串
	 * 
	 * @param terminalID
	 * @param tid
	 * @return
	 */
	public static String setTermIdCommand(String terminalID, String tid) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("404050650000");
		buffer.append(idToHex(terminalID));
		buffer.append(nextSequenceHex());
		buffer.append("35"); // 1B
		buffer.append("04"); // 1B
		// tid is appended as given, so it must already be eight hex digits to match the 04 size
		// byte.
		buffer.append(tid);
		buffer.append(ChecksumUtil.sumHexBytes(buffer));
		buffer.append("0D0A");
		return FormatUtil.hexToString(buffer.toString());
	}

	/**
	 * 设置电子围栏
	 */
	public static String setWarnRegionCommand(String terminalID, int attribute, Region[] regArray,
			RegionAlarmOption option) {
		int length = regArray.length;
		StringBuffer buffer = new StringBuffer();
		StringBuffer regionsHex = new StringBuffer();
		StringBuffer flags = new StringBuffer();
		String regionFlag = ""; // 区域属性：01：内部报警 00：外部报警 11：内外都报警
		String flagsHex;

		// If option matches none of the three values, regionFlag stays empty and used slots add no
		// flag bits.
		if (option.value() == RegionAlarmOption.INWARN.value()) { // 单独内部报警
			regionFlag = "01";
		} else if (option.value() == RegionAlarmOption.OUTWARN.value()) { // 单独外部报警
			regionFlag = "00";
		} else if (option.value() == RegionAlarmOption.ALLWARN.value()) { // 内外都报警
			regionFlag = "11";
		}

		// There are always 15 slots. A used slot gets the chosen flag and four coordinates; an
		// unused slot gets flag 10 and 16 zero bytes. Regions past the fifteenth are not written.
		for (int i = 0; i < 15; i++) {
			if ((i + 1) <= length) { // 最多15个
				flags.append(regionFlag);
				regionsHex.append(coordToHex(regArray[i].north));
				regionsHex.append(coordToHex(regArray[i].west));
				regionsHex.append(coordToHex(regArray[i].south));
				regionsHex.append(coordToHex(regArray[i].east));
			} else {
				flags.append("10");
				regionsHex
						.append("00000000000000000000000000000000"); /* empty regions */
			}
		}

		// The 15 two-bit flags form a 30-bit binary string that fits in an int. One INWARN region
		// gives 01 followed by fourteen 10 pairs.
		flagsHex = FormatUtil.intToHexPadded(8, Integer.parseInt(flags.toString(), 2)); // 二进制标志位转换为8位十六进制
		StringBuffer bufferTmp = new StringBuffer();
		bufferTmp.append(FormatUtil.intToHexPadded(2, regArray.length));
		bufferTmp.append(flagsHex);
		bufferTmp.append(FormatUtil.intToHexPadded(2, attribute));
		bufferTmp.append(regionsHex);

		buffer.append("404050650000");
		buffer.append(idToHex(terminalID));
		buffer.append(nextSequenceHex());
		buffer.append("36"); // 1B
		// F6 is 246, the fixed payload size: the count byte, four flag bytes, the attribute byte
		// and 15 slots of 16 bytes.
		buffer.append("F6");
		buffer.append(bufferTmp);
		buffer.append(ChecksumUtil.sumHexBytes(buffer));
		buffer.append("0D0A");
		return FormatUtil.hexToString(buffer.toString());
	}

	/**
	 * 创建终端报文头
	 */
	public static String buildHeaderCommand(String terminalID) {
		// The ID needs at least 16 characters. A character 0x10, 0x11 or 0x19 at index 14 makes
		// the method return null instead of a header.
		char crossRoadFlag = terminalID.charAt(14);
		String goalTerminalName = terminalID.substring(4, 16);
		if (crossRoadFlag == 0x10 || crossRoadFlag == 0x11 || crossRoadFlag == 0x19) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("@@Pe"); // 报文头表示
		buffer.append((char) 0x00); // 报文选项
		buffer.append((char) 0x00);
		buffer.append(terminalID.substring(6, 10));
		// Because this builder appends raw characters, the sequence hex is converted first, and
		// the checksum is taken over the hex form of the text built so far.
		buffer.append(FormatUtil.hexToString(nextSequenceHex().toString()));
		buffer.append('`');
		buffer.append((char) 0x0C);
		buffer.append(goalTerminalName);
		buffer.append(FormatUtil.hexToString(ChecksumUtil.sumHexBytes(FormatUtil.stringToHex(buffer.toString())).toString()));
		buffer.append((char) 0x0D); // 回车换行
		buffer.append((char) 0x0A); // 回车换行
		return buffer.toString();
	}

	/**
	 * 设置保留，禁止号码
	 */
	public static String setPhoneNumbersCommand(String terminalID, String[] tels,
			PhoneOption option) {
		String tmpString = "";
		StringBuffer buffer = new StringBuffer();
		// Each of the 15 slots is 16 bytes: 55, the phone characters as hex, 0D, then 00 padding.
		// A missing or null entry gives a blank slot. A number longer than 14 characters is
		// neither padded nor cut, so its slot grows past 16 bytes.
		for (int i = 0; i < 15; i++) {
			if (i >= tels.length || tels[i] == null) {
				tmpString = "550D0000000000000000000000000000";
			} else {
				tmpString = "55" + FormatUtil.stringToHex(tels[i]) + "0D";
				while (tmpString.length() < 32)
					tmpString += "00";
			}
			buffer.append(tmpString);
		}
		if (option.value() == PhoneOption.FORBID.value()) {
			buffer.append("FF");
			buffer.append("00");
		} else if (option.value() == PhoneOption.NOLIMITED.value()) {
			buffer.append("01");
			buffer.append("FE");
		} else if (option.value() == PhoneOption.LIMITED.value()) {
			buffer.append("04");
			buffer.append("0F");
		}

		StringBuffer command = new StringBuffer();
		command.append("404050650000");
		command.append(idToHex(terminalID));
		command.append(nextSequenceHex());
		command.append("37");
		// 15 slots of 16 bytes plus the two option bytes make the 242 (0xF2) payload size.
		command.append(FormatUtil.intToHexPadded(2, 0xF2));
		command.append(buffer);
		command.append(ChecksumUtil.sumHexBytes(command));
		command.append("0D0A");
		return FormatUtil.hexToString(command.toString());
	}

	/**
	 * 创建定位指令
	 */
	public static String locateCommand(String terminalID) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("404050650000");
		buffer.append(idToHex(terminalID));
		buffer.append(nextSequenceHex());
		buffer.append("38");
		buffer.append("01");
		buffer.append("00");
		buffer.append(ChecksumUtil.sumHexBytes(buffer));
		buffer.append("0D0A");
		return FormatUtil.hexToString(buffer.toString());
	}

	/**
	 * 创建监听指令
	 */
	public static String listenInCommand(String terminalID, String phoneNumber) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("404050650000");
		buffer.append(idToHex(terminalID));
		buffer.append(nextSequenceHex());
		buffer.append("39");
		// The size byte is the number of characters, so an eleven-digit number gives 0B.
		buffer.append(FormatUtil.intToHexPadded(2, phoneNumber.length()));
		buffer.append(FormatUtil.stringToHex(phoneNumber));
		buffer.append(ChecksumUtil.sumHexBytes(buffer));
		buffer.append("0D0A");
		return FormatUtil.hexToString(buffer.toString());
	}

	/**
	 * 创建超速命令
	 */
	public static String setSpeedLimitCommand(String terminalID, int speedLimit) {
		// Only values above 255 are clamped, to 254, so 300 goes out as FE; 255 itself passes
		// unchanged.
		if (speedLimit > 255) {
			speedLimit = 254;
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("404050650000");
		buffer.append(idToHex(terminalID));
		buffer.append(nextSequenceHex());
		buffer.append("3A");
		buffer.append("02");
		buffer.append(FormatUtil.intToHexPadded(2, speedLimit));
		buffer.append("00");
		buffer.append(ChecksumUtil.sumHexBytes(buffer));
		buffer.append("0D0A");
		return FormatUtil.hexToString(buffer.toString());
	}

	/**
	 * 创建上报标志设置指令
	 */
	public static String setReportFlagsCommand(String terminalID, boolean reportEnable,
			boolean devInfoRequest) {

		String reportFlag = "01";
		String devInfoFlag = "01";

		// For each flag, a true argument sends 00 and false sends 01.
		if (reportEnable) {
			reportFlag = "00";
		}

		if (devInfoRequest) {
			devInfoFlag = "00";
		}

		StringBuffer buffer = new StringBuffer();
		buffer.append("404050650000");
		buffer.append(idToHex(terminalID));
		buffer.append(nextSequenceHex());
		buffer.append("3B");
		buffer.append("02");
		buffer.append(reportFlag);
		buffer.append(devInfoFlag);
		buffer.append(ChecksumUtil.sumHexBytes(buffer));
		buffer.append("0D0A");
		return FormatUtil.hexToString(buffer.toString());
	}

	/**
	 * 创建参数设置协议
	 */
	public static String setParamCommand(String terminalID, String param) {
		String tmpString = param;
		tmpString = FormatUtil.stringToGbkHex(tmpString);
		StringBuffer buffer = new StringBuffer();
		buffer.append("404050650000");
		buffer.append(idToHex(terminalID));
		buffer.append(nextSequenceHex());
		buffer.append("3D"); // 1B
		// As in messageCommand, the size byte is the GBK byte count of the parameter text.
		buffer.append(FormatUtil.intToHexPadded(2, tmpString.length() / 2));
		buffer.append(tmpString);
		buffer.append(ChecksumUtil.sumHexBytes(buffer)); // check
		buffer.append("0D0A");
		return FormatUtil.hexToString(buffer.toString());
	}

	/**
	 * 将输入终端ID转换为十六进制的ID
	 */
	private static String idToHex(String terminalId) {
		long longId;
		// The first character is dropped and the rest is parsed as decimal. For example,
		// "13000000000" gives 3000000000, sent as "B2D05E00". The field is always eight hex digits,
		// the four bytes that the terminal reports its number in; a number too large for them
		// gives "FFFFFFFF". A non-digit throws NumberFormatException.
		longId = Long.parseLong(terminalId.substring(1));
		return FormatUtil.longToHexPadded(8, longId);
	}

	/**
	 * 生成8位十六进制的报文流水号
	 */
	private static synchronized StringBuffer nextSequenceHex() {
		// The number is zero-padded to at least eight hex digits, in the lowercase that
		// Long.toHexString gives. Past ffffffff the string grows beyond eight digits, because the
		// loop only pads.
		sequenceCounter++;
		StringBuffer sb = new StringBuffer();
		sb.append(Long.toHexString(sequenceCounter));
		while (sb.length() < 8) {
			sb.insert(0, "0");
		}
		return sb;
	}

	/**
	 * 将以度为单位的经纬度乘以3600000后转换为8位十六进制值
	 */
	private static String coordToHex(double degrees) {
		// Multiplying by 3,600,000 turns degrees into milliseconds of arc. 180 degrees gives
		// 648,000,000, which fits in an int, and the cast drops any fraction.
		return FormatUtil.intToHexPadded(8, (int) (degrees * 60 * 60 * 1000));
	}

	public static void main(String args[]) {
		// Prints the hex form of a locate frame for a sample eleven-digit number.
		System.out.println(FormatUtil.stringToHex(locateCommand("13000000000")));
	}
}
