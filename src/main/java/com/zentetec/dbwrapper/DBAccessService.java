/*
 * Runs as a JBoss MBean service that, when created, may check a signed license and then passes the
 * driver, URL, user and password from its setters to DBConnectionUtil.configure. execute then runs
 * statements built by a caller on connections from that utility. loadLicense builds an RSA public
 * key from embedded text, decrypts the bundled /mntapp.license resource and deserializes a
 * License. checkMacAddr then matches that license's address against the host's ipconfig output.
 * The setters must run before createService, which reads the fields at that point.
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
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.crypto.Cipher;

import org.jboss.system.ServiceMBeanSupport;

public class DBAccessService extends ServiceMBeanSupport implements
		DBAccessExecutor, DBAccessServiceMBean {
	private String dbDriver = null;

	private String connectionUrl = null;

	private String user = null;

	private String passwd = null;

	private String dataSourceJndiName = null;

	private int maxActiveConn = 10;

	@Override
	protected void createService() throws Exception {
		log.info(serviceName.getCanonicalName() + " createing");
		// For example, curTime 2600 leaves remainder 0, so the license is loaded, while 2601
		// leaves 1 and the method goes straight to configure.
		long curTime = System.currentTimeMillis();
		// the license is only checked when the start time is a multiple of 13 ms
		if (curTime % Integer.parseInt("13") == 0) {
			Timestamp nowDate = new Timestamp(curTime);
			License license = loadLicense();
			
			// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f" text and the comparison is
			// lexicographic, so a positive result means "later" only if the license date uses the
			// same leading layout.
			if (nowDate.toString().compareTo(license.getExpiresDate()) > 0) {
				// Throwing here aborts creation before configure runs.
				throw new Exception("\u6388\u6743\u65e5\u671f\u8fc7\u671f\uff0c\u6388\u6743\u7ec8\u6b62\u65e5\u671f:" + license.getExpiresDate());
			} else {
				if(!checkMacAddr(license.getMacAddr())){
					log.error("mac addr is no permitted!");
					// Ends the whole JVM, not just this service.
					System.exit(-1);
				}
			}
		}
		DBConnectionUtil.configure(dbDriver, connectionUrl, user, passwd);
	}

	@Override
	protected void destroyService() throws Exception {
		log.info(serviceName.getCanonicalName() + " destroying");
	}

	@Override
	protected void startService() throws Exception {
		log.info(serviceName.getCanonicalName() + " starting");
	}

	@Override
	protected void stopService() throws Exception {
		log.info(serviceName.getCanonicalName() + " stopping");
	}

	/**
	 * If getting the connection fails, the error is only printed and the callable receives a null
	 * conn. Any exception from building, running or reading the statement is printed and
	 * swallowed, so the caller cannot tell failure from success.
	 */
	public void execute(DBAccessCallable callable) {
		Connection conn = null;

		try {
			conn = DBConnectionUtil.getConnection();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		PreparedStatement ps = null;

		try {
			ps = callable.prepareAndInputOutParamSetting(conn);

			if (ps == null) {
				// The finally block still runs on this return, so the connection is closed even
				// when no statement was made.
				return;
			}
			ps.execute();

			callable.drawOutputParam(ps, ps.getResultSet());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			DBConnectionUtil.close(null, ps, conn);
		}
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

	public int getMaxActiveConn() {
		return maxActiveConn;
	}

	public void setMaxActiveConn(int maxActiveConn) {
		this.maxActiveConn = maxActiveConn;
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

	public String getDataSourceJndiName() {
		return dataSourceJndiName;
	}

	public void setDataSourceJndiName(String dataSourceJndiName) {
		this.dataSourceJndiName = dataSourceJndiName;
	}

	/**
	 * The sixteen pieces joined in order form the modulus text, and "AQAB" forms the exponent.
	 * Each becomes bytes through com.license.util.a.a and then a BigInteger. Any missing resource,
	 * bad key or failed decryption throws up to createService.
	 */
	private static License loadLicense() throws Exception {
		String key1 = "AK";
		String key2 = "fV8U/GHKIn";
		String key3 = "hb1rK6VR019bf";
		String key4 = "K2jH1vxXUHnHfJ9rS";
		String key5 = "t1/Oubj9ZTYy0mo3Md4";
		String key6 = "u/l1PuEYnfUG6GBdhh4";
		String key7 = "nRDWvvDJPHIt+k";
		String key8 = "X6t";
		String key9 = "SDGdj";
		String key10 = "RN6sBmdNCT3B";
		String key11 = "h0G4kUxTG4+lhIm2d";
		String key12 = "mxAcQab1fF3WDkAju8G";
		String key13 = "Ao25gj6zVWIBQzPxC";
		String key14 = "xgj";
		String key15 = "6";
		String key16 = "L";

		StringBuffer sb = new StringBuffer();
		sb.append(key1).append(key2).append(key3).append(key4).append(key5)
				.append(key6).append(key7).append(key8).append(key9).append(
						key10).append(key11).append(key12).append(key13)
				.append(key14).append(key15).append(key16);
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
		byte[] encryptBytes = new byte[is.available()];
		is.read(encryptBytes);
		is.close();

		String encryptData = new String(encryptBytes);

		byte[] data = com.license.util.a.a(encryptData);

		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, pk);
		// the license data is decrypted in 128-byte RSA blocks
		int blockSize = 128;
		// Integer division: 384 bytes gives 3 blocks, while 300 gives 2 and the last 44 bytes are
		// not decrypted.
		int outputSize = data.length / blockSize;
		byte encryptedData[] = new byte[blockSize];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < outputSize; i++) {
			System.arraycopy(data, i * blockSize, encryptedData, 0, blockSize);
			// Each block is decrypted alone and the outputs are appended in order, so the
			// serialized License is their concatenation.
			bos.write(cipher.doFinal(encryptedData));
		}

		ByteArrayInputStream bis = null;
		bis = new ByteArrayInputStream(bos.toByteArray());

		License license = null;

		ObjectInputStream ios = new ObjectInputStream(bis);
		license = (License) ios.readObject();
		return license;
	}

	/**
	 * Returns false for null or empty, and true for "any" in any case. Otherwise it runs the
	 * Windows command ipconfig /all and returns true for a line containing "Physical Address"
	 * whose text starting two characters after the first colon equals macAddr exactly, case and
	 * spacing included.
	 */
	private static boolean checkMacAddr(String macAddr) {
		if (macAddr == null || macAddr.equals("")) {
			return false;
		} else if (macAddr.equalsIgnoreCase("any")) {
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
					String thisMacAddr = line
							.substring(line.indexOf(":") + 2);
					if (thisMacAddr.equals(macAddr)) {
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
