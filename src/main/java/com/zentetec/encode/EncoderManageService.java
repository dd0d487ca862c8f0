/*
 * Keeps a name-to-proxy map of encoder MBeans registered with the JBoss MBean server, so that
 * callers can look up an Encoder by name. createService sometimes checks a signed license file
 * first, then fills the map once. startService schedules a ScanTask that rebuilds the map every
 * five minutes, and stopService cancels it. Each scan builds a new map and swaps the field, so
 * lookups never see one that is only half filled.
 */
package com.zentetec.encode;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jboss.mx.util.MBeanProxyExt;
import org.jboss.mx.util.MBeanServerLocator;
import org.jboss.system.ServiceMBeanSupport;

public class EncoderManageService
  extends ServiceMBeanSupport implements EncoderManageServiceMBean
{
  /**
   * Volatile because ScanTask replaces the map from the timer thread while getEncoder reads it
   * from other threads.
   */
  protected volatile HashMap encoders = new HashMap();

  private Timer timer = null;

  /**
   * Returns null when no encoder MBean was found under that name in the latest scan.
   */
  public Encoder getEncoder(String name)
  {
    return (Encoder)this.encoders.get(name);
  }

  protected void createService() throws Exception
  {
    long now = System.currentTimeMillis();
    // The license is only checked on some startups
    if (now % Integer.parseInt("13") == 0L) 
    {
      Timestamp curTS = new Timestamp(now);
      License lc = loadLicense();
      // Timestamp.toString starts with a zero-padded year, month and day, so a plain string
      // comparison orders it correctly against an expiry string in the same format; a positive
      // result means the expiry has passed.
      if (curTS.toString().compareTo(lc.getExpiresDate()) > 0)
        throw new Exception("授权日期过期，授权终止日期:" + lc.getExpiresDate());
      if (!isMacPermitted(lc.getMacAddr())) {
        this.log.error("mac addr is no permitted!");
        // Exits the whole JVM instead of throwing, so every other service in the server stops too.
        System.exit(-1);
      }
    }
    this.log.info(this.serviceName.getCanonicalName() + " creating");
    // The first scan runs here, so lookups work before the timer's first rescan.
    scanEncoders();
  }

  protected void startService()
    throws Exception
  {
    this.log.info(this.serviceName.getCanonicalName() + " starting");
    timer = new Timer();
    // The first rescan runs after 60 seconds, then every 300 seconds.
    timer.scheduleAtFixedRate(new ScanTask(this), 60000L, 300000L);
  }

  protected void destroyService() throws Exception {
    this.log.info(this.serviceName.getCanonicalName() + " destroying");
  }

  protected void stopService() throws Exception {
    this.log.info(this.serviceName.getCanonicalName() + " stopping");
    timer.cancel();
  }

  protected String[] split(String param, String s)
  {
    return param.split(s);
  }

  protected String[] splitAlt(String param, String s)
  {
    return param.split(s);
  }

  public void scanEncoders()
    throws Exception
  {
    HashMap codeMap = new HashMap();
    // The four patterns run in this order, so an encoder name found under a later type replaces
    // the entry from an earlier one.
    registerEncoders("*:service=Encode,type=UDP,*", Encoder.class, codeMap);
    registerEncoders("*:service=Encode,type=TCP,*", Encoder.class, codeMap);
    registerEncoders("*:service=Encode,type=SGIP,*", Encoder.class, codeMap);
    registerEncoders("*:service=Encode,type=SERIAL,*", Encoder.class, codeMap);
    this.encoders = codeMap;
  }

  protected void registerEncoders(String objectNamePattern, Class interf, HashMap encoderMap)
    throws Exception
  {
    MBeanServer server = MBeanServerLocator.locateJBoss();
    // A null query expression keeps every name that matches the pattern; an empty result adds
    // nothing to the map.
    Set ns = server.queryNames(new ObjectName(objectNamePattern), null);
    for (Iterator i = ns.iterator(); i.hasNext(); ) {
      ObjectName objectName = (ObjectName)i.next();
      String name = objectName.getCanonicalName();
      // The map key is the MBean's "name" key property, which is null for a name that lacks it.
      encoderMap.put(objectName.getKeyProperty("name"), (Encoder)MBeanProxyExt.create(interf, name));
    }
  }

  protected License loadLicense()
    throws Exception
  {
    String e = "AQAB";
    String Nhex = "AKfV8U/G";
    Nhex = Nhex + "HKInhb1rK6";
    Nhex = Nhex + "VR019bfK2j";
    Nhex = Nhex + "H1vxXUHnHf";
    Nhex = Nhex + "J9rSt1/Oubj";
    Nhex = Nhex + "9ZT";
    Nhex = Nhex + "Yy0mo3Md4u/";
    Nhex = Nhex + "l1P";
    Nhex = Nhex + "uEYnfUG6GBdhh4nRDW";
    Nhex = Nhex + "vvDJPHIt+kX6tSDGd";
    Nhex = Nhex + "jRN6sBmdNCT3";
    Nhex = Nhex + "Bh0G4kUxTG4+lhIm2";
    Nhex = Nhex + "dmxAcQab";
    Nhex = Nhex + "1fF3WDkAju8GAo";
    Nhex = Nhex + "25gj6zVWIBQzPxCx";
    Nhex = Nhex + "gj6L";
    BigInteger b1 = new BigInteger(com.license.util.a.a(Nhex));
    BigInteger b2 = new BigInteger(com.license.util.a.a(e));
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    // RSAPublicKeySpec takes the modulus first and the public exponent second.
    RSAPublicKeySpec keySpec = new RSAPublicKeySpec(b1, b2);
    RSAPublicKey pubkey = (RSAPublicKey)keyFactory.generatePublic(keySpec);
    InputStream lFis = License.class.getResourceAsStream("/mntapp.license");
    byte[] licenseBt = new byte[lFis.available()];
    lFis.read(licenseBt);
    lFis.close();
    byte[] pubEnc = com.license.util.a.a(new String(licenseBt));
    Cipher lCipher = Cipher.getInstance("RSA");
    // Mode 2 is Cipher.DECRYPT_MODE.
    lCipher.init(2, pubkey);
    // The license is decrypted in 128-byte blocks
    int blocks = pubEnc.length / 128;
    byte[] b = new byte[128];
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    for (int ii = 0; ii < blocks; ii++) {
      System.arraycopy(pubEnc, ii * 128, b, 0, 128);
      bos.write(lCipher.doFinal(b));
    }
    ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());

    // The joined plaintext must hold a Java-serialized License; otherwise readObject or the cast
    // throws.
    ObjectInputStream ois = new ObjectInputStream(bis);

    return (License)ois.readObject();
  }

  private static boolean isMacPermitted(String macAddr)
  {
    // A null or empty address denies the host, while "any" in any letter case admits every host.
    if ((macAddr == null) || (macAddr.equals("")))
      return false;
    if (macAddr.equalsIgnoreCase("any"))
      return true;
    Process process = null;
    try {
      // Runs the Windows ipconfig command and reads its output line by line.
      process = Runtime.getRuntime().exec("cmd /C ipconfig /all");
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String line = null;
    try {
      while ((line = in.readLine()) != null) {
        // Skips the colon and the space after it, then compares the rest of the line with macAddr
        // exactly, with case counted.
        if ((line.indexOf("Physical Address") != -1) && 
          (line.substring(line.indexOf(":") + 2).equals(macAddr)))
          return true;
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    // Only reached when no line matched, because a match returns from inside the loop.
    process.destroy();
    return false;
  }

  /**
   * Rescans the encoder MBeans; a failure is logged and the next run tries again.
   */
  public static class ScanTask extends TimerTask
  {
    private EncoderManageService service;

    public ScanTask(EncoderManageService service)
    {
      this.service = service;
    }

    public void run()
    {
      try {
        this.service.scanEncoders();
      } catch (Exception e) {
        // Catching here matters because an uncaught exception ends the Timer's thread and stops
        // all later rescans.
        this.service.log.error(e.getMessage(), e);
      }
    }
  }
}
