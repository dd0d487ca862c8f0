/*
 * JBoss MBean service base for terminal channels, holding bind, port and timeout settings plus the
 * names of the message-pool, command-pool and decoder services. createService builds proxies from
 * those names, so they must be set before it runs; on some calls it first checks the license and
 * the host's network adapter. Commands go into the command pool through sendCmd and come out
 * through getCmd. Terminal messages are decoded and answered through the decoder proxy and queued
 * into the message pool through putTerminalMsg. startService resets the command pool and
 * stopService calls pluse on it. Most delegating methods catch UndeclaredThrowableException, which
 * a dynamic proxy throws for undeclared checked exceptions, log its cause and return normally.
 */
package com.zentetec.channel;

import com.zentetec.cmd.EncodedCommand;
import com.zentetec.decode.Decoder;
import com.zentetec.msg.TermMsg;
import com.zentetec.objpool.ObjectGettable;
import com.zentetec.objpool.ObjectPoolController;
import com.zentetec.objpool.ObjectPuttable;
import com.license.util.a;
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

import javax.crypto.Cipher;

import org.jboss.mx.util.MBeanProxyExt;
import org.jboss.system.ServiceMBeanSupport;

public class ZenteTecChannelSupport extends ServiceMBeanSupport implements Channel {
	private String bindAddress = "127.0.0.1";
	private int serverBindPort = 7000;

	private int readTimeout = 0;
	private String msgPoolServiceName=null;
	private String cmdPoolServiceName=null;
	private String decoderServiceName=null; 
	
	private ObjectGettable cmdPoolGettable=null;
	private ObjectPuttable cmdPoolPuttable=null;
	private ObjectPoolController cmdPoolController=null;
	private ObjectPuttable msgPoolPuttable=null;
	private Decoder decoder=null;

	public String getBindAddress() {
		return bindAddress;
	}

	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

	public int getServerBindPort() {
		return serverBindPort;
	}

	public void setServerBindPort(int serverBindPort) {
		this.serverBindPort = serverBindPort;
	}

	

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
	
	/**
	 * Messages flagged isDecodeError are dropped silently, and a failed put is only logged, so the
	 * caller never learns whether the message was queued.
	 */
	public void putTerminalMsg(TermMsg msg){
		try {
			if (msg.isDecodeError)
				return;
			msgPoolPuttable.putObj(msg);

		} catch (UndeclaredThrowableException ex) {
			Throwable cause = ex.getCause();
			log.error(cause.getMessage());
		}
	}
	

    /**
     * When the current millisecond count is divisible by 13, the license is read and checked
     * before any proxy exists. An expired license throws and aborts creation, and a MAC mismatch
     * ends the whole JVM with exit code -1. Otherwise creation goes straight to building the five
     * proxies.
     */
    protected void createService() throws Exception {
        long nowDMillis=(System.currentTimeMillis());
    	long rnd=Integer.parseInt("13");
        // the license is only checked on a sample of service creations
        if(nowDMillis%rnd==0){
	        License readLicense=readLicense();
	    	Timestamp timeNow = new Timestamp(nowDMillis);
	        String endDate = readLicense.getExpiresDate();
	        if(timeNow.toString().compareTo(endDate)>0){
	        	throw(new Exception("授权日期过期，授权终止日期:"+endDate));
	        }
	        String macAddr = readLicense.getMacAddr();
	        if(!isMacAllowed(macAddr)) System.exit(-1);
        }

        log.info(serviceName.getCanonicalName() + " creating");
    	msgPoolPuttable = (ObjectPuttable) MBeanProxyExt.create(ObjectPuttable.class, this.getMsgPoolServiceName());
    	cmdPoolGettable= (ObjectGettable) MBeanProxyExt.create(ObjectGettable.class, this.getCmdPoolServiceName());
    	cmdPoolPuttable = (ObjectPuttable) MBeanProxyExt.create(ObjectPuttable.class, this.getCmdPoolServiceName());
    	// The three command-pool proxies all target the same service name, each through a
    	// different interface.
    	cmdPoolController = (ObjectPoolController) MBeanProxyExt.create(ObjectPoolController.class, this.getCmdPoolServiceName());
    	decoder = (Decoder) MBeanProxyExt.create(Decoder.class, this.getDecoderServiceName());

    }

    protected void startService() throws Exception {

        log.info(serviceName.getCanonicalName() + " starting");
        
        try {
			// A failure here is logged, and the service still counts as started.
			cmdPoolController.reset();
		} catch (UndeclaredThrowableException ex) {
			Throwable cause = ex.getCause();
			log.error(cause.getMessage());
		}
  
    }

    protected void destroyService() throws Exception {

        log.info(serviceName.getCanonicalName() + " destroying");
    }

    protected void stopService() throws Exception {

        log.info(serviceName.getCanonicalName() + " stopping");
        
        try {
        	// A failure here is logged, and stopping continues.
        	cmdPoolController.pluse();
		} catch (UndeclaredThrowableException ex) {
			Throwable cause = ex.getCause();
			log.error(cause.getMessage());
		}

    }


	public void sendCmd(EncodedCommand ec) {
		
        try {
        	cmdPoolPuttable.putObj(ec);
		} catch (UndeclaredThrowableException ex) {
			Throwable cause = ex.getCause();
			log.error(cause.getMessage());
		}
	}

	/**
	 * Returns null when the pool call fails, so callers must handle null.
	 */
	public EncodedCommand getCmd() {
		EncodedCommand ec = null;
        try {
        	ec=(EncodedCommand) cmdPoolGettable.getObj();
		} catch (UndeclaredThrowableException ex) {
			Throwable cause = ex.getCause();
			log.error(cause.getMessage());
		}
		return ec;
	}

	public String getDecoderServiceName() {
		return decoderServiceName;
	}

	public void setDecoderServiceName(String decoderServiceName) {
		this.decoderServiceName = decoderServiceName;
	}

	public String getMsgPoolServiceName() {
		return msgPoolServiceName;
	}

	public void setMsgPoolServiceName(String msgPoolServiceName) {
		this.msgPoolServiceName = msgPoolServiceName;
	}

	/**
	 * Unlike the other delegates, this catches any Exception and logs its cause if present,
	 * otherwise the exception itself. It returns null on failure.
	 */
	public String getResponse(TermMsg tm) {
		String replyMsg=null;
		try {
			replyMsg = decoder.getResponse(tm);
		} catch (Exception ex) {
			Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
			log.error(cause.getMessage());
		}
		return replyMsg;
	}

	/**
	 * Only UndeclaredThrowableException is caught here; other runtime exceptions from the decoder
	 * reach the caller.
	 */
	public void decode(TermMsg tm) {
        try {
        	decoder.decode(tm);
		} catch (UndeclaredThrowableException ex) {
			Throwable cause = ex.getCause();
			log.error(cause.getMessage());
		}
	}

	/**
	 * Builds a message for the command's terminal with a fixed data-type label. GPS and system
	 * time are both the same current Timestamp string.
	 */
	public TermMsg genSystemTermMsg(EncodedCommand ec) {
		TermMsg tm;
		long nowMillis = System.currentTimeMillis();

        Timestamp timeNow = new Timestamp(nowMillis);
        tm = new TermMsg();
        tm.setTermNum(ec.termNum);
        tm.setDataType("系统消息");
        tm.setGpsTime(timeNow.toString());
        tm.setSysTime(timeNow.toString());
        return tm;
	}

	public String getCmdPoolServiceName() {
		return cmdPoolServiceName;
	}

	public void setCmdPoolServiceName(String cmdPoolServiceName) {
		this.cmdPoolServiceName = cmdPoolServiceName;
	}

	/**
	 * Same key construction, resource read and block decryption as loadLicense in
	 * MultiChannelSupport, without an expiry check. The caller in createService does that check.
	 */
	private License readLicense() throws Exception {

		String preStr = "AK";
		String preStr1 = "fV8U/GHKInhb1";
		String preStr2 = "rK6V";

		String preStr3 = "R019bfK2jH1vxXUH";

		String preStr4 = "n";
		String preStr5 = "HfJ9rSt1/Oubj9ZTYy0";
		String preStr6 = "mo3Md4u/l1P";
		String preStr7 = "uEYnfUG6GB";
		String preStr8 = "dhh4nRD";

		String preStr9 = "WvvDJPHIt+k";
		String preStr10 = "X6tSDGdjRN6s";
		String preStr11 = "Bm";

		String preStr12 = "dNCT3Bh0G4kUxTG4+";
		String preStr13 = "lhIm2d";

		String preStr14 = "mxAcQab1f";
		String preStr15 = "F3WDkAju8";
		String preStr16 = "GAo25gj6zVWIBQzPx";
		String preStr17 = "Cxgj6L";

		StringBuffer name = new StringBuffer();
		String keys = null;
		name.append(preStr).append(preStr1).append(preStr2).append(preStr3)
				.append(preStr4).append(preStr5).append(preStr6)
				.append(preStr7).append(preStr8).append(preStr9)
				.append(preStr10).append(preStr11).append(preStr12)
				.append(preStr13).append(preStr14).append(preStr15)
				.append(preStr16).append(preStr17);
		keys = name.toString();
		String str1 = "AQAB";
		byte[] keysbyte = a.a(keys);
		byte[] publicExponentbyte = a.a(str1);

		ObjectInputStream ois = null;
		RSAPublicKey pubKey = null;
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(new BigInteger(
				keysbyte), new BigInteger(publicExponentbyte));
		pubKey = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);

		
			InputStream is = License.class
					.getResourceAsStream("/mntapp.license");

			byte[] cardCodebytes = new byte[is.available()];
			is.read(cardCodebytes);

			is.close();

			byte[] datebytes = a.a(new String(cardCodebytes));

			// 对数据进行解密
			Cipher ci = Cipher.getInstance("RSA");
			ci.init(Cipher.DECRYPT_MODE, pubKey);

			byte[] srt = null;
			// Bytes beyond the last full 128-byte block are ignored.
			int count = datebytes.length / 128;
			byte[] datab = new byte[128];
			ByteArrayOutputStream clearText = new ByteArrayOutputStream();
			for (int i = 0; i < count; i++) {

				System.arraycopy(datebytes, 128 * i, datab, 0, 128);
				srt = ci.doFinal(datab);
				clearText.write(srt);
			}

			InputStream byteIn = new ByteArrayInputStream(clearText
					.toByteArray());
			ois = new ObjectInputStream(byteIn);
			License license = (License) ois.readObject();

			return license;
	
	}	

	/**
	 * Returns false for null or empty, and true for "any" in any letter case. Otherwise it runs
	 * "cmd /C ipconfig /all" and scans the output for lines containing "Physical Address". The
	 * text starting two characters after the first colon must equal mac exactly, case included.
	 * For example, "Physical Address : AB" yields "AB".
	 */
	private static boolean isMacAllowed(String mac){
		if(mac==null) return false;
		if(mac.equalsIgnoreCase("")) return false;
		if(mac.equalsIgnoreCase("any")) return true;
		
		Process pro = null;
		Runtime r = Runtime.getRuntime();
		try {
			String command = "cmd /C ipconfig /all";
			pro = r.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
		BufferedReader buf = new BufferedReader(new InputStreamReader(pro
				.getInputStream()));
		String line = null;
		try {
			while ((line = buf.readLine()) != null) {
				if (line.indexOf("Physical Address") != -1) {
					if(line.substring(line.indexOf(":") + 2).equals(mac)) 
						return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when no line matched, so the result is false.
		pro.destroy();
		return false;
	}

}
