/*
 * Decodes a vehicle terminal's raw frames, held as strings whose chars carry byte values, into
 * TermMsg fields, and builds the acknowledgement frame sent back. doDecode sets the terminal
 * number from chars 6 to 9, marks the message valid, then switches on the protocol char at index
 * 14 to helpers that set the data type, message text, GPS time, coordinates, speed, direction and
 * status. getResponse reuses the same raw positions and a static sequence counter shared by all
 * instances. loadLicense and isMacPermitted override DecoderSupport hooks: one decrypts a bundled
 * license with an RSA public key, the other compares a MAC string with ipconfig output.
 */
package com.zentetec.decode.decoders;

import com.zentetec.decode.DecoderSupport;
import com.zentetec.msg.TermMsg;
import com.license.vo.License;

import com.zentetec.util.FormatUtil;
import com.zentetec.util.ChecksumUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class WDAVLS50ADecoder extends DecoderSupport implements WDAVLS50ADecoderMBean {
	/**
	 * Shared by every decoder instance; nextSequence is its only writer.
	 */
	private static long counter = 0;
	/**
	 * Turns each char into at least two hex digits, joins them and parses the result as base 16,
	 * so chars 0x01 0x02 give "0102" = 258; four chars give at most eight digits, which fits a
	 * long.
	 */
	private long parseHexChars(String hexString) {
		String hexByte = "";
		String ret = "";
		for (int i = 0; i < hexString.length(); i++) {
			hexByte = Integer.toHexString((int)hexString.charAt(i));
			if(hexByte.length()<2)
				hexByte = "0" + hexByte;
			ret += hexByte;
			}
		return Long.parseLong(ret, 16);
		}
	public String parseTermNum(String rawMsg) {
		// Chars 6 to 9 hold the terminal id; a "1" is prefixed, so chars 0x00 0x00 0x30 0x39 give
		// "00003039" = 12345 and the id "112345".
		String hexString = rawMsg.substring(6, 10);
		String termNum = "1"+parseHexChars(hexString);
		return termNum;
	}
	private void decodeSmsReply(TermMsg msg) {
		int contentPos = 26;
		String smsMsg = null;
		// The reply code sits at index 26 of the raw frame.
		switch(msg.getRawMsg().charAt(contentPos)){
		case '0':smsMsg = "按时间间隔跟踪成功";break;
		case '1':smsMsg = "设置灯的状态成功";break;
		case '2':smsMsg = "收到控制中心短信";break;
		case '3':smsMsg = "定制车台固定短信内容成功";break;
		case '4':smsMsg = "设置IP地址成功";break;
		case '5':smsMsg = "设置车台ID号码成功";break;
		case '6':smsMsg = "设置报警区域成功";break;
		case '7':smsMsg = "设置可通话号码成功";break;
		case '8':smsMsg = "按时间间隔跟踪成功";break;
		case '9':smsMsg = "监听成功";break;
		case ':':smsMsg = "设置超速报警速度成功";break;
		case ';':smsMsg = "设置车辆运行方向成功";break;
		case '<':smsMsg = "设置自动控制方式成功";break;
		case '=':smsMsg = "设置语音信息成功";break;
		case '`':smsMsg = "下发确认消息成功";break;
		case '\u0080':smsMsg = "串口透明传输成功";break;
		default:break;
		}
		// unknown reply codes leave the message untouched
		if(smsMsg != null)
			msg.setMsg(smsMsg);
	}
	private void decodeGpsTime(TermMsg msg,String strTime){
		// The year is two chars read big-endian, so 0x01 then 0x02 give 1*256+2 = 258; the
		// remaining five chars are month, day, hour, minute and second.
		int y = strTime.charAt(0)*256+strTime.charAt(1);
		char mn = strTime.charAt(2);
		char day = strTime.charAt(3);
		char hr = strTime.charAt(4);
		char min = strTime.charAt(5);
		char sec=strTime.charAt(6);
		log.debug("Gps Time is:"+y+"-"+(int)mn+"-"+(int)day+" "+(int)hr+":"+(int)min+":"+(int)sec);
		
		// Widths 4 and 2 are passed for the year and the other fields, giving the layout
		// yyyy-MM-dd HH:mm:ss.
		msg.setGpsTime(FormatUtil.intToPaddedString(4, y)+"-"+FormatUtil.intToPaddedString(2, mn)+"-"
				+FormatUtil.intToPaddedString(2, day)+" "+FormatUtil.intToPaddedString(2, hr)+":"+FormatUtil.intToPaddedString(2, min)+":"+FormatUtil.intToPaddedString(2, sec));
	}
	private double decodeCoordinate(String coordString) {
		long dec = parseHexChars(coordString);
		// The raw value counts 1/3,600,000 of a degree, so 0x07270E00 = 120000000 gives 33.333...
		// degrees.
		return (double)dec/(1000*60*60);
		}
	private void decodeStatus(TermMsg msg,String statusStr) {
		// Both status chars become 8-digit binary strings, high byte first, giving one 16-char
		// string where index 15 is the lowest bit of the second char.
		String binStringH = Integer.toBinaryString(statusStr.charAt(0));
		while(binStringH.length() < 8) 
			binStringH = "0"+binStringH;
		String binStringL = Integer.toBinaryString(statusStr.charAt(1));
		while(binStringL.length() < 8) 
			binStringL = "0"+binStringL;
		String binString = binStringH+binStringL;
		log.debug("状态字符串:"+binString);
		// A clear lowest bit makes the fix invalid; otherwise the true value set in doDecode
		// stands.
		if(binString.charAt(15)=='0') msg.setValid(false);
		//input_status_code
		String input_status_code = binString.substring(6,8);
		if(input_status_code.equals("01")){
			msg.setDataType("短信");
			msg.setMsg("车辆入网");
		}
		else if(input_status_code.equals("10")){
			msg.setDataType("短信");
			msg.setMsg("车辆脱网");
		}
	}
	private void decodeLocation(TermMsg msg) {
		String locStr = msg.getRawMsg();
		
		// Fixed layout: time at 16 to 22, latitude 23 to 26, longitude 27 to 30, speed 31,
		// direction 32, status 33 to 34; a shorter frame throws and doDecode catches it.
		decodeGpsTime(msg,locStr.substring(16, 23));
		
		msg.setLatitude(decodeCoordinate(locStr.substring(23, 27)));
		msg.setLongitude(decodeCoordinate(locStr.substring(27, 31)));
		msg.setSpeed(locStr.charAt(31));
		msg.setDirection(locStr.charAt(32));
		decodeStatus(msg,locStr.substring(33, 35));
	}
	private void decodeLocationRepair(TermMsg msg) {
		// Blind-area frames share the live location layout, so they go through the same parser.
		decodeLocation(msg);
	}
	private void decodeTextMessage(TermMsg msg) {
		String termTextString = msg.getRawMsg();
		// The char at 15 is the content length, so 0x05 takes chars 16 to 20.
		char termTextContentLength = termTextString.charAt(15);
		String termTextContent=termTextString.substring(16, 16+termTextContentLength);
		msg.setMsg(FormatUtil.stringToHexCode(termTextContent).trim());
	}
	private void decodeErrorCode(TermMsg msg) {
		int contentPos = 16;
		String errmsg = null;
		// Codes are single bit values; a combination such as 0x03 matches no case.
		switch(msg.getRawMsg().charAt(contentPos)){
			case 0x01:errmsg="校验错";break;
			case 0x02:errmsg="长度错";break;
			case 0x04:errmsg="头尾错误";break;
			case 0x08:errmsg="非法命令（无法识别的协议号）";break;
			case 0x10:errmsg="车载ID号码错误";break;
			case 0xff:errmsg="未知错误";break;
			default:break;
		}
		// unknown error codes leave the message untouched
		if(errmsg != null)
			msg.setMsg(errmsg);
	}
	private void decodeAreaAlarm(TermMsg msg) {
		String rawMsg = msg.getRawMsg();
		// Area number at 16 and direction code at 17; codes other than 0x00, 0x01, 0x10 and 0x11
		// set no text.
		char areaNo = rawMsg.charAt(16);
		char direction = rawMsg.charAt(17);
		switch(direction){
		case 0x00:msg.setMsg("区域:"+(int)areaNo+"-上行出区域报警");break;
		case 0x01:msg.setMsg("区域:"+(int)areaNo+"-上行进入区域报警");break;
		case 0x10:msg.setMsg("区域:"+(int)areaNo+"-下行出区域报警");break;
		case 0x11:msg.setMsg("区域:"+(int)areaNo+"-下行进入区域报警");break;
		default:break;
		}
	}
	private void decodeSetAreaReply(TermMsg msg) {
		String rawMsg = msg.getRawMsg();
		// Code 0x01 is a plain request; 0x02 also carries the area number at 16 and the frame
		// number at 17; any other code sets no text.
		char reqCode = rawMsg.charAt(15);
		if(reqCode==0x01)
			msg.setMsg("请求设置报警区域");
		else if(reqCode==0x02){
			char frameNo = rawMsg.charAt(17);
			char areaNo = rawMsg.charAt(16);
			msg.setMsg("请求设置报警区域:"+(int)areaNo+",的第:"+(int)frameNo+"帧数据");
		}
	}
	private void decodeOverSpeedAlarm(TermMsg msg) {
		// 0x00 reports a robbery alarm and 0x01 an overspeed alarm; other values set nothing.
		char reqCode = msg.getRawMsg().charAt(16);
		if(reqCode==0x00)
			msg.setMsg("劫警");
		else if(reqCode==0x01)
			msg.setMsg("超速报警");
	}
	
	@Override
	public void doDecode(TermMsg msg) {
		try{
			String rawMsg = msg.getRawMsg();
			// A frame shorter than 15 chars throws here, before the terminal number is set.
			char protocol = rawMsg.charAt(14);
			log.debug("The protocol Number is: 0x"+Integer.toHexString((int) protocol));

			msg.setTermNum(parseTermNum(rawMsg));
			// Set before the switch so decodeStatus can clear it for location frames.
			msg.setValid(true);
			switch (protocol) {
			case 0x18:
				msg.setDataType("短信");
				msg.setMsg("定位成功");
				decodeLocation(msg);
				break;
			case 0x11:
				msg.setDataType("定位");
				decodeLocation(msg);
				break;
			case 0x1A:
				msg.setDataType("定位");
				msg.setMsg("盲区补偿数据");
				decodeLocationRepair(msg);
				break;
			case 0x12:
				msg.setDataType("定位");
				decodeLocationRepair(msg);
				break;
			case 0x13:
				msg.setDataType("短信");
				decodeTextMessage(msg);
				break;
			case 0x14:
				msg.setDataType("短信");
				decodeErrorCode(msg);
				break;
			case 0x15:
				msg.setDataType("报警");
				decodeAreaAlarm(msg);
				break;
			case 0x16:
				msg.setDataType("短信");
				decodeSetAreaReply(msg);
				break;
			case 0x17:
				msg.setDataType("报警");
				decodeOverSpeedAlarm(msg);
				break;
			case 0x19:
				msg.setDataType("短信");
				msg.setMsg("请求设置运行方向");
				break;
			case 0x10:
				msg.setDataType("短信");
				decodeSmsReply(msg);
				break;
			case 0x00:
				msg.setDataType("握手");
				msg.setMsg("收到网络测试命令");
				break;
			default:
				msg.setDataType("短信");
				msg.setMsg("未知信息类型，协议号位：0x"+Integer.toHexString(rawMsg.charAt(14)));
				break;
			}
		}catch(Exception e){
			// Any exception, including short frames, is only logged; the message keeps whatever
			// fields were set before it.
			log.error(e.getMessage());
		}
		
	}
	
	@Override
	public String getResponse(TermMsg msg) {
		String rawMsg = msg.getRawMsg();
		char protocol = rawMsg.charAt(14);
		// Protocols 0x10, 0x11 and 0x19 get no reply and null is returned; any other code, unknown
		// ones included, gets one.
		if(protocol!=0x10 && protocol!=0x11 && protocol !=0x19) {
			StringBuffer buff = new StringBuffer();
			buff.append("@@Pe");
			buff.append((char)0x00);
			buff.append((char)0x00);
			// Chars 6 to 9 are the terminal id as received.
			buff.append(rawMsg.substring(6, 10));
			buff.append(FormatUtil.hexToString(nextSequence()));
			buff.append((char)0x60);
			buff.append((char)0x0c);
			// Echoes raw chars 4 to 15, which include the terminal id and the protocol char at 14.
			buff.append(rawMsg.substring(4, 16));
			// The checksum covers everything appended so far, so it must come after the body and
			// before the CR LF trailer.
			buff.append(FormatUtil.hexToString(ChecksumUtil.sumHexBytes(FormatUtil.stringToHex(buff.toString())).toString()));
			buff.append((char)0x0d);
			buff.append((char)0x0a);
			return buff.toString();
		}
		return null;
	}
	private static String nextSequence(){
		// Increments before formatting, so the first reply carries 1; e.g. a counter of 26 gives
		// "0000001a".
		counter++;
		StringBuffer buffer = new StringBuffer();
		buffer.append(Long.toHexString(counter));
		while(buffer.length()<8){
			buffer.insert(0, "0");
		}
		return buffer.toString();
	}

	/**
	 * 加载许可证
	 */
	@Override
	protected License loadLicense() throws Exception {
		String publicKeyStr = 
				 "AKfV8U"+
				 "/GHKInhb"+
				 "1rK6"+
				 "VR019b"+
				 "fK2jH1vx"+
				 "XUHnHfJ9"+
				 "rSt1/Oub"+"j9Z"+
				 "TYy0mo3M"+
				 "d"+
				 "4u/l1PuE"+
				 "YnfUG6G"+
				 "Bdhh4n"+
				 "RDW"+
				 "vvDJPHIt"+
				 "+kX6tS"+
				 "DGdjRN6s"+
				 "BmdNCT3"+
				 "Bh0G4kUx"+
				 "TG4+l"+
				 "hIm2dm"+
				 "xAcQab1f"+
				 "F3WDkAju"+
				 "8G"+
				 "Ao25gj6z"+
				 "VWIBQzPx"+
				 "Cxgj6L";
		String publicExponentStr = "AQAB";
		// Modulus and exponent bytes come from com.license.util.a.a and are read by BigInteger as
		// signed big-endian values.
		byte[] moudusBytes     = com.license.util.a.a(publicKeyStr);
		byte[] exponentBytes = com.license.util.a.a(publicExponentStr);
		RSAPublicKey publicKey = null;
		KeyFactory keyFactory                = KeyFactory.getInstance("RSA");
		RSAPublicKeySpec publicKeySpec     = new RSAPublicKeySpec(
				new BigInteger(moudusBytes), 
				new BigInteger(exponentBytes));
		//generate public key
		publicKey=(RSAPublicKey)keyFactory.generatePublic(publicKeySpec);
		
		//load the license encrypted
		InputStream fis = License.class.getResourceAsStream("/mntapp.license");
		// available() sizes the buffer and a single read fills it, so the whole resource is
		// assumed readable in one call.
		byte[] bytes= new byte[fis.available()];
		fis.read(bytes);
		fis.close();
		
		//decode the license
		String licenseStr = new String(bytes);
		byte[] encryptedData = null;
		encryptedData=com.license.util.a.a(licenseStr);
		//decrypt the data
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		int inputLen = encryptedData.length;
		byte[] blocks = new byte[128];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only whole 128-byte blocks are decrypted, so 300 input bytes give two blocks covering
		// 256 bytes; the plaintext blocks are joined in order.
		for(int i = 0; i < inputLen/128; i++){
			System.arraycopy(encryptedData, i*128, blocks, 0, 128);
			byte[] cache = cipher.doFinal(blocks);
			out.write(cache);
		}
		
		ByteArrayInputStream bais = new ByteArrayInputStream(out.toByteArray());      
		// The joined plaintext is read as one serialized License object.
		ObjectInputStream ois = new ObjectInputStream(bais);
		License license = (License) ois.readObject();
		
		return license;
	}
	/**
	 * 初始加载许可证验证
	 */
	@Override
	protected boolean isMacPermitted(String currentMac) {
		// A null or empty MAC is never permitted, and "any" in any letter case always is.
		if(currentMac == null||currentMac.equals(""))
			return false;
		if(currentMac.equalsIgnoreCase("any"))
			return true;
		Process p = null;
		try {
		    // Runs the Windows ipconfig command; if launching fails, p stays null and the next
		    // line throws.
		    p = Runtime.getRuntime().exec("cmd /C ipconfig /all");   
		} catch (IOException e1) {
		 	e1.printStackTrace();
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = null;
		try {
			while ((line = br.readLine()) != null) {
				if(line.indexOf("Physical Address") == -1)
					continue;
				// Takes the text after the first colon and its following space, so "Physical
				// Address. . . : 00-1A-2B-3C-4D-5E" gives "00-1A-2B-3C-4D-5E", compared
				// case-sensitively.
				String temp = line.substring(line.indexOf(":") + 2);
				if(temp.equals(currentMac))
					return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		p.destroy();
		return false;
	}
}
