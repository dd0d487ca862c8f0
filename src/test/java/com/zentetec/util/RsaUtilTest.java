/*
 * Checks that RSA keys rebuilt from the unsigned big-endian bytes of a generated pair's modulus
 * and exponents still encrypt and decrypt text.
 */
package com.zentetec.util;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.Test;

public class RsaUtilTest {
	/** The unsigned big-endian bytes of a value, with no leading sign byte. */
	static byte[] unsigned(BigInteger value) {
		byte[] bytes = value.toByteArray();
		// toByteArray adds a zero sign byte when the top bit is set, so a 2048-bit modulus gives
		// 257 bytes; dropping it leaves 256.
		return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
	}

	@Test
	public void keysBuiltFromUnsignedBytesEncryptAndDecrypt() throws Exception {
		KeyPair pair = RsaUtil.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
		RSAPrivateKey priv = (RSAPrivateKey) pair.getPrivate();
		assertEquals(2048, pub.getModulus().bitLength());
		byte[] n = unsigned(pub.getModulus());
		RSAPublicKey built = RsaUtil.buildPublicKey(n, unsigned(pub.getPublicExponent()));
		// The private key is rebuilt from the modulus and private exponent alone.
		RSAPrivateKey builtPriv = RsaUtil.buildPrivateKey(n, unsigned(priv.getPrivateExponent()));
		assertEquals(pub.getModulus(), built.getModulus());
		byte[] secret = RsaUtil.encrypt(built, "licence".getBytes());
		assertEquals("licence", new String(RsaUtil.decrypt(builtPriv, secret)));
	}
}
