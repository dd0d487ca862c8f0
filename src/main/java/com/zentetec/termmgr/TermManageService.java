/*
 * Runs as a JBoss service that accepts terminal control calls and places encoded commands on
 * per-transport command pools. createService must run before anything else. It sometimes checks
 * the license, resolves the encoder and flow-counter MBeans, maps terminal types to pools from
 * termType2ConnNames, and builds the TermController proxy, its delegate and a fixed thread pool.
 * Every public TermController method calls controllerProxy, whose invoke runs the same method on
 * controllerDelegate. getEncoder caches one proxied Encoder per terminal type and records the
 * current Term in a thread-local, and sendCommand picks the target pool by the command's terminal
 * type.
 */
package com.zentetec.termmgr;

import com.zentetec.ZenteTecException;
import com.zentetec.cmd.Command;
import com.zentetec.cmd.EncodedCommand;
import com.zentetec.count.FlowCounter;
import com.zentetec.encode.Encoder;
import com.zentetec.encode.EncoderQuery;
import com.zentetec.objpool.ObjectPuttable;
import com.zentetec.termmgr.vo.AlarmOption;
import com.zentetec.termmgr.vo.PhoneOption;
import com.zentetec.termmgr.vo.Position;
import com.zentetec.termmgr.vo.Region;
import com.zentetec.termmgr.vo.RegionAlarmOption;
import com.zentetec.termmgr.vo.Term;
import com.zentetec.termmgr.vo.TermType;
import com.zentetec.util.NamedThreadFactory;
import com.license.vo.License;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import org.jboss.mx.util.MBeanProxyExt;
import org.jboss.mx.util.MBeanServerLocator;
import org.jboss.system.ServiceMBeanSupport;

public class TermManageService
  extends ServiceMBeanSupport
  implements InvocationHandler, TermController, TermSimChangeNotifier, TermQuery, TermManageServiceMBean
{
  /**
   * Required: createService throws if this name is null or empty.
   */
  private String encoderManageServiceName = null;
  private EncoderQuery encoderQuery = null;
  /**
   * Each pool name that is set, and not empty, becomes one entry in cmdPoolPuttables under SGIP,
   * TCP, UDP or SERIAL; a name left unset registers nothing.
   */
  private String sgipCmdPoolServiceName = null;
  private String tcpCmdPoolServiceName = null;
  private String udpCmdPoolServiceName = null;
  private String serialCmdPoolServiceName = null;
  /**
   * Text of type=connection pairs. createService splits it without a null check, so it must be set
   * before creation.
   */
  private String termType2ConnNames = null;
  /**
   * Maps terminal type to pool proxy. A type mapped to a connection name that has no configured
   * pool holds null here.
   */
  private HashMap termTypeSenders = new HashMap();
  private HashMap cmdPoolPuttables = new HashMap();
  /**
   * Maps terminal type to the proxied Encoder; it is only touched inside the synchronized
   * getEncoder.
   */
  private HashMap encoderCache = new HashMap();
  private String termDelim = ";";
  private String termType2ConnNameDelim = "=";
  /**
   * Read only once, in createService, so changing it later does not resize a pool that already
   * exists.
   */
  private int cmdSendThreadNum = 4;
  /**
   * Null until createService ends; subclasses submit their asynchronous work here.
   */
  protected ExecutorService cmdExecutor = null;
  AtomicInteger threadCount = new AtomicInteger();
  private ThreadGroup threadGroup = new ThreadGroup("Command Send Threads");
  /**
   * Pool threads are created in threadGroup, and the factory is handed the shared threadCount
   * counter.
   */
  NamedThreadFactory threadFactory = new NamedThreadFactory(this.threadGroup, this.threadCount);
  
  private TermController controllerProxy = null;
  private TermController controllerDelegate = null;
  /**
   * Assigned only by lookupVehicleController.
   */
  private TermController vehicleController = null;
  /**
   * Static, so one slot per thread is shared by all instances; a value stays on a pooled thread
   * until the next set.
   */
  private static ThreadLocal currentTermData = new ThreadLocal();
  private String flowCounterServiceName = null;
  private FlowCounter flowCounter = null;
  
  
  /**
   * Always answers controllerDelegate whatever the invoker is; subclasses override this to choose
   * by interface.
   */
  public Object getInvokerDelegate(Object invoker)
  {
    return this.controllerDelegate;
  }
  
  public String getSgipCmdPoolServiceName()
  {
    return this.sgipCmdPoolServiceName;
  }
  
  public void setSgipCmdPoolServiceName(String sgipCmdPoolServiceName)
  {
    this.sgipCmdPoolServiceName = sgipCmdPoolServiceName;
  }
  
  public String getTcpCmdPoolServiceName()
  {
    return this.tcpCmdPoolServiceName;
  }
  
  public void setTcpCmdPoolServiceName(String tcpCmdPoolServiceName)
  {
    this.tcpCmdPoolServiceName = tcpCmdPoolServiceName;
  }
  
  public String getUdpCmdPoolServiceName()
  {
    return this.udpCmdPoolServiceName;
  }
  
  public void setUdpCmdPoolServiceName(String udpCmdPoolServiceName)
  {
    this.udpCmdPoolServiceName = udpCmdPoolServiceName;
  }
  
  protected void destroyService()
    throws Exception
  {
    this.log.info(this.serviceName.getCanonicalName() + " destroying");
  }
  
  protected void stopService()
    throws Exception
  {
    this.log.info(this.serviceName.getCanonicalName() + " stopping");
  }
  
  protected void createService()
    throws Exception
  {
	  //授权管理：按当前时间取模抽查授权
	  long ctm =System.currentTimeMillis();
	  boolean is;
	  // Modulus for the spot check: the license is checked only when the current millisecond count
	  // divides evenly by it. For example, ctm = 1300 gives 1300 % 13 = 0, so the check runs; ctm
	  // = 1301 leaves 1, so it is skipped.
	  String num="13";
	  long lstm=Long.parseLong(num) ;
	  is=ctm%lstm == 0L;
	  
	  if(is){
	     Timestamp t=new Timestamp(ctm);
	     License license=loadLicense();
	     // Lexicographic comparison of Timestamp.toString() with the expiry text. Creation aborts
	     // when the current time string sorts after the expiry string.
	     if(t.toString().compareTo(license.getExpiresDate()) > 0 )
	     {
	       throw new Exception("授权日期过期，授权终止日期:"+license.getExpiresDate());
	     }
	     if(!isMacAddrPermitted(license.getMacAddr()))
	     {
	       log.error("mac addr is no permitted!");
	       // A MAC mismatch ends the whole JVM rather than throwing, so other services in the
	       // server stop too.
	       System.exit(-1);
	     }
	  }
	  this.log.info(this.serviceName.getCanonicalName() + " creating");
	  if ((this.encoderManageServiceName == null) || (this.encoderManageServiceName.equals(""))) {
		  throw new RuntimeException("encoderManageServiceName properties must be set!");
	  }
	  this.flowCounter = ((FlowCounter)MBeanProxyExt.create(FlowCounter.class, this.flowCounterServiceName));
	  this.encoderQuery = ((EncoderQuery)MBeanProxyExt.create(EncoderQuery.class, this.encoderManageServiceName));
	  ObjectPuttable cmdPoolPuttable;
	  // The four transport pools are optional and independent; only the configured ones can be
	  // targets of the mapping below.
	  if ((this.sgipCmdPoolServiceName != null) && (!this.sgipCmdPoolServiceName.equals("")))
	  {
		cmdPoolPuttable = (ObjectPuttable)MBeanProxyExt.create(ObjectPuttable.class, this.sgipCmdPoolServiceName);
		this.cmdPoolPuttables.put("SGIP", cmdPoolPuttable);
	  }
	  if ((this.tcpCmdPoolServiceName != null) && (!this.tcpCmdPoolServiceName.equals("")))
	  {
		cmdPoolPuttable = (ObjectPuttable)MBeanProxyExt.create(ObjectPuttable.class, this.tcpCmdPoolServiceName);
		this.cmdPoolPuttables.put("TCP", cmdPoolPuttable);
	  }
	  if ((this.udpCmdPoolServiceName != null) && (!this.udpCmdPoolServiceName.equals("")))
	  {
		cmdPoolPuttable = (ObjectPuttable)MBeanProxyExt.create(ObjectPuttable.class, this.udpCmdPoolServiceName);
		this.cmdPoolPuttables.put("UDP", cmdPoolPuttable);
	  }
	  if ((this.serialCmdPoolServiceName != null) && (!this.serialCmdPoolServiceName.equals("")))
	  {
		cmdPoolPuttable = (ObjectPuttable)MBeanProxyExt.create(ObjectPuttable.class, this.serialCmdPoolServiceName);
		this.cmdPoolPuttables.put("SERIAL", cmdPoolPuttable);
	  }
	  // Example: "A=TCP;B=UDP" splits on ";" into "A=TCP" and "B=UDP", then each splits on "=" to
	  // give put("A", TCP pool) and put("B", UDP pool). Both delimiters are regular expressions
	  // for String.split. An entry without the second delimiter throws
	  // ArrayIndexOutOfBoundsException.
	  String[] mappings = this.termType2ConnNames.split(this.termDelim);
	  for (int i = 0; i < mappings.length; i++)
	  {
		String[] typeAndConn = mappings[i].split(this.termType2ConnNameDelim);
		this.termTypeSenders.put(typeAndConn[0], this.cmdPoolPuttables.get(typeAndConn[1]));
	  }
	  // The handler is this, so calls on controllerProxy go through invoke.
	  this.controllerProxy = ((TermController)Proxy.newProxyInstance(TermManageService.class.getClassLoader(), new Class[] { TermController.class }, this));
	  
	  this.controllerDelegate = new TermControllerDelegate(this);
	  // The pool is built last, so any failure earlier in creation leaves cmdExecutor null.
	  this.cmdExecutor = Executors.newFixedThreadPool(this.cmdSendThreadNum, this.threadFactory);
  }
  
  protected void startService()
    throws Exception
  {
    this.log.info(this.serviceName.getCanonicalName() + " starting");
  }
  
  private void lookupVehicleController()
    throws Exception
  {
    Properties p = new Properties();
    
    // JNDI settings for the JBoss naming client; the lookup then casts the bound object to
    // TermController.
    p.put("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
    
    p.put("java.naming.provider.url", "jnp://203.0.113.26:1399");
    
    p.put("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
    
    InitialContext ctx = new InitialContext(p);
    
    this.vehicleController = ((TermController)ctx.lookup("commuserver/vehiclecontroller"));
  }
  
  /**
   * Runs each TermController call on the delegate on the caller's thread. A ZenteTecException thrown
   * by the delegate is rethrown unwrapped.
   */
  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
  {
	  
	this.log.debug(method.getName());
    Object result = null;
    try
    {
      // Runs on the caller's thread. The Method comes from TermController, so the delegate must
      // implement that interface.
      result = method.invoke(this.controllerDelegate, args);
      return result;
    }
    catch (InvocationTargetException e)
    {
    	e.printStackTrace();
    	Throwable cause = e.getCause();
      // Whatever the cause, it is logged before being rethrown.
      this.log.error(cause.getMessage());
      if ((cause instanceof ZenteTecException)) {
    	  throw cause;
      }
      // Causes other than ZenteTecException leave still wrapped in InvocationTargetException.
      throw e;
    }
  }
  
  /**
   * This method and every other TermController method below do nothing but call controllerProxy,
   * so every terminal call takes the same path through invoke to the delegate.
   */
  public void setAlarmRegion(Term term, Region[] regions, RegionAlarmOption alarmOpt)
    throws ZenteTecException
  {
    this.controllerProxy.setAlarmRegion(term, regions, alarmOpt);
  }
  
  public void regionAlarmEnable(Term term, boolean enable)
    throws ZenteTecException
  {
    this.controllerProxy.regionAlarmEnable(term, enable);
  }
  
  public void setPhoneOption(Term[] terms, PhoneOption phoneOpt)
    throws ZenteTecException
  {
    this.controllerProxy.setPhoneOption(terms, phoneOpt);
  }
  
  public void setPhoneNumber(Term term, String[] phones)
    throws ZenteTecException
  {
    this.controllerProxy.setPhoneNumber(term, phones);
  }
  
  public void setCenterNumber(Term[] terms, String[] centerNumbers)
    throws ZenteTecException
  {
    this.controllerProxy.setCenterNumber(terms, centerNumbers);
  }
  
  public void setTerminalSMSC(Term[] terms, String smsc)
    throws ZenteTecException
  {
    this.controllerProxy.setTerminalSMSC(terms, smsc);
  }
  
  public void setTerminalSmscNumberAndCenterNumber(Term[] terms, String smscNumber, String[] centerNumber)
    throws ZenteTecException
  {
    this.controllerProxy.setTerminalSmscNumberAndCenterNumber(terms, smscNumber, centerNumber);
  }
  
  public void setSpeedLimit(Term[] terms, short limitSpeed)
    throws ZenteTecException
  {
    this.controllerProxy.setSpeedLimit(terms, limitSpeed);
  }
  
  public void reset(Term[] terms)
    throws ZenteTecException
  {
    this.controllerProxy.reset(terms);
  }
  
  public void setMsgs(Term term, short msgNo, String[] msgs)
    throws ZenteTecException
  {
    this.controllerProxy.setMsgs(term, msgNo, msgs);
  }
  
  public void routeAlarmConfig(Term term, int routeID, Position[] positions)
    throws ZenteTecException
  {
    this.controllerProxy.routeAlarmConfig(term, routeID, positions);
  }
  
  public void routeAlarmEnable(Term term, boolean enable)
    throws ZenteTecException
  {
    this.controllerProxy.routeAlarmEnable(term, enable);
  }
  
  public void getPositionByDistance(Term[] terms, int distance)
    throws ZenteTecException
  {
    this.controllerProxy.getPositionByDistance(terms, distance);
  }

  public void setCenterIP(Term[] terms, String centerIP)
    throws ZenteTecException
  {
    this.controllerProxy.setCenterIP(terms, centerIP);
  }
  
  public void setCenterPort(Term[] terms, int centerPort)
    throws ZenteTecException
  {
    this.controllerProxy.setCenterPort(terms, centerPort);
  }
  
  public void setCenterAddr(Term[] terms, String centerIP, int centerPort)
    throws ZenteTecException
  {
    this.controllerProxy.setCenterAddr(terms, centerIP, centerPort);
  }
  
  public void setTermAPN(Term[] terms, String apn)
    throws ZenteTecException
  {
    this.controllerProxy.setTermAPN(terms, apn);
  }
  
  public void setTermID(Term[] terms, String termID)
    throws ZenteTecException
  {
    this.controllerProxy.setTermID(terms, termID);
  }
  
  public void connectionConfirm(Term term, int msgSerial)
    throws ZenteTecException
  {
    this.controllerProxy.connectionConfirm(term, msgSerial);
  }
  
  public void locate(Term[] terms)
    throws ZenteTecException
  {
    this.controllerProxy.locate(terms);
  }
  
  public void track(Term[] terms, int timeSpace)
    throws ZenteTecException
  {
    this.controllerProxy.track(terms, timeSpace);
  }
  
  public void stopTrack(Term[] terms)
    throws ZenteTecException
  {
    this.controllerProxy.stopTrack(terms);
  }
  
  public void listenIn(Term term, String phoneNumber)
    throws ZenteTecException
  {
    this.controllerProxy.listenIn(term, phoneNumber);
  }
  
  public void setAlarmOption(Term[] terms, AlarmOption alarmOpt)
    throws ZenteTecException
  {
    this.controllerProxy.setAlarmOption(terms, alarmOpt);
  }
  
  public void dispatchMsg(Term[] terms, short[] msgTypes, String msg)
    throws ZenteTecException
  {
    this.controllerProxy.dispatchMsg(terms, msgTypes, msg);
  }
  
  public void disableVehicle(Term term)
    throws ZenteTecException
  {
    this.controllerProxy.disableVehicle(term);
  }
  
  public void enableVehicle(Term term)
    throws ZenteTecException
  {
    this.controllerProxy.enableVehicle(term);
  }
  
  public void publicMsg(Term[] terms, String msg)
    throws ZenteTecException
  {
    this.controllerProxy.publicMsg(terms, msg);
  }
  
  public String getTermDelim()
  {
    return this.termDelim;
  }
  
  public void setTermDelim(String termDelim)
  {
    this.termDelim = termDelim;
  }
  
  public String getTermType2ConnNameDelim()
  {
    return this.termType2ConnNameDelim;
  }
  
  public void setTermType2ConnNameDelim(String termType2ConnNameDelim)
  {
    this.termType2ConnNameDelim = termType2ConnNameDelim;
  }
  
  public String getTermType2ConnNames()
  {
    return this.termType2ConnNames;
  }
  
  public void setTermType2ConnNames(String termType2ConnName)
  {
    this.termType2ConnNames = termType2ConnName;
  }
  
  /**
   * Synchronized, so two threads asking for the same new type cannot both build and cache a proxy.
   * A failed lookup returns null and is not cached, so the next call tries again.
   */
  public synchronized Encoder getEncoder(Term term)
  {
    Encoder encoder = null;
    String termType = term.termType;
    // Recorded before the cache lookup, so the thread-local holds this term even when the cached
    // encoder is returned or the lookup fails.
    setCurrentThreadTermData(term);
    encoder = (Encoder)this.encoderCache.get(termType);
    if (encoder == null)
    {
      Encoder enc = null;
      try
      {
        // encoderQuery is an MBean proxy, so failures from the remote service arrive wrapped in
        // UndeclaredThrowableException.
        enc = this.encoderQuery.getEncoder(termType);
      }
      catch (UndeclaredThrowableException e)
      {
         Throwable cause = e.getCause();
        this.log.error(cause.getMessage());
        return null;
      }
      if (enc == null)
      {
        this.log.error("No encoder for such " + termType + " termimal type.");
        return null;
      }
      // Each real encoder is wrapped in a proxy whose handler gets both the encoder and this
      // service.
      InvocationHandler h = new EncoderInvocationHandler(enc, this);
      encoder = (Encoder)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Encoder.class }, h);
      
      // Only successful lookups reach the cache, keyed by the terminal type string.
      this.encoderCache.put(termType, encoder);
    }
    return encoder;
  }
  
  public void sendCommand(EncodedCommand encCmd)
  {
    // The command's termType must be mapped in termType2ConnNames to a configured pool; otherwise
    // this yields null and putObj is called on null.
    ObjectPuttable senderQueue = (ObjectPuttable)this.termTypeSenders.get(encCmd.termType);
    try
    {
      senderQueue.putObj(encCmd);
    }
    catch (UndeclaredThrowableException e)
    {
    	// Only failures wrapped by the MBean proxy are caught and logged; the command is not
    	// queued again.
    	Throwable cause = e.getCause();
      this.log.error(cause.getMessage());
      e.printStackTrace();
    }
  }
  
  public static Term getCurrentThreadTermData()
  {
    // Returns whatever getEncoder last stored on this thread, or null if nothing was stored.
    return (Term)currentTermData.get();
  }
  
  public static void setCurrentThreadTermData(Term term)
  {
    currentTermData.set(term);
  }
  
  public String getEncoderManageServiceName()
  {
    return this.encoderManageServiceName;
  }
  
  public void setEncoderManageServiceName(String encoderManageServiceName)
  {
    this.encoderManageServiceName = encoderManageServiceName;
  }
  
  public int getCmdSendThreadNum()
  {
    return this.cmdSendThreadNum;
  }
  
  public void setCmdSendThreadNum(int cmdSendThreadNum)
  {
    this.cmdSendThreadNum = cmdSendThreadNum;
  }
  
  public void execute(Command cmd)
  {
  }
  
  public void sendSimChangeNotification(String oldSim, String newSim)
  {
    try
    {
      // Failures from the flow-counter MBean are logged and not passed to the caller.
      this.flowCounter.updateFlow(oldSim, newSim);
    }
    catch (UndeclaredThrowableException e)
    {
    	Throwable cause = e.getCause();
      this.log.error(cause.getMessage());
    }
  }
  
  public String getFlowCounterServiceName()
  {
    return this.flowCounterServiceName;
  }
  
  public void setFlowCounterServiceName(String flowCounterServiceName)
  {
    this.flowCounterServiceName = flowCounterServiceName;
  }
  
  protected License loadLicense()
    throws Exception
  {
    License license = null;
    String n_1="AKfV8U/GHKInhb1rK6";
    String n_2="VR019";
    String n_3="bfK2jH1vxXUHnHfJ9rS";
    String n_4="t1/Oubj9ZTYy";
    String n_5="0";
    String n_6="mo3Md4u/l1P";
    String n_7="uEYnf";
    String n_8="U";
    String n_9="G6GBdhh4nRDWvvDJ";
    String n_10="PHIt+kX";
    String n_11="6tSDGdj";
    String n_12="RN6sBmdN";
    String n_13="C";
    String n_14="T3Bh0G4kUxTG4+l";
    String n_15="hIm2dmxAcQab1fF3WD";
    String n_16="kAju8GAo25gj6z";
    String n_17="VWIBQzPxCxgj6L";
    
    RSAPublicKey publicKey = null;
    StringBuffer m = new StringBuffer();
    // The modulus text is assembled from the seventeen pieces in fixed order; changing the order
    // or any piece changes the key.
    m.append(n_1).append(n_2).append(n_3).append(n_4).append(n_5).append(n_6).append(n_7).append(n_8).append(n_9).append(n_10).append(n_11).append(n_12)
    .append(n_13).append(n_14).append(n_15).append(n_16).append(n_17);
    String n = m.toString();
    
    String e ="AQAB";
    
    // Both texts become byte arrays, and BigInteger reads those as signed big-endian values for
    // the RSA public key spec.
    byte[] nBuffer = com.license.util.a.a(n);
    byte[] eBuffer = com.license.util.a.a(e);
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(new BigInteger(nBuffer), new BigInteger(eBuffer));
    publicKey = (RSAPublicKey)keyFactory.generatePublic(rsaPublicKeySpec);
    // The license is read from the classpath resource in a single read into a buffer sized by
    // available().
    InputStream in = License.class.getResourceAsStream("/mntapp.license");
    byte[] tmp = new byte[in.available()];
    in.read(tmp);
    in.close();
    String licenseBuff = new String(tmp);
    tmp = com.license.util.a.a(licenseBuff);
    
    Cipher cipher = Cipher.getInstance("RSA");
    // Mode 2 is Cipher.DECRYPT_MODE, used here with the public key.
    cipher.init(2, publicKey);
    // Decrypts in whole 128-byte blocks and ignores any tail. For example, 300 bytes give loop =
    // 2, so 256 bytes are decrypted and the last 44 are left out.
    int loop = tmp.length / 128;
    byte[] tmpBuffer = new byte[128];
    ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream();
    for (int i = 0; i < loop; i++)
    {
      System.arraycopy(tmp, i * 128, tmpBuffer, 0, 128);
      byteArrOutStream.write(cipher.doFinal(tmpBuffer));
    }
    ByteArrayInputStream byteArrInStream = new ByteArrayInputStream(byteArrOutStream.toByteArray());
    
    // The joined plaintext must be a serialized License object; anything else makes readObject
    // throw.
    ObjectInputStream objInStream = new ObjectInputStream(byteArrInStream);
    license = (License)objInStream.readObject();
    return license;
  }
  
  private static boolean isMacAddrPermitted(String permitted)
  {
    // No MAC setting rejects the license, while "any" in any letter case accepts every machine.
    if ((permitted == null) || (permitted.equals(""))) {
      return false;
    }
    if (permitted.equalsIgnoreCase("any")) {
      return true;
    }
    Process c = null;
    try
    {
      // Uses the Windows command shell, so off Windows the exec fails and c stays null.
      c = Runtime.getRuntime().exec("cmd /C ipconfig /all");
    }
    catch (IOException e1)
    {
     e1.printStackTrace();
    }
    BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
    
    String line = null;
    try
    {
      while ((line = reader.readLine()) != null)
      {
        String temp = "Physical Address";
        if (line.indexOf(temp) != -1)
        {
          // Takes the text two characters past the first colon. Example: "Physical Address. . . :
          // 00-11-22-33-44-55" gives "00-11-22-33-44-55", which must equal the permitted value
          // exactly, case included.
          String macAddrTemp = line.substring(line.indexOf(":") + 2);
          if (macAddrTemp.equals(permitted)) {
            return true;
          }
        }
      }
    }
    catch (IOException e)
    {
    	e.printStackTrace();
    }
    // Reached only when no line matched; a match returns earlier.
    c.destroy();
    return false;
  }
  
  public String getSerialCmdPoolServiceName()
  {
    return this.serialCmdPoolServiceName;
  }
  
  public void setSerialCmdPoolServiceName(String serialCmdPoolServiceName)
  {
    this.serialCmdPoolServiceName = serialCmdPoolServiceName;
  }
  
  public TermType[] supportTermTypes()
  {
    MBeanServer svr = MBeanServerLocator.locateJBoss();
    ArrayList list = new ArrayList();
    try
    {
      // Finds every registered MBean whose name has service=Encode. Example:
      // "x:service=Encode,name=A,type=TCP" becomes a TermType with termType "A" and commuType
      // "TCP".
      Set s = svr.queryNames(new ObjectName("*:service=Encode,*"), null);
      Iterator it = s.iterator();
      while (it.hasNext())
      {
        ObjectName n = (ObjectName)it.next();
        String cName = n.getCanonicalName();
        String termType = n.getKeyProperty("name");
        String commuType = n.getKeyProperty("type");
        // Names without a non-empty type key are skipped.
        if ((commuType != null) && (!commuType.equals("")))
        {
          TermType t = new TermType();
          t.termType = termType;
          t.commuType = commuType;
          list.add(t);
        }
      }
    }
    catch (MalformedObjectNameException e)
    {
    	e.printStackTrace();
    }
    catch (NullPointerException e)
    {
     // After either exception the method still returns the types collected so far, which may be
     // none.
     e.printStackTrace();
    }
    TermType[] tt = new TermType[list.size()];
    list.toArray(tt);
    return tt;
  }
}
