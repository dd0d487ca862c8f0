package com.zentetec.util;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RsaUtil {
	/**
     * 生成密钥对
     * @return KeyPair
     * @throws Exception 异常
     */
    public static KeyPair generateKeyPair() throws Exception {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            // 2048-bit modulus; encrypt and decrypt handle a single RSA block, so this size caps
            // the data length.
            final int KEY_SIZE = 2048;
            keyPairGenerator.initialize(KEY_SIZE, new SecureRandom());
            KeyPair keyPair = keyPairGenerator.genKeyPair();
            return keyPair;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }
    
    public static RSAPublicKey buildPublicKey(byte[] N, byte[] E) throws Exception {
    	KeyFactory keyFactory = null;
        try {
        	keyFactory = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			throw new Exception(e.getMessage());
		}
        // The bytes are read as unsigned big-endian, so a first byte of 0x80 or above needs no
        // leading zero byte.
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(1, N), new BigInteger(1, E));
        try {
			return (RSAPublicKey)keyFactory.generatePublic(keySpec);
		} catch (InvalidKeySpecException e) {
			throw new Exception(e.getMessage());
		}
    }
    
    public static RSAPrivateKey buildPrivateKey(byte[] N, byte[] D) throws Exception {
    	KeyFactory keyFactory = null;
        try {
        	keyFactory = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			throw new Exception(e.getMessage());
		}
        RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(new BigInteger(1, N), new BigInteger(1, D));
        try {
			return (RSAPrivateKey)keyFactory.generatePrivate(keySpec);
		} catch (InvalidKeySpecException e) {
			throw new Exception(e.getMessage());
		}
    }
    
    /**
	 * 加密数据
	 * @param key 加密用的key
	 * @param data 待加密的数据
	 * @return 加密后的数据
	 * @throws Exception 异常
	 */
	public static byte[] encrypt(Key key, byte[] data) throws Exception {
		try {
			// The bare "RSA" name leaves mode and padding to the provider default, so both ends
			// must use the same provider settings.
			Cipher cipher = Cipher.getInstance("RSA");

			cipher.init(Cipher.ENCRYPT_MODE, key);
			int blockSize = cipher.getBlockSize();
			int outputSize = cipher.getOutputSize(data.length);
			// The whole input goes into one block. With a 2048-bit key and the usual PKCS#1
			// padding, at most 245 bytes fit; longer input fails.
			byte[] encryptData = cipher.doFinal(data);
			System.out.println(new String(encryptData));
			return encryptData;

		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}

	}

    /**
     * 解密数据
     * @param key 解密用的key
     * @param data 待解密数据
     * @return 解密后的数据
     * @throws Exception 异常
     */
    public static byte[] decrypt(Key key, byte[] data) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }
}
