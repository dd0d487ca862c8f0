// Stand-in for the licence library's Base64 helper (com.license.util.a, not served by any
// registry): decodes Base64 text to bytes by handing on to java.util.Base64.
package com.license.util;

import java.util.Base64;

public class a {
	public static byte[] a(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
