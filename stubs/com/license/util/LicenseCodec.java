// Stand-in for the licence library's Base64 codec (com.license.util.LicenseCodec, not served by
// any registry): decodes Base64 text to bytes by handing on to java.util.Base64.
package com.license.util;

import java.util.Base64;

public class LicenseCodec {
	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
