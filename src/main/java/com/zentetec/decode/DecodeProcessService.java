/*
 * Routes terminal messages to decoder MBeans, choosing a decoder by the message's connection name
 * and the header its raw text starts with. When the service is created, it loads a license by
 * RSA-decrypting a bundled resource with a built-in public key. It may then check the license's
 * expiry date and MAC address, and it scans the JBoss MBean server for decoders. Starting the
 * service schedules repeated rescans. Each scan builds fresh maps and header lists filtered by the
 * license's term types, and `decode` and `getResponse` read them through `findDecoderName`.
 */
package com.zentetec.decode;

import com.zentetec.msg.TermMsg;
import com.license.vo.License;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;

import javax.crypto.Cipher;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jboss.mx.util.MBeanProxyExt;
import org.jboss.mx.util.MBeanServerLocator;
import org.jboss.system.ServiceMBeanSupport;

public class DecodeProcessService extends ServiceMBeanSupport implements DecodeProcessServiceMBean

{
	/**
	 * Header prefixes for one connection type, in the order the MBean query returned them.
	 * `scanDecoders` replaces the list, and `findDecoderName` uses the first prefix that matches.
	 */
	private ArrayList udpHeaders = new ArrayList();

	private ArrayList tcpHeaders = new ArrayList();

	private ArrayList sgipHeaders = new ArrayList();

	private ArrayList smppHeaders = new ArrayList();

	private ArrayList cmppHeaders = new ArrayList();

	private ArrayList serialHeaders = new ArrayList();

	/**
	 * Keys are the connection name joined to a header, so `UDP` with header `AB` gives `UDPAB`.
	 * Values are the decoder's `name` key property.
	 */
	private HashMap decLookup = new HashMap();

	/**
	 * Decoder proxies keyed by their MBean `name` property. `decode` looks them up by term type,
	 * so a term type must equal one of these names.
	 */
	private HashMap decoders = new HashMap();

	private Timer timer = null;

	private int decodeThreadNum;

	public int getDecodeThreadNum()
	{
		return this.decodeThreadNum;
	}

	public void setDecodeThreadNum(int decodeThreadNum)
	{
		this.decodeThreadNum = decodeThreadNum;
	}

	/**
	 * Returns null when no decoder matches. It also returns null when the proxy wraps a failure in
	 * `UndeclaredThrowableException`, which is logged.
	 */
	public String getResponse(TermMsg in)
	{
		String decoderName = findDecoderName(in);

		Decoder decoder = (Decoder) this.decoders.get(decoderName);

		if (decoder == null) {
			this.log.error("Cann't find decoder for " + decoderName + " in getResponse");

			return null;
		}
		String result = null;
		try {
			result = decoder.getResponse(in);
		} catch (UndeclaredThrowableException e) {
			Throwable t = e.getCause();
			this.log.error(t.getMessage());
		}

		return result;
	}

	public void decode(TermMsg in)
	{
		// Only an empty term type is derived from the headers. A preset term type skips prefix
		// matching and must name a decoder directly.
		if ((in.getTermType() == null) || (in.getTermType().equals("")))
			in.setTermType(findDecoderName(in));

		Decoder decoder = (Decoder) this.decoders.get(in.getTermType());
		if (decoder == null) {
			this.log.error("Cann't find decoder for " + in.getTermType() + " in decode");
			// Failures are flagged on the message instead of thrown, so callers must check
			// `isDecodeError`.
			in.isDecodeError = true;
			return;
		}
		try {
			decoder.decode(in);
		} catch (UndeclaredThrowableException e) {
			in.isDecodeError = true;
			Throwable t = e.getCause();
			this.log.error(t.getMessage());
		}
	}

	/**
	 * Chooses the header list for one of six connection names. Returns the lookup name for the
	 * first header the raw message starts with, or null if none match.
	 */
	private String findDecoderName(TermMsg in)
	{
		String decoderName = null;
		ArrayList headers = null;
		if (in.getConnName().equals("UDP"))
			headers = this.udpHeaders;
		else if (in.getConnName().equals("TCP"))
			headers = this.tcpHeaders;
		else if (in.getConnName().equals("SGIP"))
			headers = this.sgipHeaders;
		else if (in.getConnName().equals("SMPP"))
			headers = this.smppHeaders;
		else if (in.getConnName().equals("CMPP"))
			headers = this.cmppHeaders;
		else if (in.getConnName().equals("SERIAL")) {
			headers = this.serialHeaders;
		}
		for (int i = 0; i < headers.size(); i++) {
			if (in.getRawMsg().startsWith((String) headers.get(i))) {
				// The key is built the same way `loadDecoders` builds it when it fills
				// `decLookup`.
				decoderName = (String) this.decLookup.get(in.getConnName() + headers.get(i));
				return decoderName;
			}
		}
		return decoderName;
	}

	private String[] split(String s, String sep)
	{
		return s.split(sep);
	}

	private String[] splitAlt(String s, String sep) {
		return s.split(sep);
	}

	private License license = null;

	protected void createService() throws Exception
	{
		// The license must be loaded before `scanDecoders`, because `loadDecoders` reads its term
		// types.
		this.license = loadLicense();
		long l = System.currentTimeMillis();
		long rand = Integer.parseInt("13");
		// These checks run only when the current millisecond count is a multiple of 13. The expiry
		// test compares the timestamp's text with the license date as strings, so both must sort
		// the way dates do.
		if (l % rand == 0L) {
			Timestamp t = new Timestamp(l);
			if (t.toString().compareTo(this.license.getExpiresDate()) > 0)
				throw new Exception("授权日期过期，授权终止日期:" + this.license.getExpiresDate());
			if (!checkMacAddress(this.license.getMacAddr())) {
				this.log.error("mac addr is no permitted!");
				System.exit(-1);
			}
		}

		this.log.info(this.serviceName.getCanonicalName() + " creating");

		scanDecoders();
	}

	protected void startService() throws Exception
	{
		this.log.info(this.serviceName.getCanonicalName() + " starting");

		timer = new Timer();
		// The first rescan runs after two minutes and then every five minutes, picking up decoder
		// MBeans that were deployed or removed since.
		timer.scheduleAtFixedRate(new DecoderScanTask(this), 120000L, 300000L);
	}

	protected void destroyService() throws Exception
	{
		this.log.info(this.serviceName.getCanonicalName() + " destroying");
	}

	protected void stopService() throws Exception
	{
		this.log.info(this.serviceName.getCanonicalName() + " stopping");
		// Relies on `startService` having created the timer.
		timer.cancel();
	}

	public void scanDecoders() throws Exception
	{
		// The decoder and lookup maps are filled locally and assigned only at the end, so lookups
		// during a scan keep using the previous maps.
		HashMap decoders = new HashMap();
		HashMap decLookup = new HashMap();

		this.udpHeaders = loadDecoders("*:service=Decode,type=UDP,*", "UDP", decoders, decLookup);

		this.tcpHeaders = loadDecoders("*:service=Decode,type=TCP,*", "TCP", decoders, decLookup);

		this.sgipHeaders = loadDecoders("*:service=Decode,type=SGIP,*", "SGIP", decoders, decLookup);

		this.serialHeaders = loadDecoders("*:service=Decode,type=SERIAL,*", "SERIAL", decoders, decLookup);

		this.decoders = decoders;
		this.decLookup = decLookup;
	}

	private ArrayList loadDecoders(String decodePattern, String connName, HashMap decoders, HashMap decLookup) throws Exception
	{
		MBeanServer mbs = MBeanServerLocator.locateJBoss();
		ObjectName on = new ObjectName(decodePattern);

		// A null query expression returns every MBean name that matches the pattern.
		Set results = mbs.queryNames(on, null);
		Iterator i = results.iterator();
		Decoder decoder = null;

		ArrayList headers = new ArrayList();

		String szTermTypes = this.license.getTermTypes();
		while (i.hasNext()) {
			on = (ObjectName) i.next();
			decoder = (Decoder) MBeanProxyExt.create(Decoder.class, on.getCanonicalName());

			String type = (String) mbs.getAttribute(on, "Header");
			// A decoder is registered when the license's term types are null, equal `any`, or
			// contain this header as a substring.
			if ((szTermTypes == null) || (szTermTypes.equals("any")) || (szTermTypes.contains(type))) {
				headers.add(type);

				String name = on.getKeyProperty("name");
				decoders.put(name, decoder);
				decLookup.put(connName + type, name);
			}
		}

		return headers;
	}

	/**
	 * Builds an RSA public key from the joined modulus text and the exponent text, both passed
	 * through `com.license.util.a.a`. It then reads `/mntapp.license`, passes its text through the
	 * same call, decrypts it, and deserializes the result as a `License`.
	 */
	private static License loadLicense()
		throws Exception
	{
		String s_10 = "AKfV8U/GHKInhb1r";

		String s_11 = "K6V";
		String s_12 = "R019bfK2j";
		String s_13 = "H1vxXUH";
		String s_20 = "nHfJ9rSt1/Oub";
		String s_21 = "j9ZTYy0mo3Md4";
		String s_22 = "u/l1PuEYnfUG6GBd";
		String s_30 = "h";
		String s_31 = "h4nRDWvvDJPHIt";
		String s_32 = "+kX6tSDGdjRN6sBmdNC";
		String s_40 = "T3Bh0G4kUxTG4+";
		String s_41 = "lhIm2dmxAcQab1fF3WD";
		String s_42 = "kAju8GAo25gj6zVWI";
		String s_43 = "BQzPxCxgj6L";

		StringBuffer sb = new StringBuffer();
		sb.append(s_10).append(s_11).append(s_12).append(s_13).append(s_20).append(s_21).append(s_22).append(s_30).append(s_31).append(s_32).append(s_40).append(s_41).append(s_42).append(s_43);

		String s_n = sb.toString();
		String s_e = "AQAB";
		byte[] n = com.license.util.a.a(s_n);
		byte[] e = com.license.util.a.a(s_e);

		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(new BigInteger(n), new BigInteger(e));

		RSAPublicKey rpk = null;
		rpk = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);

		InputStream in = License.class.getResourceAsStream("/mntapp.license");
		byte[] buf = new byte[in.available()];
		in.read(buf);
		in.close();

		String strLicense = new String(buf);
		byte[] ciphertext = com.license.util.a.a(strLicense);

		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, rpk);

		// Each 128-byte block is decrypted on its own and the plaintexts are concatenated. For
		// example, 384 bytes give three blocks, and bytes after the last full block are not read.
		int n_block = ciphertext.length / 128;
		byte[] byte_tmp = new byte[128];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int bc = 0; bc < n_block; bc++) {
			System.arraycopy(ciphertext, bc * 128, byte_tmp, 0, 128);
			baos.write(cipher.doFinal(byte_tmp));
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		return (License) new ObjectInputStream(bais).readObject();
	}

	/**
	 * Returns false for null or empty input and true for `any`. Otherwise it runs `ipconfig /all`
	 * through `cmd` and looks for an exact, case-sensitive match.
	 */
	private static boolean checkMacAddress(String macAddress) {
		if ((macAddress == null) || (macAddress.equals(""))) {
			return false;
		}
		if (macAddress.equalsIgnoreCase("any")) {
			return true;
		}

		Process p = null;
		try {
			p = Runtime.getRuntime().exec("cmd /C ipconfig /all");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

		String line = null;
		while (true)
			try {
				if ((line = br.readLine()) == null)
					break;
				// Takes the text two characters after the first colon, skipping the colon and one
				// space, and compares it with the licensed address on lines mentioning `Physical
				// Address`.
				if ((line.indexOf("Physical Address") != -1) && (line.substring(line.indexOf(":") + 2).equals(macAddress))) {
					return true;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				break;
			}
		p.destroy();
		return false;
	}
}
