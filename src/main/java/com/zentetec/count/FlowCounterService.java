/*
 * Counts inbound and outbound bytes per id in memory and hands counters with new data to an update
 * pool as FlowUpdateTask jobs, which write through a database executor proxy. Callers feed bytes
 * with addFlow. A single scheduled thread calls run every flowUpdateInterval milliseconds to queue
 * tasks for all counters, and updateFlow queues one id on demand. addFlow, updateFlow and run
 * share the flows map and synchronize on the service instance. createService must run before
 * startService, because it builds the pool and proxy that run and execute use; on some calls it
 * also checks a license read from a classpath resource.
 */
package com.zentetec.count;

import com.zentetec.dbwrapper.DBAccessCallable;
import com.zentetec.dbwrapper.DBAccessExecutor;
import com.license.vo.License;

import com.zentetec.util.NamedThreadFactory;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import org.jboss.mx.util.MBeanProxyExt;
import org.jboss.system.ServiceMBeanSupport;

public class FlowCounterService extends ServiceMBeanSupport implements
		Runnable, FlowCounterServiceMBean {

	/**
	 * Keyed by the id given to addFlow; nothing in this class removes entries. It is read and
	 * written only in the synchronized addFlow, updateFlow and run.
	 */
	protected HashMap flows = new HashMap();
	/**
	 * Object name of the MBean service that createService wraps in a DBAccessExecutor proxy; it
	 * must be set before createService runs.
	 */
	private String dbStoreServiceName = null;
	/**
	 * Milliseconds; startService uses it both as the first delay and as the gap between the end of
	 * one run and the start of the next.
	 */
	private int flowUpdateInterval;
	/**
	 * Size of the fixed update pool; createService reads it once, so a later change does not
	 * resize the running pool.
	 */
	private int flowUpdateThreadNum;
	AtomicInteger threadCounter = new AtomicInteger();
	/**
	 * Given to the pool's thread factory; stopService interrupts every thread in this group.
	 */
	ThreadGroup updateThreadGroup = new ThreadGroup("Flow Update Threads");
	NamedThreadFactory updateThreadFactory = new NamedThreadFactory(
			updateThreadGroup, threadCounter);
	/**
	 * Built in createService; every FlowUpdateTask queued by run or updateFlow executes here, so
	 * neither may be called before createService.
	 */
	ExecutorService updateExecutor = null;
	private ScheduledExecutorService scheduleExecutor = null;

	/**
	 * Proxy built in createService; execute forwards every DBAccessCallable to it.
	 */
	DBAccessExecutor dbAccessExecutor = null;

	public FlowCounterService() {
	}

	public String getDbStoreServiceName() {
		return dbStoreServiceName;
	}

	public void setDbStoreServiceName(String dbStoreServiceName) {
		this.dbStoreServiceName = dbStoreServiceName;
	}

	public int getFlowUpdateInternal() {
		return flowUpdateInterval;
	}

	public void setFlowUpdateInternal(int flowUpdateInterval) {
		this.flowUpdateInterval = flowUpdateInterval;
	}

	public int getFlowUpdateThreadNum() {
		return flowUpdateThreadNum;
	}

	public void setFlowUpdateThreadNum(int flowUpdateThreadNum) {
		this.flowUpdateThreadNum = flowUpdateThreadNum;
	}

	@Override
	protected void createService() throws Exception {

		// The license check below runs only when this millisecond value is divisible by 13, so
		// most calls skip it; the same value feeds the expiry timestamp.
		long currentTime = System.currentTimeMillis();

		// 检验授权文件
		if ((currentTime % Integer.parseInt("13")) == 0) {
			Timestamp tts = new Timestamp(currentTime);
			License licenseObj = loadLicense();
			// 比较时间控制
			if (tts.toString().compareTo(licenseObj.getExpiresDate())> 0) {
				// Reached when the timestamp text sorts lexically after the expiry string;
				// throwing here stops creation before the pool or the proxy exists.
				throw new Exception("授权日期过期，授权终止日期:" + licenseObj.getExpiresDate());
			}

			// 比较mac地址控制
			if (!isMacPermitted(licenseObj.getMacAddr())) {
				log.error("mac addr is no permitted!");
				// A MAC mismatch ends the whole JVM, not just this service.
				System.exit(-1);
			}
		}
		
		
		log.info(serviceName.getCanonicalName() + " createing");
		// newFixedThreadPool uses an unbounded queue, so tasks wait there while all threads are
		// busy; a thread count of zero or less throws IllegalArgumentException.
		updateExecutor = Executors.newFixedThreadPool(flowUpdateThreadNum,
				updateThreadFactory);
		dbAccessExecutor = (DBAccessExecutor) MBeanProxyExt.create(
				DBAccessExecutor.class, dbStoreServiceName);
	}

	@Override
	protected void startService() throws Exception {
		log.info(serviceName.getCanonicalName() + " starting");

		scheduleExecutor = Executors
				.newSingleThreadScheduledExecutor(new ScheduleThreadFactory());

		// With a fixed delay, each pass starts flowUpdateInterval ms after the previous one
		// returns, so passes never overlap; an exception escaping run suppresses all later passes.
		scheduleExecutor.scheduleWithFixedDelay(this, flowUpdateInterval,
				flowUpdateInterval, TimeUnit.MILLISECONDS);
	}

	@Override
	protected void stopService() throws Exception {
		log.info(serviceName.getCanonicalName() + " stopping");
		// shutdown stops future passes but does not interrupt a pass already running.
		scheduleExecutor.shutdown();

		// update each flow counter
		new Thread(this).start();

		// clear up
		updateThreadGroup.interrupt();

	}

	@Override
	protected void destroyService() throws Exception {
		log.info(serviceName.getCanonicalName() + " destroying");

	}

	/**
	 * Gives every thread it makes the same fixed name; the executor that uses it only ever needs
	 * one.
	 */
	private static class ScheduleThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "Flow Update Schedule Thread");
		}
	}

	
	/**
	 * Creates the counter for id on first use with the given user name, IP and current month; for
	 * an existing id, userName and userIp are ignored.
	 */
	public synchronized void addFlow(String id, boolean isIn, String userName,
			String userIp, int bytes) {

		String date_time;
		MonthlyFlowCounter flowCounter = (MonthlyFlowCounter) flows.get(id);
		
		// Timestamp.toString begins with yyyy-mm-dd, so its first seven characters give the
		// yyyy-mm month label.
		date_time = new Timestamp(System.currentTimeMillis()).toString().substring(0, 7);
		if (flowCounter == null) {
			flowCounter = new MonthlyFlowCounter();
			flows.put(id, flowCounter);
			flowCounter.setUserName(userName);
			flowCounter.setUserIp(userIp);			
			flowCounter.setMonth(date_time);
		}

		// flush the counter when the month changes
		if (!date_time.equals(flowCounter.getMonth())) {
			// Pending counts are queued before the month label moves on. updateFlow locks the same
			// object, so this reentrant call does not block. A counter created just above already
			// carries date_time, so its first call never flushes.
			this.updateFlow(id, null);
			flowCounter.setMonth(date_time);
		}

		if (isIn) {
			flowCounter.addBytesIn(bytes);
		} else {
			flowCounter.addBytesOut(bytes);
		}

	}

	/**
	 * Queues an asynchronous write for one id; an unknown id does nothing, and a null simNum
	 * leaves the task counting under the id.
	 */
	public synchronized void updateFlow(String id, String simNum) {

		MonthlyFlowCounter flowCounter = (MonthlyFlowCounter) flows.get(id);
		if (flowCounter != null) {
			// update flow only when the flow counter has new data
			if (flowCounter.hasNewData()) {
				FlowUpdateTask doUpdate = new FlowUpdateTask(this, id);
				if (simNum != null)
					doUpdate.setSimNum(simNum);
				doUpdate.takeCounted(flowCounter);
				updateExecutor.execute(doUpdate);
			}
		}
	}

	/**
	 * Only submits tasks, so the lock is held while iterating but not during database writes;
	 * stopService also calls this once on a fresh thread.
	 */
	@Override
	public synchronized void run() {

		// every flow
		for (Iterator iterator = flows.keySet().iterator(); iterator.hasNext();) {
			String id = (String) iterator.next();
			MonthlyFlowCounter flowCounter = (MonthlyFlowCounter) flows.get(id);
			if (flowCounter != null) {
				// update flow only when the flow counter has new data
				if (flowCounter.hasNewData()) {
					FlowUpdateTask doUpdate = new FlowUpdateTask(this,
							id);
					doUpdate.takeCounted(flowCounter);
					updateExecutor.execute(doUpdate);
				}
			}
		}

	}

	/**
	 * The stack trace of a wrapped failure goes to standard error and only its cause's message is
	 * logged, so the caller sees no exception; other unchecked exceptions from the proxy
	 * propagate.
	 */
	public void execute(DBAccessCallable callable) {
		try {
			dbAccessExecutor.execute(callable);
		} catch (UndeclaredThrowableException ute) {
			ute.printStackTrace();
			Throwable origException = ute.getCause();
			log.error(origException.getMessage());
		}
	}

	/**
	 * Builds an RSA public key from the modulus string assembled below and the exponent. It then
	 * reads /mntapp.license from the classpath, passes its text through com.license.util.a.a,
	 * decrypts the result in 128-byte blocks and deserializes the plaintext as a License.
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
		
		// Takes available() as the whole resource length and fills the array with a single read
		// call.
		byte[] encryptedData = new byte[input_license.available()];
		input_license.read(encryptedData);
		input_license.close();
		encryptedData = com.license.util.a.a(new String(encryptedData));			
	
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, pubKey);

		// 分段解密
		int blockLength = 128;
		byte buf[] = new byte[blockLength];
		// Only whole 128-byte blocks are decrypted: 300 input bytes give 2 blocks, and the last 44
		// bytes are not read.
		int blockSize = encryptedData.length / blockLength;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < blockSize; i++) {
			System.arraycopy(encryptedData, i * blockLength, buf, 0, blockLength);
			// Each block is decrypted on its own with the same initialized cipher, since doFinal
			// resets it for the next block.
			byte[] doFinal = cipher.doFinal(buf);
			bos.write(doFinal);

		}
		byte[] output = bos.toByteArray();

		// Real Data
		ByteArrayInputStream bais = new ByteArrayInputStream(output);
		// The joined plaintext must be one Java-serialized License, or readObject or the cast
		// throws.
		ObjectInputStream ois = new ObjectInputStream(bais);
		License lic = (License) ois.readObject();
		
		return lic;
	}
	

	/**
	 * Treats a null or empty value as a refusal and "any", in any letter case, as a pass;
	 * otherwise it runs the Windows command ipconfig /all and compares each reported physical
	 * address with macAddr.
	 */
	private static boolean isMacPermitted(String macAddr) {
		if (macAddr == null || macAddr.equals("")) {
			return false;
		}

		if (macAddr.equalsIgnoreCase("any")) {
			return true;
		}

		Process p = null;
		try {
			p = Runtime.getRuntime().exec("cmd /C ipconfig /all");
		} catch (IOException e) {
			e.printStackTrace();
		}

		BufferedReader bufrIn = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
		String line = "";
		String mac = "";
		try {
			while ((line = bufrIn.readLine()) != null) {
				// 寻找标示字符串[physical address]
				String rexp = "Physical Address";
				if (line.indexOf(rexp) != -1) {
					// Takes the text from two characters after the first colon, skipping the colon
					// and one space; the comparison is exact and case-sensitive.
					mac = line.substring(line.indexOf(":") + 2);                    
					if (mac.equals(macAddr)) {
						return true;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only when no line matched, since a match returns early.
		p.destroy();

		return false;

	}

}
