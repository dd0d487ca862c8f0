// Stand-in for the licence library's value class (com.license.vo.License, not served by any
// registry): the serialized value that a licence file holds. No licence file or key comes with it.
package com.license.vo;

import java.io.Serializable;

public class License implements Serializable {
	private static final long serialVersionUID = 1L;

	private String expiresDate;
	private String macAddr;
	private String termTypes;

	public String getExpiresDate() {
		return expiresDate;
	}

	public String getMacAddr() {
		return macAddr;
	}

	public String getTermTypes() {
		return termTypes;
	}
}
