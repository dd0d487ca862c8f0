/*
 * Abstract base of the JBoss encoder services. A concrete encoder overrides only the commands its
 * terminal understands, as MobileEncoder does with two. EncoderInvocationHandler sends only
 * results with status 0, and TermControllerDelegate reports any other status as that term's
 * failure, so an un-overridden command is reported and never transmitted. The base also holds the
 * communication mode and a licence hook.
 */
package com.zentetec.encode;

import com.zentetec.cmd.Command;
import com.zentetec.termmgr.vo.AlarmOption;
import com.zentetec.termmgr.vo.CommMode;
import com.zentetec.termmgr.vo.PhoneOption;
import com.zentetec.termmgr.vo.Position;
import com.zentetec.termmgr.vo.Region;
import com.zentetec.termmgr.vo.RegionAlarmOption;
import com.license.vo.License;

import org.jboss.system.ServiceMBeanSupport;

/**
 * Base of the encoder services: every command that an encoder does not implement answers
 * "terminal does not support" (status 1).
 */
public abstract class EncoderSupport extends ServiceMBeanSupport implements Encoder {
	/**
	 * Defaults to DDN until setCommuMode changes it; protected so subclasses can read it.
	 */
	protected CommMode commMode = CommMode.DDN;

	/**
	 * Only logs; ServiceMBeanSupport calls it in the create step, and a subclass needing setup
	 * there overrides it.
	 */
	protected void createService() throws Exception {
		log.info(serviceName.getCanonicalName() + " creating");
	}

	/**
	 * Encoders that check a licence load it here; the base has none of its own.
	 */
	protected License loadLicense() throws Exception {
		// Throws rather than returning null, so a caller loading a licence from an encoder without
		// its own loader gets an exception naming that encoder class.
		throw new Exception(getClass().getName() + " has no licence loader");
	}

	/**
	 * Status 1 with empty code. TermControllerDelegate turns it into a failure entry with the
	 * data's status info, and RecordControllerDelegate logs it.
	 */
	protected EncodedData notSupported() {
		return new EncodedData(1, "");
	}

	/**
	 * Applies to this encoder instance only; each encoder keeps its own mode.
	 */
	public void setCommuMode(CommMode commMode) {
		this.commMode = commMode;
	}

	public EncodedData setHandTime(int handInterval) {
		return notSupported();
	}

	public EncodedData track(String termNum, int timeSpace) {
		return notSupported();
	}

	public EncodedData stopTrack(String termNum) {
		return notSupported();
	}

	public EncodedData locate(String termNum) {
		return notSupported();
	}

	public EncodedData setAlarmOption(String termNum, AlarmOption alarmOption) {
		return notSupported();
	}

	/**
	 * TermControllerDelegate always passes regionType 0, its rectangle type.
	 */
	public EncodedData setWarnRegion(String termNum, int regionType, Region[] region, RegionAlarmOption alarmOption) {
		return notSupported();
	}

	public EncodedData regionWarnEnable(String termNum, boolean enable) {
		return notSupported();
	}

	public EncodedData setPhoneOption(String termNum, PhoneOption phoneOption) {
		return notSupported();
	}

	public EncodedData setPhoneNumber(String termNum, String[] phoneNumbers) {
		return notSupported();
	}

	/**
	 * Typed single-number overload beside the array form; TermControllerDelegate reaches only the
	 * array form.
	 */
	public EncodedData setPhoneNumber(String termNum, int type, String phoneNumber) {
		return notSupported();
	}

	public EncodedData setCenterNumber(String termNum, String[] centerNumbers) {
		return notSupported();
	}

	public EncodedData setTerminalSMSC(String termNum, String termSMSCNumber) {
		return notSupported();
	}

	public EncodedData setVehicleSmscNumberAndCenterNumber(String termNum, String vehicleSmscNumber,
			String[] centerNumbers) {
		return notSupported();
	}

	public EncodedData listenIn(String termNum, String phoneNumber) {
		return notSupported();
	}

	public EncodedData publicMsg(String termNum, String msg) {
		return notSupported();
	}

	public EncodedData disableVehicle(String termNum) {
		return notSupported();
	}

	public EncodedData enableVehicle(String termNum) {
		return notSupported();
	}

	public EncodedData setSpeedLimit(String termNum, short speedLimit) {
		return notSupported();
	}

	public EncodedData reset(String termNum) {
		return notSupported();
	}

	public EncodedData setMsgs(String termNum, short flag, String[] msgs) {
		return notSupported();
	}

	public EncodedData dispatchMsg(String termNum, short flag, String msg) {
		return notSupported();
	}

	public EncodedData routeAlarmConfig(String termNum, int routeSeq, Position[] positions) {
		return notSupported();
	}

	public EncodedData routeAlarmEnable(String termNum, boolean enable) {
		return notSupported();
	}

	public EncodedData getPositionByDistance(String termNum, int distance) {
		return notSupported();
	}

	public EncodedData setCenterIP(String termNum, String centerIP) {
		return notSupported();
	}

	public EncodedData setCenterPort(String termNum, int centerPort) {
		return notSupported();
	}

	public EncodedData setCenterAddr(String termNum, String centerIP, int centerPort) {
		return notSupported();
	}

	public EncodedData setTermAPN(String termNum, String termAPN) {
		return notSupported();
	}

	public EncodedData setTermID(String termNum, String termID) {
		return notSupported();
	}

	public EncodedData connectionConfirm(String termNum, int msgSerial) {
		return notSupported();
	}

	/**
	 * Entry point for a generic Command; both delegates route execute here, so an encoder without
	 * its own execute reports every generic command as unsupported.
	 */
	public EncodedData execute(Command cmd) {
		return notSupported();
	}
}
