/*
 * Runs the same sampled license check as DBAccessService when created, but passes nothing to
 * DBConnectionUtil itself. execute therefore uses whatever configuration that utility already
 * holds. loadLicense builds the RSA key, decrypts /mntapp.license and deserializes a License.
 * checkMacAddr compares that license's address with the host's ipconfig output.
 */
package com.zentetec.dbwrapper;

import com.license.vo.License;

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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.crypto.Cipher;

import org.jboss.system.ServiceMBeanSupport;

/**
 * Same license check and execute flow as DBAccessService, on the DBConnectionUtil settings that
 * DBAccessService configures, and the key split into 18 pieces.
 */
public class DBAccessService2 extends ServiceMBeanSupport implements
		DBAccessExecutor {
	protected void createService() throws Exception {
		long curTime = System.currentTimeMillis();
		
		// the license is only checked when the start time is a multiple of 13 ms
		if (curTime % Integer.parseInt("13") == 0) {
			Timestamp nowDate = new Timestamp(curTime);
			License license = loadLicense();
			// The comparison is on text, so "later" holds only if the license date starts with the
			// same year-month-day layout as Timestamp.toString.
			if (nowDate.toString().compareTo(license.getExpiresDate()) > 0) {
				// An expired license stops creation by exception before the creating line is
				// logged.
				throw new Exception("\u6388\u6743\u65e5\u671f\u8fc7\u671f\uff0c\u6388\u6743\u7ec8\u6b62\u65e5\u671f:" + license.getExpiresDate());
			} else {
				if(!checkMacAddr(license.getMacAddr())){
					log.error("mac addr is no permitted!");
					// A mismatched address terminates the JVM outright instead of failing only
					// this service.
					System.exit(-1);
				}
			}
		}

		// Logged only after the check passes or is skipped.
		log.info(serviceName.getCanonicalName() + " createing");
	}

	protected void destroyService() throws Exception {
		log.info(serviceName.getCanonicalName() + " destroying");
	}

	protected void startService() throws Exception {
		log.info(serviceName.getCanonicalName() + " starting");
	}

	protected void stopService() throws Exception {
		log.info(serviceName.getCanonicalName() + " stopping");	
	}

	/**
	 * Connection errors are printed and conn stays null for the callable, and other exceptions are
	 * printed and swallowed. The result set is kept in rs so that the finally block can pass it on
	 * for closing.
	 */
	public void execute(DBAccessCallable callable) {
		Connection conn = null;

		try {
			conn = DBConnectionUtil.getConnection();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = callable.prepareAndInputOutParamSetting(conn);

			if (ps == null) {
				return;
			}
			ps.execute();

			rs = ps.getResultSet();
			callable.drawOutputParam(ps, rs);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			// The result set and statement are passed, but the connection obtained above is not
			// given to close here.
			DBConnectionUtil.close(rs, ps, null);
		}
	}
	
	/**
	 * The eighteen pieces joined in order give the modulus text, and "AQAB" gives the exponent.
	 * Both go through com.license.util.a.a into BigIntegers, and the resulting public key decrypts
	 * the license resource.
	 */
	private static License loadLicense() throws Exception {
		String key1 = "A";
		String key2 = "KfV8";
		String key3 = "U/GHKInhb1r";
		String key4 = "K6VR01";
		String key5 = "9bfK";
		String key6 = "2jH1vxXUHnHf";
		String key7 = "J9rSt";
		String key8 = "1/Oubj9ZTYy0mo3Md";
		String key9 = "4u/l1PuEYnfUG6";
		String key10 = "GBdhh4nRDWvvDJP";
		String key11 = "HI";
		String key12 = "t+kX6tSDGdjRN";
		String key13 = "6sBmdNCT3Bh0G4kUx";
		String key14 = "TG4+lhIm2dmxAc";
		String key15 = "Qab1fF3WDk";
		String key16 = "Aju8GAo25gj6z";
		String key17 = "VWI";
		String key18 = "BQzPxCxgj6L";
		StringBuffer sb = new StringBuffer();
		sb.append(key1).append(key2).append(key3).append(key4).append(key5)
				.append(key6).append(key7).append(key8).append(key9).append(
						key10).append(key11).append(key12).append(key13)
				.append(key14).append(key15).append(key16).append(key17).append(
						key18);
		String productKey = sb.toString();

		String publicExponent = "AQAB";

		byte[] keyBytes = com.license.util.a.a(productKey);
		byte[] publicExponentBytes = com.license.util.a.a(publicExponent);

		KeyFactory keyFact = null;
		keyFact = KeyFactory.getInstance("RSA");
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(
				keyBytes), new BigInteger(publicExponentBytes));
		RSAPublicKey pk = null;
		pk = (RSAPublicKey) keyFact.generatePublic(keySpec);

		InputStream is = License.class.getResourceAsStream("/mntapp.license");
		// The buffer is sized by what available() reports, and one read call fills it.
		byte[] encryptBytes = new byte[is.available()];
		is.read(encryptBytes);
		is.close();


		String encryptData = new String(encryptBytes);

		byte[] data = com.license.util.a.a(encryptData);

		Cipher cipher = Cipher.getInstance("RSA"); 
		cipher.init(Cipher.DECRYPT_MODE, pk);

		// the license data is decrypted in 128-byte RSA blocks
		int blockSize = 128;

		// Only whole blocks are processed: 256 bytes give 2, and any remainder after the last full
		// 128 is skipped.
		int outputSize = data.length / blockSize;

		byte encryptedData[] = new byte[blockSize];

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		for (int i = 0; i < outputSize; i++) {
			System.arraycopy(data, i * blockSize, encryptedData, 0, blockSize);
			bos.write(cipher.doFinal(encryptedData));
		}

		ByteArrayInputStream bis = null;

		bis = new ByteArrayInputStream(bos.toByteArray());

		License license = null;

		ObjectInputStream ios = new ObjectInputStream(bis);
		// Throws if the decrypted bytes are not a serialized License.
		license = (License) ios.readObject();
		
		
		return license;
	}
	/**
	 * Null or empty returns false, and "any" in any case returns true. Otherwise it scans the
	 * ipconfig /all output for "Physical Address" lines and compares, exactly, the text after the
	 * first colon and the space that follows it.
	 */
	private static boolean checkMacAddr(String macAddr){
		if(macAddr == null || macAddr.equals("")){
			return false;
		} else if (macAddr.equalsIgnoreCase("any")){
			return true;
		}
		
		Process process = null;
		try {			
			process = Runtime.getRuntime().exec("cmd /C ipconfig /all");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		BufferedReader br;
		br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		
		String line = null;
		try {
			while ((line = br.readLine()) != null) {
				if (line.indexOf("Physical Address") != -1) {
					String thisMacAddr = line.substring(line.indexOf(":") + 2);
					if(thisMacAddr.equals(macAddr)){
						return true;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		process.destroy();
		
		return false;
	}
}
