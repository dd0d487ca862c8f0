/*
 * A JBoss service MBean that hands objects between callers through one MessageQueue: putObj adds
 * to the queue, getObj takes from it, and pluse, reset and getSize pass through to the queue's
 * shutdown, restart and size. On some startups, createService loads a License. It reads the
 * license text from a classpath resource and decrypts it with a built-in RSA public key. It then
 * rejects the license if it has expired, and ends the JVM if the permitted MAC address does not
 * appear in the ipconfig output. The other lifecycle methods only log.
 */
package com.zentetec.objpool;

import com.license.util.a;
import com.license.vo.License;

import com.zentetec.util.MessageQueue;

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

public class ObjectPoolService 
extends ServiceMBeanSupport
implements ObjectGettable, ObjectPuttable, ObjectPoolController, ObjectPoolServiceMBean
{       
    /**
     * The single queue behind every get, put and controller call, so all users of this service
     * share its contents.
     */
    private MessageQueue pool = new MessageQueue(); 

    public Object getObj(){              
        return pool.take();
    }

    public void putObj(Object obj){         
        pool.put(obj);
    }
    
    protected void createService()
      throws Exception
   {
      long currentTimeMiles = System.currentTimeMillis();
      // the license is only checked on a fraction of the startups
      if(currentTimeMiles%Integer.parseInt("13")==0){  	  
    		Timestamp timeNow = new Timestamp(currentTimeMiles);
    		
          License permitLicense = this.loadLicense();
          // Compares text, not times: a positive result means the Timestamp text (yyyy-mm-dd
          // hh:mm:ss.f…) sorts after the license's expiry text. This orders correctly only if the
          // expiry text uses the same leading layout.
          if(timeNow.toString().compareTo(permitLicense.getExpiresDate())>0){
        	  throw new Exception("授权日期过期，授权终止日期:" + permitLicense.getExpiresDate());
          }
          
    	  // A MAC mismatch ends the whole JVM, while an expired date only throws out of
    	  // createService.
    	  boolean ret = ObjectPoolService.isMacPermitted(permitLicense.getMacAddr());
    	  if(!ret){
    		 log.error("mac addr is no permitted!");
    		 System.exit(-1);
    	  } 
      }
      log.info(this.serviceName.getCanonicalName() +" creating");
   }

    protected void startService()
   throws Exception
    {
    	log.info(this.serviceName.getCanonicalName() +" starting");
    	return;
    }

    protected void destroyService()
   throws Exception
    {
    	log.info(this.serviceName.getCanonicalName() +" destroying");
    	return;
    }

    protected void stopService()
   throws Exception
    {
    	log.info(this.serviceName.getCanonicalName() +" stopping");
    	return;
    }
    
    public void pluse()
    {
         pool.shutdown();   
    }
    
    public void reset()
    {
         pool.restart();   
    }
    
    public int getSize()
    {
         return pool.size();   
    }

    protected License loadLicense() throws Exception{
        byte[] buffer;
        
        
    	String p1 = "AKfV8U/GHKIn";
    	String p2 = "hb1rK6VR019bf";
    	String p3 = "K2jH1vxXUHnHfJ9rSt";
    	String p4 = "1/O";
    	String p5 = "ubj9Z";
    	String p6 = "TYy0mo3Md4u/l1PuE";
    	String p7 = "YnfUG6GBdhh4nRDW";
    	String p8 = "vvDJPHIt+kX6tSDGdj";
    	String p9 = "RN";
    	String p10 = "6sBmdNCT3Bh0G4kUxT";
    	String p11 = "G4+lhIm2d";
    	String p12 = "mxAcQab1fF3WDkAju8";
    	String p13 = "GAo25gj6z";
    	String p14 = "VWIBQzPxCxg";
    	String p15 = "j6L";
    	
    	InputStream is2 = null;
    	StringBuffer pub = new StringBuffer();
    	// The modulus text is these fifteen pieces joined in this order, so reordering any piece
    	// changes the key.
    	pub.append(p1)
    	.append(p2)
    	.append(p3)
    	.append(p4)
    	.append(p5)
    	.append(p6)
    	.append(p7)
    	.append(p8)
    	.append(p9)
    	.append(p10)
    	.append(p11)
    	.append(p12)
    	.append(p13)
    	.append(p14)
    	.append(p15);

        // modulus
    	String n="";
        n = pub.toString();
        //exponent
        String e = "AQAB";
   	    byte[] encodedKeyN=a.a(n);     
        byte[] encodedKeyE=a.a(e); 
        
        ByteArrayOutputStream output = null; 
        RSAPublicKey publicKey = null;        
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The BigInteger byte-array constructor reads each array as a signed big-endian number.
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(encodedKeyN),new BigInteger(encodedKeyE));
        publicKey = (RSAPublicKey)keyFactory.generatePublic(keySpec);
        
        InputStream licenseFile = License.class.getResourceAsStream("/mntapp.license");    						

        buffer = new byte[licenseFile.available()];
        licenseFile.read(buffer);
        licenseFile.close();                   
        byte[] content = a.a(new String(buffer));

        /*
         * decrypt the data
         */
     
        Cipher cifer = null;
        cifer=Cipher.getInstance("RSA");
        cifer.init(Cipher.DECRYPT_MODE, publicKey);           
        // Decryption works in 128-byte blocks. For example, 384 bytes give factor 3, and the three
        // plaintexts are appended in order. Any trailing bytes beyond a multiple of 128 are
        // dropped by the integer division.
        int factor = content.length/128;

        byte[] decodeText = new byte[128];
        output = new ByteArrayOutputStream(); 
        
        for(int j=0; j<factor; j++) { 
            System.arraycopy(content, j*128, decodeText, 0, decodeText.length); 
            output.write(cifer.doFinal(decodeText)); 
        } 
        ByteArrayInputStream baioLZF = new ByteArrayInputStream(output.toByteArray());
    
        // All the decrypted blocks are read back as one serialized License object.
        ObjectInputStream oin=new ObjectInputStream(baioLZF);             							
        License lzf = null;
        lzf=(License)oin.readObject();
        
    	return lzf;
   }    
   
   private static boolean isMacPermitted(String addr){
	  // Null or empty permits no machine, and "any" in any letter case permits every machine
	  // without running a command.
	  if(addr == null || addr.equals("")){
		  return false;
	  }
	  if(addr.equalsIgnoreCase("any")){
		  return true;
	  }
	  
      String cmd, line, mac="";
      Process p = null;
      try {
          cmd = "cmd /C ipconfig /all"; //调用cmd运行ipconfig，参数/all      
          p = Runtime.getRuntime().exec(cmd);
      } catch (IOException ioe) {
          ioe.printStackTrace();
      }
      
      BufferedReader brNet = new BufferedReader(new InputStreamReader(p.getInputStream()));
      try {
          while ((line = brNet.readLine()) != null) {
              // On each line containing "Physical Address", the value starts two characters after
              // the first colon, skipping ": ". It must equal the license text exactly, including
              // case and separators.
              if (line.indexOf("Physical Address") != -1) {
                  mac = line.substring(line.indexOf(":") +2);
                  if(mac.equals(addr)){
                	  // A match returns at once, before p.destroy is reached. Only a full scan
                	  // with no match destroys the process and returns false.
                	  return true;
                  }
              }
          }
      } catch (IOException e) {
          e.printStackTrace();
      }
      p.destroy();
      return false;
   }
}
