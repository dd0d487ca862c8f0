/*
 * Provides the shared base for decoders run as JBoss services: decode clears the per-thread
 * decodeState, then passes the message to doDecode only when doCheck accepts it, and subclasses
 * supply doDecode. On some service creations, createService decrypts a licence resource with a
 * built-in RSA public key. It rejects the licence if its expiry text sorts before the current
 * timestamp, and ends the process when no physical address reported by this host matches the
 * licensed one. The other lifecycle hooks only log the service name.
 */
package com.zentetec.decode;

import com.zentetec.msg.TermMsg;
import com.license.util.a;
import com.license.vo.License;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Timestamp;

import javax.crypto.Cipher;

import org.jboss.system.ServiceMBeanSupport;

/**
 * {@link com.zentetec.decode.Decoder}抽象实现类.
 */
public abstract class DecoderSupport extends ServiceMBeanSupport 
	implements Decoder {

	/**
	 * Not read by any code in this class; it is exposed through getHeader and setHeader.
	 */
	private String header = null;
	
	/**
	 * Static, so it is shared by all decoder instances, but each thread sees its own value.
	 */
	protected static ThreadLocal decodeState = new ThreadLocal();
	
	/* (non-Javadoc)
     * @see com.zentetec.decode.Decoder#getResponse(com.zentetec.msg.TermMsg)
     */
    public String getResponse(TermMsg msg) {
        // Returns null unless a subclass overrides it.
        return null;
    }

    /* (non-Javadoc)
	 * @see com.zentetec.decode.Decoder#decode(com.zentetec.msg.TermMsg)
	 */
	public void decode(TermMsg msg) {
	    // Reset before every message so that state left by an earlier message on the same thread
	    // is not seen by this one.
	    decodeState.set(null);
		if(doCheck(msg))
			doDecode(msg);
	}

	/**
	 * Accepts every message by default; override it to filter messages before doDecode runs.
	 */
	public boolean doCheck(TermMsg msg){
		return true;
	}
	
	public abstract void doDecode(TermMsg msg);
	
	protected void createService() throws Exception {  
        // 授权检查只在部分启动时刻进行
        long time = System.currentTimeMillis();
        // The check runs only when the current millisecond count is divisible by 13, so about one
        // creation in 13 is checked; for example a time ending a multiple of 13 such as 26 is
        // checked, while 27 goes straight to logging.
        if (time % Integer.parseInt("13") == 0) {
            Timestamp timestamp = new Timestamp(time);
            License license = loadLicense();
            // This compares text, not dates: Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f, so
            // the licence expiry must use the same leading-field format, and a later current
            // string means the licence has expired.
            if (timestamp.toString().compareTo(license.getExpiresDate()) > 0) {
                throw new Exception("授权日期过期，授权终止日期:" + license.getExpiresDate());
            }
            else {
                // Reached only when the licence is still in date.
                if (!isMacPermitted(license.getMacAddr())) {
                    log.error("mac addr is no permitted!");
                    System.exit(-1);
                }
            }
        }
        log.info(serviceName.getCanonicalName() + " creating");
    }
	
	protected void startService() throws Exception {     
        log.info(serviceName.getCanonicalName() + " starting");        
    }
	
	protected void destroyService() throws Exception {       
        log.info(serviceName.getCanonicalName() + " destroying");        
    }
	
	protected void stopService() throws Exception {       
        log.info(serviceName.getCanonicalName() + " stopping");        
    }

	/**
	 * @return 返回 header。
	 */
	public String getHeader() {
		return header;
	}
	/**
	 * @param header 要设置的 header。
	 */
	public void setHeader(String header) {
		this.header = header;
	}

    /**
     * 读取并解密授权文件
     * 
     * @return
     * @throws Exception
     */
    protected License loadLicense() throws Exception {
        /**
         * 公钥N
         */
        String N = "AKfV8U/" + "GHKI" + "nhb1rK6" +
        		   "V" +
        		   "R019bfK2jH1vx" + 
        		   "XUHnHfJ9rSt1/" +
        		   "Oubj9ZTY" + 
        		   "y0mo3Md4u/l1PuEYnf" + 
        		   "UG6GBdhh4nRDWvvDJ" + 
        		   "PHIt+kX6" + 
        		   "tSDGdjRN6sBmdNC" +
        		   "T3Bh0G" +
        		   "4k" +
        		   "UxTG4+lhIm2" +
        		   "dmxAcQab1fF3W" +
        		   "DkAju8GAo25gj6zVWIB" + 
        		   "QzPxCxgj6L";
        String E = "AQAB";
        // The modulus and exponent strings are each turned into bytes by a.a before the
        // BigIntegers are built.
        byte[] bn = a.a(N);
        byte[] be = a.a(E);
        Cipher cipher = null;

        KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
        // BigInteger(byte[]) reads big-endian two's-complement bytes, so the modulus bytes must
        // begin with a clear sign bit to give a positive modulus.
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(
                                             new BigInteger(bn), new BigInteger(be));
        RSAPublicKey publicKey = (RSAPublicKey)rsaKeyFactory.generatePublic(publicKeySpec);

        // If the resource is absent, this stream is null and the next line throws a
        // NullPointerException.
        InputStream lisence = License.class.getResourceAsStream("/mntapp.license");

        // The whole file is expected from a single read into a buffer sized by available().
        byte[] b = new byte[lisence.available()];
        lisence.read(b);

        lisence.close();

        // 授权文件是Base64形式
        b = a.a(new String(b));

        // 对于授权解密开始
        cipher = Cipher.getInstance("RSA");
        // Decrypting with the public key means the licence must have been produced with the
        // matching private key.
        cipher.init(Cipher.DECRYPT_MODE, publicKey);

        // 按128字节分块循环解密, 不足一块的尾部忽略
        int MAX_DECRYPT_BLOCK = 128;
        // Integer division; for example, 300 bytes give a blockCount of 2, so only bytes 0 to 255
        // are decrypted.
        int blockCount = b.length / MAX_DECRYPT_BLOCK;
        byte[] cache = new byte[MAX_DECRYPT_BLOCK];
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (int i = 0; i < blockCount; i++) {
            // cache is reused for every block, and each copy overwrites all 128 bytes, so nothing
            // from the previous block remains.
            System.arraycopy(b, i * MAX_DECRYPT_BLOCK, cache, 0, MAX_DECRYPT_BLOCK);
            // Results are appended in block order, so the plaintext pieces join into one
            // serialized stream.
            out.write(cipher.doFinal(cache));
        }

        ByteArrayInputStream obBain = new ByteArrayInputStream(out.toByteArray());
        ObjectInputStream oin = new ObjectInputStream(obBain);
        // The joined plaintext must be a Java-serialized License, or readObject throws.
        License lic = (License) oin.readObject();

        return lic;
    }

    /**
     * Returns false for null or empty input and true for any in any case. Otherwise it returns
     * true only if some ipconfig /all line containing Physical Address holds exactly the given
     * value after its colon.
     */
    protected boolean isMacPermitted(String permittedMacAddr) {
        if (permittedMacAddr == null || permittedMacAddr.equals("")) {
            return false;
        }

        if (permittedMacAddr.equalsIgnoreCase("any")) {
            return true;
        }

        Process process = null;
        try {
            // This check depends on the Windows cmd shell and the ipconfig output format.
            process = Runtime.getRuntime().exec("cmd /C ipconfig /all");
        } catch (IOException e) {
            e.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String tmp = null;
        try {
            while ((tmp = reader.readLine()) != null) {
                if (tmp.indexOf("Physical Address") != -1) {
                    // Skips the colon and the space after it; for example, "Physical Address. . .
                    // : X" leaves "X", which is then compared case-sensitively with the licence
                    // value.
                    tmp = tmp.substring(tmp.indexOf(":") + 2);
                    if (tmp.equals(permittedMacAddr)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when no line matched, because a match returns earlier.
        process.destroy();
        return false;
    }
}
