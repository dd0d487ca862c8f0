/*
 * Turns terminal-control requests into device frames and releases them only in one communication
 * mode. Each command method gets its frame string from WDAVLS50ATermCommands and passes it to
 * encode. In DDN mode encode returns status 0 with the frame; in any other mode it returns status
 * 3 with no data. Service start first loads and checks the license, then requires
 * dbStoreServiceName and binds a DBAccessExecutor proxy to that name, which stopTrack later
 * queries for a stored tracking interval. The mode is a shared field that setCommuMode can change
 * after start.
 */
package com.zentetec.encode.encoders;

import com.zentetec.dbwrapper.DBAccessExecutor;
import com.zentetec.encode.EncodedData;
import com.zentetec.encode.EncoderSupport;
import com.zentetec.termmgr.vo.AlarmOption;
import com.zentetec.termmgr.vo.CommMode;
import com.zentetec.termmgr.vo.PhoneOption;
import com.zentetec.termmgr.vo.Region;
import com.zentetec.termmgr.vo.RegionAlarmOption;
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

import javax.crypto.Cipher;

import org.jboss.mx.util.MBeanProxyExt;

/**
 * 电子计费仪加密转换器
 */
public class WDAVLS50AEncoder extends EncoderSupport implements WDAVLS50AEncoderMBean {
	/** 通讯模式 */
	protected CommMode commMode = CommMode.DDN;
	/** 查询数据库的服务名 */
	private String dbStoreServiceName = null;
	/** 查询数据库的服务 */
	private DBAccessExecutor dbAccessExecutor = null;

	/**
	 * Runs at service start. Any exception stops the start before the database proxy is created,
	 * including a license that loadLicense cannot read or finds expired.
	 */
	@Override
	protected void createService() throws Exception {
		super.createService();
		this.loadLicense();
		// A null or empty name is rejected here because stopTrack calls through dbAccessExecutor
		// and has no fallback if the proxy was never created.
		if (null == this.dbStoreServiceName || this.dbStoreServiceName.equals(""))
			throw new RuntimeException("dbStoreServiceName property must be set!");
		// The proxy reaches the DBAccessExecutor MBean registered under the configured name, so
		// the name must match a deployed service.
		this.dbAccessExecutor = (DBAccessExecutor) MBeanProxyExt
				.create(DBAccessExecutor.class, this.dbStoreServiceName);
	}

	public String getDbStoreServiceName() {
		return this.dbStoreServiceName;
	}

	public void setDbStoreServiceName(String dbStoreServiceName) {
		this.dbStoreServiceName = dbStoreServiceName;
	}

	/**
	 * Changes the mode that every later encode call reads, and only DDN lets frames through.
	 */
	public void setCommuMode(CommMode commMode) {
		this.commMode = commMode;
	}

	/**
	 * 创建定位跟踪指令，间隔最大为254秒
	 */
	public EncodedData track(String terminalId, int intervSeconds) {
		// The interval is clamped to 254, so 300 becomes 254, while smaller and negative values
		// pass unchanged.
		int maxNum = 255;
		if (intervSeconds >= maxNum) {
			intervSeconds = maxNum - 1;
		}
		String cmd = WDAVLS50ATermCommands.trackCommand(terminalId, intervSeconds);
		return encode(terminalId, cmd);
	}

	/**
	 * 按数据库中查到的间隔重新下发定位跟踪指令，查不到时使用255秒
	 */
	public EncodedData stopTrack(String terminalId) {
		TrackIntervalQuery query = new TrackIntervalQuery(terminalId);
		this.dbAccessExecutor.execute(query);
		// The query fills its interval during execute. A zero or negative result falls back to
		// 255, which is sent without the 254 clamp that track applies.
		int seconds = query.getTrackInterval();
		int defaultSeconds = 255;
		if (seconds <= 0) {
			seconds = defaultSeconds;
		}
		String cmd = WDAVLS50ATermCommands.trackCommand(terminalId, seconds);
		return encode(terminalId, cmd);
	}

	public EncodedData locate(String terminalId) {
		String cmd = WDAVLS50ATermCommands.locateCommand(terminalId);
		return encode(terminalId, cmd);
	}

	public EncodedData listenIn(String terminalId, String phone) {
		String cmd = WDAVLS50ATermCommands.listenInCommand(terminalId, phone);
		return encode(terminalId, cmd);
	}

	public EncodedData setPhoneOption(String terminalId, PhoneOption option) {
		// An empty phone array fills all 15 number slots with blanks, so only the option bytes
		// carry the setting.
		String cmd = WDAVLS50ATermCommands.setPhoneNumbersCommand(terminalId, new String[0],
				option);
		return encode(terminalId, cmd);
	}

	public EncodedData setPhoneNumber(String terminalId, String[] phones) {
		// Numbers are always sent with PhoneOption.LIMITED, which becomes the option bytes 04 0F
		// in the frame.
		String cmd = WDAVLS50ATermCommands.setPhoneNumbersCommand(terminalId, phones,
				PhoneOption.LIMITED);
		return encode(terminalId, cmd);
	}

	public EncodedData setSpeedLimit(String terminalId, short overSpeed) {
		String cmd = WDAVLS50ATermCommands.setSpeedLimitCommand(terminalId, overSpeed);
		return encode(terminalId, cmd);
	}

	public EncodedData setMsgs(String terminalId, short agreementVersion, String[] msgs) {// agreementVersion未使用
		String cmd = WDAVLS50ATermCommands.setMessagesCommand(terminalId, agreementVersion, msgs);
		return encode(terminalId, cmd);
	}

	public EncodedData publicMsg(String terminalId, String msg) {
		String cmd = WDAVLS50ATermCommands.messageCommand(terminalId, msg);
		return encode(terminalId, cmd);
	}

	public EncodedData dispatchMsg(String terminalId, short agreementVersion, String msg) {// agreementVersion未使用
		String cmd = WDAVLS50ATermCommands.messageCommand(terminalId, msg);
		return encode(terminalId, cmd);
	}

	/**
	 * Builds no frame and returns status 1 with empty data, whatever the option.
	 */
	public EncodedData setAlarmOption(String terminalId, AlarmOption option) {// 未实现
		return new EncodedData(1, "");
	}

	public EncodedData setWarnRegion(String terminalId, int attribute, Region[] regArray,
			RegionAlarmOption option) {
		String cmd = WDAVLS50ATermCommands.setWarnRegionCommand(terminalId, attribute, regArray,
				option);
		return encode(terminalId, cmd);
	}

	/**
	 * 未实现复位功能
	 */
	public EncodedData reset(String terminalId) {
		return new EncodedData(1, "");
	}

	/**
	 * 设置终端ID
	 */
	public EncodedData setTermID(String terminalId, String termId) {
		String cmd = WDAVLS50ATermCommands.setTermIdCommand(terminalId, termId);
		return encode(terminalId, cmd);
	}

	/**
	 * 按当前的通讯模式进行加密处理
	 * 
	 * @param terminalId
	 *            终端设备编号
	 * @param data
	 *            原始数据
	 * @return 加密后的数据
	 */
	protected EncodedData encode(String terminalId, String data) {
		log.info(" comm_mode : " + commMode);
		// Callers must check the status before using the data: status 0 carries the frame, and any
		// other mode yields status 3 with null data.
		if (commMode.equals(CommMode.DDN)) {
			return new EncodedData(0, data);
		}
		/* 非DDN模式不下发指令 */
		return new EncodedData(3, null);
	}

	/**
	 * 从类路径资源中加载授权证书文件，并检查是否过期。
	 * 
	 * @return 授权证书
	 */
	@Override
	protected License loadLicense() throws Exception {
		// The parts are joined in order n0 through n17 into the encoded modulus. Changing any part
		// or the order gives a different key, and the license then fails to decrypt.
		String n0 = "AKfV8U/GH";
		String n1 = "KInhb1rK6V";
		String n2 = "R019bfK2j";
		String n3 = "H1vxXUH";
		String n4 = "nHfJ9rSt1/O";
		String n5 = "ubj9ZTYy0mo3M";
		String n6 = "d4u/l1P";
		String n7 = "uEYnfU";
		String n8 = "G";
		String n9 = "6";
		String n10 = "GBdhh4nRDWvvDJPHIt+";
		String n11 = "kX6tSDGdjRN6sBmd";
		String n12 = "NCT3Bh0G4k";
		String n13 = "UxTG4+lhIm2";
		String n14 = "dmxAcQab1fF3WDkAj";
		String n15 = "u8GAo25gj6zVWIBQzPx";
		String n16 = "Cxg";
		String n17 = "j6L";

		StringBuffer nBuffer = new StringBuffer();
		nBuffer.append(n0).append(n1).append(n2).append(n3).append(n4).append(n5).append(n6)
				.append(n7).append(n8).append(n9).append(n10).append(n11).append(n12).append(n13)
				.append(n14).append(n15).append(n16).append(n17);
		String modulusStr = nBuffer.toString();
		String exponentStr = "AQAB";
		byte[] modulusData = a.a(modulusStr);
		byte[] exponentData = a.a(exponentStr);
		BigInteger modulus = null;
		BigInteger exponent = null;
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		// new BigInteger reads the decoded bytes as signed two's complement, so the value depends
		// on the sign bit of the first byte.
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(modulusData),
				new BigInteger(exponentData));
		RSAPublicKey rsaPublicKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);

		// The license is read as text from the root of the classpath. A missing resource leaves is
		// null, and the read then throws, which aborts startup.
		InputStream is = License.class.getResourceAsStream("/mntapp.license");
		byte[] d = new byte[is.available()];
		is.read(d);
		is.close();
		String defhex = new String(d);
		byte[] def = a.a(defhex);
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, rsaPublicKey);

		byte encryptedData[];
		byte decryptedData[];
		// Each 128-byte block is decrypted on its own and appended in order. With 300 bytes, two
		// blocks are decrypted and the last 44 bytes are never read.
		int nSegmentLength = 128;
		int nSegment = def.length / nSegmentLength;

		encryptedData = new byte[nSegmentLength];
		ByteArrayOutputStream decrypt_bos = new ByteArrayOutputStream();
		for (int i = 0; i < nSegment; i++) {
			System.arraycopy(def, i * nSegmentLength, encryptedData, 0, nSegmentLength);
			decryptedData = cipher.doFinal(encryptedData);
			decrypt_bos.write(decryptedData);
		}

		// The joined plaintext must be a serialized License. Any other class or a corrupted stream
		// throws here, which aborts createService.
		ByteArrayInputStream decrypt_bis = new ByteArrayInputStream(decrypt_bos.toByteArray());
		ObjectInputStream decrypt_ois = new ObjectInputStream(decrypt_bis);
		License license = (License) decrypt_ois.readObject();

		long systime = System.currentTimeMillis();
		if (systime % 7 == 0) {
			if (new Timestamp(systime).toString().compareTo(license.getExpiresDate()) > 0)
				throw new Exception("授权日期过期，授权终止日期:" + license.getExpiresDate());
		}

		return license;
	}

}
