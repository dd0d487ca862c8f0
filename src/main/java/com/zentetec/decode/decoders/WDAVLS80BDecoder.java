/*
 * Decodes raw text messages from one kind of vehicle terminal into a TermMsg, and also supplies
 * the license checks its DecoderSupport base requires. doDecode first classifies the message by
 * substrings as a position, an SMS acknowledgement or an alarm. checkAlarmFlags then adds range
 * and speed alarms from a hex status byte, and parseGpsSentence fills time, position, speed and
 * heading from the GPRMC sentence. Alarm texts accumulate in the message text, joined by ":".
 * loadLicense rebuilds an RSA public key and decrypts a bundled license resource into a License
 * object, and isMacPermitted matches an address against the machine's network adapter listing.
 */
package com.zentetec.decode.decoders;

import com.zentetec.decode.DecoderSupport;
import com.zentetec.msg.TermMsg;
import com.license.vo.License;

import com.zentetec.util.FormatUtil;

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
import java.util.StringTokenizer;

import javax.crypto.Cipher;

import org.jboss.logging.Logger;

public class WDAVLS80BDecoder extends DecoderSupport implements WDAVLS80BDecoderMBean {
	Logger log = Logger.getLogger(WDAVLS80BDecoder.class);

	@Override
	public void doDecode(TermMsg termMsg) {
		log.debug(new StringBuilder().append("WDAVLS80B数据:").append(termMsg.getRawMsg()).toString());
		// This is the default type, and each later match overwrites it, so an alarm check that
		// runs after an acknowledgement check wins when both substrings occur.
		termMsg.setDataType("定位");
		if (termMsg.getRawMsg().indexOf("Center number modify OK") >= 0) {
			termMsg.setDataType("短信");
			termMsg.setMsg("设置中心号成功.");
		}
		if (termMsg.getRawMsg().indexOf("Set range alarm OK") >= 0) {
			termMsg.setDataType("短信");
			termMsg.setMsg("设置报警区域成功.");
		}
		if (termMsg.getRawMsg().indexOf("Set speed alarm OK") >= 0) {
			termMsg.setDataType("短信");
			termMsg.setMsg("设置报警速度成功.");
		}
		if (termMsg.getRawMsg().indexOf("Set interval of sending OK") >= 0) {
			termMsg.setDataType("短信");
			termMsg.setMsg("设置回传时间间隔成功.");
		}
		if (termMsg.getRawMsg().indexOf("HELP") >= 0) {
			termMsg.setDataType("报警");
			termMsg.setMsg("劫警");
		}
		if (termMsg.getRawMsg().indexOf("VCC=ERR") != -1) {
			termMsg.setDataType("报警");
			// The text is appended rather than replaced, so a message containing both "HELP" and
			// "VCC=ERR" ends with "劫警:断电报警".
			if ((termMsg.getMsg() == null) || (termMsg.getMsg().equals(""))) {
				termMsg.setMsg("断电报警");
			} else {
				termMsg.setMsg(new StringBuilder().append(termMsg.getMsg()).append(":").append("断电报警").toString());
			}
		}
		checkAlarmFlags(termMsg);
		// A sentence that does not parse marks the message invalid; one that parses keeps the
		// validity set from its fix status inside parseGpsSentence.
		if (!parseGpsSentence(termMsg)) {
			termMsg.setValid(false);
		}
	}

	// Reads the hex status byte after "SAFE," or "HELP,": bit 0x08 = out of range, bit 0x10 = overspeed
	private void checkAlarmFlags(TermMsg termMsg)
	{
		String rawMsg = termMsg.getRawMsg();
		// "SAFE," is searched first, so it wins when both tags occur.
		int idx = rawMsg.indexOf("SAFE,");
		if (idx == -1) {
			idx = rawMsg.indexOf("HELP,");
			if (idx == -1) {
				return;
			}
		}
		rawMsg = rawMsg.substring(idx);
		idx = rawMsg.indexOf(",");
		// Two hex characters follow the comma; for example "SAFE,18" gives 0x18 = 24, which sets
		// both bits and yields "越界报警:超速报警". A shorter status or a non-hex character throws out of
		// doDecode, since nothing here catches it.
		int alarmFlag = Integer.parseInt(rawMsg.substring(idx + 1, idx + 3), 16);
		if ((alarmFlag & 0x8) != 0) {
			termMsg.setDataType("报警");
			if ((termMsg.getMsg() == null) || (termMsg.getMsg().equals(""))) {
				termMsg.setMsg("越界报警");
			} else {
				termMsg.setMsg(new StringBuilder().append(termMsg.getMsg()).append(":").append("越界报警").toString());
			}
		}
		if ((alarmFlag & 0x10) != 0) {
			termMsg.setDataType("报警");
			if ((termMsg.getMsg() == null) || (termMsg.getMsg().equals(""))) {
				termMsg.setMsg("超速报警");
			} else
				termMsg.setMsg(new StringBuilder().append(termMsg.getMsg()).append(":").append("超速报警").toString());
		}
	}

	private boolean parseGpsSentence(TermMsg termMsg)
	{
		String rawMsg = termMsg.getRawMsg();
		int idx = rawMsg.indexOf("\r\n");
		// The sentence runs from the "GPRMC" tag to the message's first CRLF; without a tag, or
		// with that CRLF before it, there is none. Field 0 is the tag itself, so time is field 1
		// and date is field 9.
		int start = rawMsg.indexOf("GPRMC");
		String gpsSentence = (start < 0 || idx < start) ? null : rawMsg.substring(start, idx);
		if (gpsSentence == null) {
			return false;
		}
		// StringTokenizer drops empty tokens, which would shift the field indexes, so empty fields
		// become "0". Two passes are needed because matches do not overlap: ",,," becomes ",0,,"
		// after the first pass and ",0,0," after the second.
		gpsSentence = gpsSentence.replaceAll(",,", ",0,").replaceAll(",,", ",0,");
		fillEmptyField(gpsSentence);
		String[] gpsFields=null;
		String gpsTime=null;String gpsDate=null; 
		try { 
			StringTokenizer st = new StringTokenizer(gpsSentence, ",");
			int i = 0;
			// More than 12 fields overflow the array; the exception is caught below and the
			// sentence counts as unparsed.
			gpsFields = new String[12];
			while (st.hasMoreTokens()) {
				gpsFields[i] = st.nextToken();
				++i;
			}
			// Time is hhmmss, with any fraction ignored; date is ddmmyy, so "060405" gives 6 April
			// 2005.
			gpsTime = gpsFields[1];
			int hour = Integer.parseInt(gpsTime.substring(0, 2));
			int minute = Integer.parseInt(gpsTime.substring(2, 4));
			int second = Integer.parseInt(gpsTime.substring(4, 6));
			gpsDate = gpsFields[9];
			int day = Integer.parseInt(gpsDate.substring(0, 2));
			int month = Integer.parseInt(gpsDate.substring(2, 4));
			int year = Integer.parseInt(gpsDate.substring(4, 6));
			// 28800000 ms = UTC+8 offset
			termMsg.setGpsTime(FormatUtil.formatDateTime(2000 + year, month, day, hour, minute, second, 28800000));
			termMsg.setValid(gpsFields[2].equals("A"));
			String lat = gpsFields[3];
			// Latitude is in ddmm.mmmm form: "3015.1234" gives 30 + 15.1234/60 ≈ 30.2521 degrees.
			double latitude = Double.parseDouble(lat.substring(0, 2));
			latitude += Double.parseDouble(lat.substring(2)) / 60.0D;
			termMsg.setLatitude(latitude);
			String lng = gpsFields[5];
			// Longitude uses three degree digits, in dddmm.mmmm form.
			double longitude = Double.parseDouble(lng.substring(0, 3));
			longitude += Double.parseDouble(lng.substring(3)) / 60.0D;
			termMsg.setLongitude(longitude);
			// knots to km/h
			termMsg.setSpeed(Float.parseFloat(gpsFields[7]) * 1.852F);
			// The heading is truncated toward zero, so "271.8" gives 271.
			termMsg.setDirection((short) (int) Float.parseFloat(gpsFields[8]));
			return true;
		} 
		catch (Exception e)
		{
			
			// Any parse failure, including a missing field or a bad number, lands here; fields set
			// before the failure stay set on termMsg.
			this.log.error("Terminal GPS data is not available.", e);
		}
			return false;
	   
	}

	private String fillEmptyField(String gpsSentence) {
		String result = gpsSentence;
		int idx = result.indexOf(",E,,");
		if (idx > 0) {
			result = new StringBuilder().append(result.substring(0, idx)).append(",E,000.0,")
					.append(result.substring(idx + 4, result.length())).toString();
		}
		return result;
	}
	/**
	 * This demo sentence has V status, so it decodes as invalid, and the acknowledgement text
	 * makes it an SMS.
	 */
	public static void main(String[] args) {
		WDAVLS80BDecoder decoder = new WDAVLS80BDecoder();
		TermMsg msg = new TermMsg();
		msg.setTermNum("10000000001");
		msg.setRawMsg(
				"GPRMC,060304.653,V,0000.0000,N,00000.0000,E,0.00,,060405,,*0C\r\n0x02,Center number modify OK.\n8890");
		decoder.doDecode(msg);
		System.out.println(msg.toString());
	}

	// Decrypts the bundled license file with the embedded RSA public key
	@Override
	protected License loadLicense() throws Exception {
		String key = null;
		StringBuffer modulus = new StringBuffer();
		modulus.append("AKf").append("V8U/GHKIn").append("hb1r").append("K6VR019b").append("fK2jH1vxX").append("U")
				.append("HnHfJ9rSt1/Oubj").append("9ZTY").append("y0mo").append("3Md4u/l1PuE").append("YnfUG6GBdhh4nRD")
				.append("W").append("vvDJPHIt+kX6tSDGd").append("jRN6sB").append("mdNCT3Bh0G4")
				.append("kUxTG4+lhIm2dmxAcQ").append("ab1fF3WDkAju8GAo25").append("gj6zVWIBQzPxCxgj").append("6L");
		key = modulus.toString();
		String e = "AQAB";
		byte[] keyBytes = com.license.util.a.a(key);
		byte[] eBytes = com.license.util.a.a(e);
		RSAPublicKey pk = null;
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		// BigInteger(byte[]) reads the bytes as signed big-endian two's complement.
		RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(keyBytes), new BigInteger(eBytes));
		pk = (RSAPublicKey) keyFactory.generatePublic(spec);

		InputStream is = License.class.getResourceAsStream("/mntapp.license");
		byte[] b = new byte[is.available()];
		is.read(b);
		is.close();
		String licenseStr = new String(b);
		byte[] result = com.license.util.a.a(licenseStr);
		Cipher cipher = Cipher.getInstance("RSA");
		// Mode 2 is Cipher.DECRYPT_MODE.
		cipher.init(2, pk);
		int len = result.length;
		// The license is decrypted in independent 128-byte blocks; trailing bytes beyond the last
		// whole block are ignored.
		int blockNum = len / 128;
		byte[] temp = new byte[128];

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		for (int i = 0; i < blockNum; ++i) {
			System.arraycopy(result, i * 128, temp, 0, 128);
			bout.write(cipher.doFinal(temp));
		}
		ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
		// The concatenated plaintext is read back as a Java-serialized License object.
		ObjectInputStream ois = new ObjectInputStream(bin);
		return ((License) ois.readObject());
	}

	// Checks whether the given physical address appears in the local "ipconfig /all" output
	@Override
	protected boolean isMacPermitted(String address) {
		if ((address == null) || (address.equals(""))) {
			return false;
		}
		// "any", in any letter case, permits every machine without running the command.
		if (address.equalsIgnoreCase("any")) {
			return true;
		}
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("cmd /C ipconfig /all");
		} catch (IOException e) {
			e.printStackTrace();
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				if (line.indexOf("Physical Address") != -1) {
					// This takes the text after ": ". The comparison is exact and case-sensitive,
					// so the address must use the same separators and case as the ipconfig output.
					String physicalAddress = line.substring(line.indexOf(":") + 2);
					if (physicalAddress.equals(address))
						return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		p.destroy();

		return false;
	}

}
