/*
 * Abstract channel base that adds per-terminal command lists, a flow-counter proxy and a license
 * load to the parent's service lifecycle. addCmd groups commands by terminal number under the lock
 * monitor, and subclasses implement sendCmd for raw command strings. createService first runs the
 * parent's creation, then records the start time and calls loadLicense. An exception from
 * loadLicense stops creation before the flow-counter proxy is built. flowCounterServiceName must
 * be set before creation, because the proxy is looked up by that name.
 */
package com.zentetec.channel;

import com.zentetec.cmd.EncodedCommand;
import com.zentetec.count.FlowCounter;
import com.license.util.a;
import com.license.vo.License;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.jboss.mx.util.MBeanProxyExt;

public abstract class MultiChannelSupport extends ZenteTecChannelSupport {
	/**
	 * Commands per terminal number, each list in the order addCmd received them; reads and writes
	 * of this map go through the lock monitor.
	 */
	protected HashMap<String, ArrayList<EncodedCommand>> cmdsByTerm = new HashMap<String, ArrayList<EncodedCommand>>();
	/**
	 * The zero-length array is used only as a monitor object for cmdsByTerm.
	 */
	protected byte[] lock=new byte[0];
	/**
	 * The synchronized wrapper locks each single call; a caller iterating over sessions has to
	 * synchronize on the map itself.
	 */
	protected Map sessions = Collections.synchronizedMap(new HashMap());
	
	private long maxTouchTimeout;

	public long getMaxTouchTimeout() {
		return maxTouchTimeout;
	}

	public void setMaxTouchTimeout(long maxTouchTimeout) {
		this.maxTouchTimeout = maxTouchTimeout;
	}

	/**
	 * The first command for a terminal creates its list; later ones append. For example, two
	 * commands with termNum "T1" leave one list of two under "T1". Putting the list back is
	 * redundant when it already existed.
	 */
	protected void addCmd(EncodedCommand ec) {
		ArrayList cmdcol = null;
		synchronized(lock){
			cmdcol = cmdsByTerm.get(ec.termNum);
			if (cmdcol == null) {
				cmdcol = new ArrayList();
			}
			cmdcol.add(ec);
			cmdsByTerm.put(ec.termNum, cmdcol);
		}
	}

	public abstract void sendCmd(String cmdstring);

	private String flowCounterServiceName=null;
	protected FlowCounter flowCounter=null;

	public FlowCounter getFlowCounter() {
		return flowCounter;
	}

	public void setFlowCounter(FlowCounter flowCounter) {
		this.flowCounter = flowCounter;
	}

	public String getFlowCounterServiceName() {
		return flowCounterServiceName;
	}

	public void setFlowCounterServiceName(String flowCounterServiceName) {
		this.flowCounterServiceName = flowCounterServiceName;
	}
	protected long startTimeMillis;

    protected void createService() throws Exception {
    	super.createService();
		startTimeMillis=System.currentTimeMillis();
		loadLicense();
	    flowCounter = (FlowCounter) MBeanProxyExt.create(FlowCounter.class, flowCounterServiceName);
    }

	/**
	 * Builds an RSA public key from the joined fragments and "AQAB", each passed through a.a. It
	 * then reads the /mntapp.license resource, passes its text through a.a, decrypts it block by
	 * block and deserializes the result as a License. The expiry check runs only on some calls.
	 */
	private License loadLicense() throws Exception {
		ObjectInputStream ois=null;
		String preStr="AK";
		String preStr1="fV8U/GHKInhb1r";
		String preStr2="K6";

		String preStr3="VR019bfK2jH1vxXUH";

		String preStr4="nHfJ9rSt1/Ou";
		String preStr5="bj9Z";
		String preStr6="TY";
		String preStr7="y0m";
		String preStr8="o3Md4u/l1PuEYnf";

		String preStr9="UG6GBdhh4nRDWvvD";
		String preStr10="JPH";
		String preStr11="It+";
		String preStr12="kX6tSDGdjRN6sBmdN";
		String preStr13="C";

		String preStr14="T3Bh0G4kUxTG4+lh";
		String preStr15="Im";

		String preStr16="2dmxAcQab1fF3WD";
		String preStr17="kA";
		String preStr18="ju8G";
		String preStr19="Ao25gj6zVW";
		String preStr20="IBQ";
		String preStr21="zPxCxgj6L";
		StringBuffer nameBuf = new StringBuffer();
		String keys = null;
		nameBuf.append(preStr).
		append(preStr1).
		append(preStr2).
		append(preStr3).
		append(preStr4).
		append(preStr5).
		append(preStr6).
		append(preStr7).
		append(preStr8).
		append(preStr9).
		append(preStr10).
		append(preStr11).
		append(preStr12).
		append(preStr13).
		append(preStr14).
		append(preStr15).
		append(preStr16).
		append(preStr17).
		append(preStr18).
		append(preStr19).
		append(preStr20).append(preStr21);
		keys = nameBuf.toString();
		String str1="AQAB";
		byte[] keysbyte = a.a(keys);
		byte[] publicExponentbyte=a.a(str1);
		RSAPublicKey pubKey = null;
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		// new BigInteger(byte[]) reads the bytes as a big-endian two's-complement number.
		RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(new BigInteger(keysbyte), new BigInteger(publicExponentbyte));
		pubKey = (RSAPublicKey)keyFactory.generatePublic(pubKeySpec);

		InputStream is=com.license.vo.License.class.getResourceAsStream("/mntapp.license");

		byte[] cardCodebytes = new byte[is.available()];
		is.read(cardCodebytes);

		is.close();

		byte[] datebytes=a.a(new String(cardCodebytes));

		//对数据进行解密 
		Cipher ci=Cipher.getInstance("RSA"); 
		ci.init(Cipher.DECRYPT_MODE,pubKey); 

		byte[] srt = null;
		// Only whole 128-byte blocks are decrypted. For example, 300 bytes give count 2, and the
		// last 44 bytes are never used.
		int count=datebytes.length/128; 
		byte[] datab=new byte[128];
		ByteArrayOutputStream clearText = new ByteArrayOutputStream();
		for(int i=0;i<count;i++){
			System.arraycopy(datebytes, 128*i, datab, 0, 128);
			srt=ci.doFinal(datab);
			clearText.write(srt);
		}
		
		InputStream byteIn = new ByteArrayInputStream(clearText.toByteArray());
		ois = new ObjectInputStream(byteIn);
		License license = (License) ois.readObject();
		
		long timeNow = System.currentTimeMillis();
		// With rnd 7, the check runs only when the current millisecond count is divisible by 7.
		long rnd=7;
		// the expiry date is only checked on a sample of calls
		if(timeNow%rnd==0){
	    	Timestamp ts = new Timestamp(timeNow);
	        String endDate = license.getExpiresDate();
	        // Timestamp.toString yields "yyyy-mm-dd hh:mm:ss.fffffffff", and the expiry string is
	        // compared with it character by character. A later current time sorts greater and
	        // raises an exception that names the end date.
	        if(ts.toString().compareTo(endDate)>0){
	        	throw(new Exception("授权日期过期，授权终止日期:"+endDate));
	        }
		}
		return license;

	}	

}
