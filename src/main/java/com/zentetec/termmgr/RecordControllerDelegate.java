/*
 * Each public method passes the terms and a lambda to send. send resolves each term's encoder
 * through the service and calls the lambda only for a RecorderEncoder. Every result whose status
 * is not 0 is logged with the term's card number. A result may be one EncodedData or an array, and
 * both are checked.
 */
package com.zentetec.termmgr;

import com.zentetec.cmd.Command;
import com.zentetec.encode.EncodedData;
import com.zentetec.encode.Encoder;
import com.zentetec.encode.RecorderEncoder;
import com.zentetec.termmgr.vo.Term;

import org.jboss.logging.Logger;

/**
 * Hands each recorder call to the term's encoder as the RecorderEncoder call of the same name. A
 * term whose encoder has no recorder commands gets the "not supported" status, which is logged
 * with every other failure: these calls run on the command threads and return nothing.
 */
public class RecordControllerDelegate implements RecordController {
	private static Logger logger = Logger.getLogger(RecordControllerDelegate.class);
	private TermManageService service;

	/**
	 * Object return because recorder calls may give one EncodedData or an array of them.
	 */
	private interface RecorderCall {
		Object encode(RecorderEncoder encoder, String termNum);
	}

	public RecordControllerDelegate(TermManageService service) {
		this.service = service;
	}

	private void send(Term[] terms, RecorderCall call) {
		for (int i = 0; i < terms.length; i++) {
			Encoder encoder = service.getEncoder(terms[i]);
			// Default for a term whose encoder is not a RecorderEncoder, null included since
			// instanceof is false for null; its status 1 is logged like any failure.
			Object result = new EncodedData(1, "");
			if (encoder instanceof RecorderEncoder)
				result = call.encode((RecorderEncoder) encoder, terms[i].termNum);
			// Normalizes to an array so single and multiple results share one check loop.
			EncodedData[] encoded = result instanceof EncodedData[] ? (EncodedData[]) result
					: new EncodedData[] { (EncodedData) result };
			for (int j = 0; j < encoded.length; j++) {
				if (encoded[j].getCheck() != 0)
					logger.error(terms[i].cardNum + ":" + encoded[j].getStatusInfo());
			}
		}
	}

	public void setOverSpeedLimit(Term[] t, int overspeedLimit, int timeOut) {
		send(t, (e, n) -> e.setOverSpeedLimit(n, overspeedLimit, timeOut));
	}

	public void setOverDriveLimit(Term[] t, int driveLimit, int standTime) {
		send(t, (e, n) -> e.setOverDriveLimit(n, driveLimit, standTime));
	}

	public void getDriverInfo(Term[] t) {
		send(t, (e, n) -> e.getDriverInfo(n));
	}

	public void getRecordInfo(Term[] t, String recordType) {
		send(t, (e, n) -> e.getRecordInfo(n, recordType));
	}

	public void getRecordInfo(Term[] t) {
		send(t, (e, n) -> e.getRecordInfo(n));
	}

	public void getOverDrivingInfo(Term[] t, String startDate, String endDate) {
		send(t, (e, n) -> e.getOverDrivingInfo(n, startDate, endDate));
	}

	public void getOverDrivingInfo(Term[] t) {
		send(t, (e, n) -> e.getOverDrivingInfo(n));
	}

	public void getStopInfo(Term[] t) {
		send(t, (e, n) -> e.getStopInfo(n));
	}

	/**
	 * One term, wrapped in a one-element array so send treats it like the array methods.
	 */
	public void getDistance(Term t, String time, String mileage) {
		send(new Term[] { t }, (e, n) -> e.getDistance(n, time, mileage));
	}

	public void getDistanceAll(Term[] t) {
		send(t, (e, n) -> e.getDistanceAll(n));
	}

	public void getProperties(Term[] t) {
		send(t, (e, n) -> e.getProperties(n));
	}

	public void getVehicleInfo(Term t) {
		send(new Term[] { t }, (e, n) -> e.getVehicleInfo(n));
	}

	public void execute(Command cmd) {
		// Wraps the command's number and type in a Term so the usual encoder lookup applies; the
		// lambda ignores the term number and passes the whole command.
		send(new Term[] { new Term(cmd.getTermNum(), cmd.getTermType(), cmd.getTermNum()) }, (e, n) -> e.execute(cmd));
	}
}
