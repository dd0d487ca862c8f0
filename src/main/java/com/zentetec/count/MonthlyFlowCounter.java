package com.zentetec.count;

/**
 * One id's traffic counter for one month: bytes in and out, the user name and ip it was first
 * seen with, and whether it holds bytes that are not yet written.
 */
public class MonthlyFlowCounter {
	private long bytesIn = 0;
	private long bytesOut = 0;
	private String userName = null;
	private String userIp = null;
	private String month = null;
	private boolean hasNewData = false;

	/** user name */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/** user ip */
	public void setUserIp(String userIp) {
		this.userIp = userIp;
	}

	/** sets the month, yyyy-mm */
	public synchronized void setMonth(String month) {
		this.month = month;
	}

	/** the month, yyyy-mm */
	public synchronized String getMonth() {
		return month;
	}

	/** adds bytes in */
	public synchronized void addBytesIn(int bytes) {
		bytesIn += bytes;
		hasNewData = true;
	}

	/** adds bytes out */
	public synchronized void addBytesOut(int bytes) {
		bytesOut += bytes;
		hasNewData = true;
	}

	/** has new data */
	public synchronized boolean hasNewData() {
		return hasNewData;
	}

	/**
	 * Takes the counted bytes, in and out together, and clears the counter and its new-data mark.
	 */
	public synchronized long takeBytes() {
		long counted = bytesIn + bytesOut;
		bytesIn = 0;
		bytesOut = 0;
		hasNewData = false;
		return counted;
	}
}
