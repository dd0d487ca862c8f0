/*
 * Subclass of FlowCounterService. Its run catches and prints any Throwable for each map entry, so
 * the loop goes on to the next entry and nothing escapes to the scheduler, where an escaping
 * exception would suppress later fixed-delay passes. updateFlow is overridden with the same
 * behavior as the superclass. loadLicense repeats the superclass key building and decryption and
 * adds an expiry check when the millisecond time is divisible by 7. The superclass createService
 * calls this override whenever its own divisible-by-13 test passes.
 */
package com.zentetec.count;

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
import java.util.Iterator;

import javax.crypto.Cipher;

/**
 * Same service, but errors are contained per entry, and loadLicense adds its own expiry check.
 */
public class FlowCounterService2 extends FlowCounterService {

	/**
	 * The try also covers iterator.next(); a Throwable from it or from queuing a task is printed
	 * to standard error, and iteration goes on with hasNext.
	 */
	public synchronized void run() {
		
		for (Iterator iterator = flows.keySet().iterator(); iterator.hasNext();) {
			try {
			String id = (String) iterator.next();
			MonthlyFlowCounter flowCounter = (MonthlyFlowCounter) flows.get(id);
			
			if (flowCounter != null) {
				// update flow only when the flow counter has new data
				if (flowCounter.hasNewData()) {
					FlowUpdateTask doUpdate = new FlowUpdateTask(this,
							id);
					
					doUpdate.takeCounted(flowCounter);
					// A rejected task, such as one submitted after the pool has shut down, is
					// caught below and affects this entry only.
					updateExecutor.execute(doUpdate);
				}
			}
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}

	}
	
	
	/**
	 * An unknown id, or a counter without new data, queues nothing, just as in the superclass.
	 */
	public synchronized void updateFlow(String id, String simNum) {

		MonthlyFlowCounter flowCounter = (MonthlyFlowCounter) flows.get(id);
		if (flowCounter != null) {
			// update flow only when the flow counter has new data
			if (flowCounter.hasNewData()) {
				FlowUpdateTask doUpdate = new FlowUpdateTask(this,
						id);
				// The SIM number is set on the task only when one is given.
				if (simNum != null)
					doUpdate.setSimNum(simNum);
				doUpdate.takeCounted(flowCounter);
				updateExecutor.execute(doUpdate);
			}
		}
	}

	
	/**
	 * Key construction and block decryption match the superclass; only the final expiry test is
	 * new.
	 */
	protected License loadLicense() throws Exception {
		String tpts = "AKf";
		String tpte = "V8U/GHKInhb1rK6VR01";
		String tptk = "9bfK2jH";
		String tpt = "1vxXUHnHfJ9rSt";
		String tpr = "1/O";
		String tpd = "ubj9ZTY";
		String tptt = "y0mo3Md4u/l";
		String tpme = "1PuEYnfU";
		String tppa = "G6GBd";
		String tpk = "hh4nRDWv";
		String tpm = "vDJP";
		String tpo = "HIt+kX6tSDGdjRN6sB";
		String tpst = "mdNCT3Bh0G4k";
		String tpbb = "UxTG4+lhIm2dmxAcQ";
		String tpv = "ab1fF3WDk";
		String tpp = "Aju8";
		String tpimg = "GAo25gj6zVWIBQzPxC";
		String tpex = "xgj6L";
		String tpfg = null;
		
		StringBuffer sb_b64 = new StringBuffer();
		sb_b64.append(tpts).append(tpte).append(tptk).append(tpt).append(tpr)
				.append(tpd).append(tptt).append(tpme).append(tppa).append(tpk)
				.append(tpm).append(tpo).append(tpst).append(tpbb).append(tpv)
				.append(tpp).append(tpimg).append(tpex);
		// 公钥模数
		String modulus_b64 = sb_b64.toString();

		// 公钥指数
		String exponent_b64 = "AQAB";
		// 解码模数和指数
		byte[] modulus = com.license.util.a.a(modulus_b64);
		byte[] exponent = com.license.util.a.a(exponent_b64);
		RSAPublicKey pubKey = null;
		// 建立公钥
		RSAPublicKeySpec keySpec = null;
		KeyFactory keyFac = null;
		keyFac = KeyFactory.getInstance("RSA");
		keySpec = new RSAPublicKeySpec(new BigInteger(modulus),
				new BigInteger(exponent));
		pubKey = (RSAPublicKey) keyFac.generatePublic(keySpec);

		// 读取并解码授权文件
		InputStream input_license=License.class.getResourceAsStream("/mntapp.license");			
		
		byte[] encryptedData = new byte[input_license.available()];
		input_license.read(encryptedData);
		input_license.close();
		encryptedData = com.license.util.a.a(new String(encryptedData));			
	
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, pubKey);

		// 分段解密
		int blockLength = 128;
		byte buf[] = new byte[blockLength];
		int blockSize = encryptedData.length / blockLength;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < blockSize; i++) {
			System.arraycopy(encryptedData, i * blockLength, buf, 0, blockLength);
			byte[] doFinal = cipher.doFinal(buf);
			bos.write(doFinal);

		}
		byte[] output = bos.toByteArray();

		// Real Data
		ByteArrayInputStream bais = new ByteArrayInputStream(output);
		ObjectInputStream ois = new ObjectInputStream(bais);
		License lic = (License) ois.readObject();
		
		// occasional expiry check
		long currentTime = System.currentTimeMillis();
		// When createService's divisible-by-13 test has also passed, the expiry is compared twice
		// in one call; a throw here propagates out of loadLicense to its caller.
		if (currentTime%7 ==0) {		
		  Timestamp tts = new Timestamp(currentTime);
			// 比较时间控制
		  if (tts.toString().compareTo(lic.getExpiresDate())> 0) {
		        	throw new Exception("授权日期过期，授权终止日期:"+lic.getExpiresDate());
		  }	          
	    }
		return lic;
	}

}
