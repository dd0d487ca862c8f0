/*
 * A JBoss MBean service that takes terminal messages from a pooled message source and feeds each
 * through a chain of interceptors on a fixed pool of worker threads. createService may check the
 * bundled licence, configures database connections, resolves the pool, database executor and
 * optional publisher and monitor MBeans by name, and builds the chain from a delimited class list;
 * startService then resets the pool and launches threadNum MsgProcessTask workers over the first
 * interceptor. Interceptors reach shared resources back through getMsg, publishMsg, execute and
 * getVehicleMonitor. stopService interrupts the worker thread group and then calls the pool
 * controller.
 */
package com.zentetec.msg.process;

import com.zentetec.dbwrapper.DBAccessCallable;
import com.zentetec.dbwrapper.DBAccessExecutor;
import com.zentetec.dbwrapper.DBConnectionUtil;
import com.zentetec.jmswrapper.JMSMsgAssemble;
import com.zentetec.jmswrapper.JMSMsgPublisher;
import com.zentetec.msg.TermMsg;
import com.zentetec.objpool.ObjectGettable;
import com.zentetec.objpool.ObjectPoolController;
import com.zentetec.termmgr.TermMonitor;
import com.license.util.LicenseCodec;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import org.jboss.mx.util.MBeanProxyExt;
import org.jboss.system.ServiceMBeanSupport;

public class TermMsgProcessService extends ServiceMBeanSupport implements TermMsgProcessServiceMBean {
	/**
	 * msgPool and poolController are two proxies on the same MBean name, one for taking messages
	 * and one for reset and pluse.
	 */
	private ObjectGettable msgPool = null;
	private ObjectPoolController poolController = null;
	private String msgPoolServiceName = null;
	private String dbStoreServiceName = null;
	private DBAccessExecutor dbExecutor = null;
	/**
	 * Sizes the fixed pool in createService and the worker loop in startService, so it must be set
	 * before createService.
	 */
	private int threadNum = 4;
	private ExecutorService executor = null;
	/**
	 * The group is handed to the thread factory; stopService interrupts this group to stop the
	 * workers.
	 */
	private ThreadGroup threadGroup = new ThreadGroup("TermMsg Process Threads");
	private AtomicInteger threadCounter = new AtomicInteger();
	private NamedThreadFactory threadFactory = new NamedThreadFactory(threadGroup, threadCounter);
	/**
	 * Separator for the interceptors list; String.split treats it as a regular expression.
	 */
	private String delim = ";";
	private String interceptors = null;
	private TermMsgProcessInterceptor firstInterceptor = null;
	private JMSMsgPublisher msgPublisher = null;
	private String msgPublishServiceName = null;
	private String termManageServiceName = null;
	private String dbDriver = null;
	private String connectionUrl = null;
	private String user = null;
	private String passwd = null;
	private TermMonitor vehicleMonitor = null;
	
	/**
	 * Null unless termManageServiceName was set before createService.
	 */
	public TermMonitor getVehicleMonitor() {
		return vehicleMonitor;
	}
	
	public String getMsgPoolServiceName() {
		return msgPoolServiceName;
	}
	public void setMsgPoolServiceName(String msgPoolServiceName) {
		this.msgPoolServiceName = msgPoolServiceName;
	}
	
	protected void createService() throws Exception {
		long beg = System.currentTimeMillis();
		// The licence check runs only when the start time in milliseconds is divisible by 13.
		if(beg % Integer.parseInt("13") == 0){
			Timestamp today = new Timestamp(beg);
			License license = loadLicense();

			// Compares Timestamp.toString text, which starts yyyy-mm-dd, with the expiry string
			// character by character, so dates compare correctly only when the expiry uses the
			// same leading layout.
			if(today.toString().compareTo(license.getExpiresDate())> 0){
				throw new Exception("授权日期过期，授权终止日期:" + license.getExpiresDate());
			}
			// A non-matching MAC ends the whole JVM, not only this service.
			if(!isMacPermitted(license.getMacAddr())){
				log.error("mac addr is no permitted!");
				System.exit(-1);
			}
		}
		
		
		log.info(serviceName.getCanonicalName() + " creating");
		// Driver, URL, user and password must be set before createService.
		DBConnectionUtil.configure(dbDriver, connectionUrl, user, passwd);
		// Both names are required; blank publisher or terminal-manage names leave their proxies
		// null.
		if(msgPoolServiceName == null || msgPoolServiceName.equals("")) {
			throw new RuntimeException("msgPoolServiceName property must be set!");
		} 
		
		if(dbStoreServiceName == null || dbStoreServiceName.equals("")) {
			throw new RuntimeException("dbStoreServiceName property must be set!");
		}
		
		msgPool = (ObjectGettable)MBeanProxyExt.create(ObjectGettable.class, msgPoolServiceName);
		poolController = (ObjectPoolController)MBeanProxyExt.create(ObjectPoolController.class, msgPoolServiceName);
		if(msgPublishServiceName != null && !msgPublishServiceName.equals(""))
			msgPublisher = (JMSMsgPublisher)MBeanProxyExt.create(JMSMsgPublisher.class, msgPublishServiceName);
		if(termManageServiceName != null && !termManageServiceName.equals(""))
			vehicleMonitor = (TermMonitor)MBeanProxyExt.create(TermMonitor.class, termManageServiceName);		
		dbExecutor = (DBAccessExecutor)MBeanProxyExt.create(DBAccessExecutor.class, dbStoreServiceName);
		executor = Executors.newFixedThreadPool(threadNum, threadFactory);
		if(interceptors != null) {
			// build the chain from the last name backwards so each interceptor links to the next
			String[] interceptorNames = interceptors.split(delim);
			// For "A;B;C" the loop makes C, then B linked to C, then A linked to B, so
			// firstInterceptor ends as A and messages run A, B, C.
			for(int i = interceptorNames.length - 1; i >= 0; --i) {
				String className = interceptorNames[i].trim();
				// Each trimmed name must be loadable and instantiable through a no-arg
				// constructor, and must extend AbstractTermMsgProcessInterceptor or the cast
				// throws.
				AbstractTermMsgProcessInterceptor termMsgProcessInterceptor = (AbstractTermMsgProcessInterceptor)getClass().getClassLoader().loadClass(className).newInstance();
				if(firstInterceptor != null)
					termMsgProcessInterceptor.setNext(firstInterceptor);
				// setNext runs before init, so each interceptor already knows its successor when
				// initialised.
				termMsgProcessInterceptor.init(this);
				firstInterceptor = termMsgProcessInterceptor;
			}
		}	
	}
	
	protected void startService() throws Exception {
		log.info(serviceName.getCanonicalName() + " starting");
		try {
			// The proxy wraps failures from the pool MBean in UndeclaredThrowableException; only
			// the cause message is logged and startup continues.
			poolController.reset();
		} catch (UndeclaredThrowableException ex) {
			Throwable th = ex.getCause();
			log.error(th.getMessage());
		}		
		

		
		// With no interceptors configured, no workers are started.
		if(firstInterceptor != null) {
			for(int i = 0; i < threadNum; ++i) {
				// All tasks share the same chain instances, so each interceptor is called from up
				// to threadNum threads at once.
				MsgProcessTask task = new MsgProcessTask(this, firstInterceptor);
				executor.execute(task);
			}	
		}
	}
	
	protected void destroyService() throws Exception {
		log.info(serviceName.getCanonicalName() + " destroying");
		// shutdown does not interrupt running tasks; interruption comes from stopService.
		if (executor != null) executor.shutdown();
	}

	/**
	 * Returns null when the pool proxy throws.
	 */
	public TermMsg getMsg() {
		TermMsg result = null;
		try {
			result = (TermMsg)msgPool.getObj();
		} catch (UndeclaredThrowableException ex) {
			Throwable th = ex.getCause();
			log.error(th.getMessage());
		}
		
		return result;
	}
	
	public int getTermMsgProcessThreadNum() {
		return threadNum;
	}
	public void setTermMsgProcessThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}
	
	protected void stopService() throws Exception {
		log.info(serviceName.getCanonicalName() + " stopping");
		
		// Interrupts every live thread in the group before calling the pool controller.
		threadGroup.interrupt();
		try {
			poolController.pluse();
		} catch (UndeclaredThrowableException ex) {
			Throwable th = ex.getCause();
			log.error(th.getMessage());
		}		
	}
	public String getInterceptors() {
		return interceptors;
	}
	public void setInterceptors(String interceptors) {
		this.interceptors = interceptors;
	}
	public String getDelim() {
		return delim;
	}
	public void setDelim(String delim) {
		this.delim = delim;
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}
	public void setConnectionUrl(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}
	public String getDbDriver() {
		return dbDriver;
	}
	public void setDbDriver(String dbDriver) {
		this.dbDriver = dbDriver;
	}
	public String getPasswd() {
		return passwd;
	}
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}	
	
	/**
	 * msgPublisher is only set when msgPublishServiceName was non-blank at createService.
	 */
	public void publishMsg(JMSMsgAssemble assemble) {
		try {
			msgPublisher.publish(assemble);
		} catch (UndeclaredThrowableException ex) {
			Throwable th = ex.getCause();
			log.error(th.getMessage());
		}
	}
	
	/**
	 * Errors wrapped by the executor proxy are logged by cause message and not reported to the
	 * caller.
	 */
	public void execute(DBAccessCallable callable) {
		try {
			dbExecutor.execute(callable);
		} catch (UndeclaredThrowableException ex) {
			Throwable th = ex.getCause();
			log.error(th.getMessage());
		}	
	}

	public String getMsgPublishServiceName() {
		return msgPublishServiceName;
	}
	public void setMsgPublishServiceName(String msgPublishServiceName) {
		this.msgPublishServiceName = msgPublishServiceName;
	}

	public String getDbStoreServiceName() {
		return dbStoreServiceName;
	}
	public void setDbStoreServiceName(String dbStoreServiceName) {
		this.dbStoreServiceName = dbStoreServiceName;
	}

	// decrypts the bundled license file with the embedded RSA public key
	protected License loadLicense() throws Exception{
		String publicKeyStr1 = "AKfV8U/GHKInhb1rK6VR019bfK2jH1vxX";
		String publicKeyStr2 = "UHnHfJ9rSt1/Oubj9ZTYy0mo3M";
		String publicKeyStr3 = "d4u/l1PuEYnfUG6GBdhh4nRDWvvDJPHIt+kX6tSDG";
		String publicKeyStr4 = "djRN6sBmdNCT3Bh0G4kUxTG4+lhIm2dmxAcQab1fF3WDkAju8GAo25gj6zVWIBQzPxCxgj6L";
	
		byte[] keyBuffer = null;
		// Modulus and exponent texts are decoded with LicenseCodec, and BigInteger reads the bytes
		// as a big-endian two's-complement number.
		String publicKeyStr = publicKeyStr1 + publicKeyStr2 + publicKeyStr3 + publicKeyStr4;
		String publicExponent = "AQAB"; 
	    keyBuffer = LicenseCodec.decode(publicKeyStr);		

        byte[] publicExpBuffer = LicenseCodec.decode(publicExponent);
        KeyFactory keyFactory = null;  
        keyFactory = KeyFactory.getInstance("RSA");
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(keyBuffer), new BigInteger(publicExpBuffer));
		RSAPublicKey publicKey = null;
		publicKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);
		
		// The whole resource is read into a buffer sized by available(), then decoded with
		// LicenseCodec before decryption.
		InputStream file = License.class.getResourceAsStream("/mntapp.license");
		byte[] tmpLicense = new byte[file.available()];
		file.read(tmpLicense);
		file.close();
		tmpLicense = LicenseCodec.decode(new String(tmpLicense));

		Cipher cipher =  Cipher.getInstance("RSA");  
		cipher.init(Cipher.DECRYPT_MODE, publicKey);  

		// Decrypts in 128-byte blocks, one per 1024-bit RSA block; for example 384 bytes give
		// three blocks, and trailing bytes short of a full block are ignored.
		int keySize = 1024/8;
		byte[] keyBytes = new byte[keySize];
		int start = 0;
		int i = 0;
		int sliceCount = tmpLicense.length / keySize;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		for(i = 0; i < sliceCount; ++i) {
			System.arraycopy(tmpLicense, start, keyBytes, 0, keySize);
			byte[] plainBuffer = cipher.doFinal(keyBytes);
			output.write(plainBuffer);
 			start += keySize;
		}

		ByteArrayInputStream bi = new ByteArrayInputStream(output.toByteArray());
 		ObjectInputStream oi = new ObjectInputStream(bi);
		// The joined plaintext is read as a Java-serialized License object.
		License license = (License)oi.readObject();
		long now = System.currentTimeMillis();
		// A second expiry check runs here only when the current millisecond count is divisible by
		// 7.
		if((now%7) == 0){
			Timestamp today = new Timestamp(now);
			if(today.toString().compareTo(license.getExpiresDate()) > 0){
				throw new Exception("授权日期过期，授权终止日期:" + license.getExpiresDate());
			}
		}
		
		return license;
	}
	
	/**
	 * Returns false for null or empty, true for "any" in any case, and otherwise runs the Windows
	 * command ipconfig /all and compares the text after ": " on each "Physical Address" line
	 * exactly with macAddr, case and separators included.
	 */
	private static boolean isMacPermitted(String macAddr){
		if(macAddr == null || macAddr.equals("")){
			return false;
		}
		
		if(macAddr.equalsIgnoreCase("any")){
			return true;
		}
		
		 Process p=null;   
		try { 
			p = Runtime.getRuntime().exec("cmd /C ipconfig /all");
		} catch (IOException e) {
			e.printStackTrace();
        }
		
		BufferedReader br=new BufferedReader(new InputStreamReader(p.getInputStream())); 
		String l="";   
		try {
			while ((l=br.readLine())!=null) {
			    if(l.indexOf("Physical Address")!=-1) {
			    	String thisMac = l.substring(l.indexOf(":")+2);
			    	if(thisMac.equals(macAddr)){
			    		return true;
			    	}
			    }
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		p.destroy();
	
		return false;
	}

	public String getTermManageServiceName() {
		return termManageServiceName;
	}

	public void setTermManageServiceName(String termManageServiceName) {
		this.termManageServiceName = termManageServiceName;
	}
}
