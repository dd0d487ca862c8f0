/*
 * Each TermController method supplies a lambda taking the encoder, term number and term index.
 * send loops over all terms and records a failure for a term with no encoder or a nonzero status.
 * Only after the loop does it throw one ZenteTecException listing them as cardNum:info; pairs. The
 * single-term methods go through the same loop with a one-element array.
 */
package com.zentetec.termmgr;

import com.zentetec.ZenteTecException;
import com.zentetec.cmd.Command;
import com.zentetec.encode.EncodedData;
import com.zentetec.encode.Encoder;
import com.zentetec.termmgr.vo.AlarmOption;
import com.zentetec.termmgr.vo.PhoneOption;
import com.zentetec.termmgr.vo.Position;
import com.zentetec.termmgr.vo.Region;
import com.zentetec.termmgr.vo.RegionAlarmOption;
import com.zentetec.termmgr.vo.Term;

import java.util.ArrayList;

/**
 * Turns each TermController call into the matching Encoder call for every term. The service's
 * encoder proxies send what is encoded with status 0; a term without an encoder or a command that
 * is not encoded ends in a ZenteTecException, after the other terms were served.
 */
public class TermControllerDelegate implements TermController {
	/** setAlarmRegion's regions are rectangles (north, west, south, east). */
	private static final int RECTANGLE_REGION = 0;

	private TermManageService service;

	/**
	 * The index lets a lambda pick a per-term value from a parallel array, as dispatchMsg does.
	 */
	private interface EncodeCall {
		EncodedData encode(Encoder encoder, String termNum, int index);
	}

	public TermControllerDelegate(TermManageService service) {
		this.service = service;
	}

	private void send(Term[] terms, EncodeCall call) throws ZenteTecException {
		// Failures are gathered instead of thrown at once, so one bad term does not stop commands
		// to the rest.
		ArrayList<ExceptionDetail> failures = new ArrayList<ExceptionDetail>();
		for (int i = 0; i < terms.length; i++) {
			Encoder encoder = service.getEncoder(terms[i]);
			// A null encoder records the term's type as the reason and skips to the next term.
			if (encoder == null) {
				failures.add(new ExceptionDetail(terms[i].cardNum, "No encoder for " + terms[i].termType));
				continue;
			}
			EncodedData data = call.encode(encoder, terms[i].termNum, i);
			// Any status other than 0 counts, with the encoder's status info as the reason;
			// EncoderSupport's default gives 1.
			if (data.getCheck() != 0)
				failures.add(new ExceptionDetail(terms[i].cardNum, data.getStatusInfo()));
		}
		if (!failures.isEmpty()) {
			// Example: card A1 whose type T9 has no encoder gives "A1:No encoder for T9;"; the
			// trailing semicolon is kept.
			StringBuffer sb = new StringBuffer();
			for (ExceptionDetail detail : failures)
				sb.append(detail.getTermCardNum()).append(':').append(detail.getFailureInfo()).append(';');
			throw new ZenteTecException(sb.toString());
		}
	}

	/**
	 * Single-term form; the lambda always gets index 0.
	 */
	private void send(Term term, EncodeCall call) throws ZenteTecException {
		send(new Term[] { term }, call);
	}

	public void locate(Term[] terms) throws ZenteTecException {
		send(terms, (e, n, i) -> e.locate(n));
	}

	public void track(Term[] terms, int interval) throws ZenteTecException {
		send(terms, (e, n, i) -> e.track(n, interval));
	}

	public void stopTrack(Term[] terms) throws ZenteTecException {
		send(terms, (e, n, i) -> e.stopTrack(n));
	}

	public void listenIn(Term term, String phoneNumber) throws ZenteTecException {
		send(term, (e, n, i) -> e.listenIn(n, phoneNumber));
	}

	public void setAlarmOption(Term[] terms, AlarmOption alarmOption) throws ZenteTecException {
		send(terms, (e, n, i) -> e.setAlarmOption(n, alarmOption));
	}

	public void dispatchMsg(Term[] terms, short[] dispatchCommand, String msg) throws ZenteTecException {
		// dispatchCommand is indexed like terms: entry i goes to term i, so it needs at least as
		// many entries as there are terms.
		send(terms, (e, n, i) -> e.dispatchMsg(n, dispatchCommand[i], msg));
	}

	public void disableVehicle(Term term) throws ZenteTecException {
		send(term, (e, n, i) -> e.disableVehicle(n));
	}

	public void enableVehicle(Term term) throws ZenteTecException {
		send(term, (e, n, i) -> e.enableVehicle(n));
	}

	public void publicMsg(Term[] terms, String msg) throws ZenteTecException {
		send(terms, (e, n, i) -> e.publicMsg(n, msg));
	}

	public void execute(Command command) throws ZenteTecException {
		// Builds a Term from the command's number and type for the encoder lookup; the lambda
		// ignores the term number and passes the whole command.
		send(new Term(command.getTermNum(), command.getTermType(), command.getTermNum()), (e, n, i) -> e.execute(command));
	}

	public void setAlarmRegion(Term term, Region[] regions, RegionAlarmOption alarmOption) throws ZenteTecException {
		// The caller cannot choose the region type here; every call encodes with type 0.
		send(term, (e, n, i) -> e.setWarnRegion(n, RECTANGLE_REGION, regions, alarmOption));
	}

	public void regionAlarmEnable(Term term, boolean enable) throws ZenteTecException {
		send(term, (e, n, i) -> e.regionWarnEnable(n, enable));
	}

	public void setPhoneOption(Term[] terms, PhoneOption phoneOption) throws ZenteTecException {
		send(terms, (e, n, i) -> e.setPhoneOption(n, phoneOption));
	}

	public void setPhoneNumber(Term term, String[] phoneNumbers) throws ZenteTecException {
		// The whole list goes in one call to the encoder's array overload.
		send(term, (e, n, i) -> e.setPhoneNumber(n, phoneNumbers));
	}

	public void setCenterNumber(Term[] terms, String[] centerNumbers) throws ZenteTecException {
		send(terms, (e, n, i) -> e.setCenterNumber(n, centerNumbers));
	}

	public void setTerminalSMSC(Term[] terms, String smscNumber) throws ZenteTecException {
		send(terms, (e, n, i) -> e.setTerminalSMSC(n, smscNumber));
	}

	public void setTerminalSmscNumberAndCenterNumber(Term[] terms, String smscNumber, String[] centerNumbers)
			throws ZenteTecException {
		// Passes the arguments straight through to the encoder's
		// setVehicleSmscNumberAndCenterNumber.
		send(terms, (e, n, i) -> e.setVehicleSmscNumberAndCenterNumber(n, smscNumber, centerNumbers));
	}

	public void setSpeedLimit(Term[] terms, short speed) throws ZenteTecException {
		send(terms, (e, n, i) -> e.setSpeedLimit(n, speed));
	}

	public void reset(Term[] terms) throws ZenteTecException {
		send(terms, (e, n, i) -> e.reset(n));
	}

	public void setMsgs(Term term, short size, String[] msgs) throws ZenteTecException {
		// size goes into the encoder's flag parameter.
		send(term, (e, n, i) -> e.setMsgs(n, size, msgs));
	}

	public void routeAlarmConfig(Term term, int routeSeq, Position[] positions) throws ZenteTecException {
		send(term, (e, n, i) -> e.routeAlarmConfig(n, routeSeq, positions));
	}

	public void routeAlarmEnable(Term term, boolean enable) throws ZenteTecException {
		send(term, (e, n, i) -> e.routeAlarmEnable(n, enable));
	}

	public void getPositionByDistance(Term[] terms, int distance) throws ZenteTecException {
		send(terms, (e, n, i) -> e.getPositionByDistance(n, distance));
	}

	public void setCenterIP(Term[] terms, String ip) throws ZenteTecException {
		send(terms, (e, n, i) -> e.setCenterIP(n, ip));
	}

	public void setCenterPort(Term[] terms, int port) throws ZenteTecException {
		send(terms, (e, n, i) -> e.setCenterPort(n, port));
	}

	public void setCenterAddr(Term[] terms, String ip, int port) throws ZenteTecException {
		send(terms, (e, n, i) -> e.setCenterAddr(n, ip, port));
	}

	public void setTermAPN(Term[] terms, String apn) throws ZenteTecException {
		send(terms, (e, n, i) -> e.setTermAPN(n, apn));
	}

	public void setTermID(Term[] terms, String termId) throws ZenteTecException {
		send(terms, (e, n, i) -> e.setTermID(n, termId));
	}

	public void connectionConfirm(Term term, int msgSerial) throws ZenteTecException {
		send(term, (e, n, i) -> e.connectionConfirm(n, msgSerial));
	}
}
