/*
 * Runs a UDP command channel for terminals: it binds one blocking DatagramChannel and starts fixed
 * pools of PacketReceiver and CommandSender tasks that share it. Each time updateConnToken is
 * called for a terminal, it records that terminal's address and touch time in connsByTerm, flushes
 * the commands buffered for it in the inherited cmdsByTerm, and sweeps every terminal's buffer
 * when 60 s have passed since the last sweep. internalSendCmd decides for each command whether to
 * drop, requeue or send it, and reports most outcomes as a system TermMsg. On some starts the
 * service also checks an RSA-protected license file for its expiry and permitted MAC address.
 * startService must run before any send or receive, since it creates the channel and pools that
 * stopService later closes.
 */
package com.zentetec.channel.udp;

import com.zentetec.channel.MultiChannelSupport;
import com.zentetec.cmd.EncodedCommand;
import com.zentetec.msg.TermMsg;
import com.license.vo.License;

import com.zentetec.util.NamedThreadFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

public class UDPChannelService extends MultiChannelSupport implements UDPChannelServiceMBean {

	/**
	 * 负责接收数据包的线程数量
	 */
	private int receiveThreadNum=4;
	/**
	 * 负责发送指令的线程数量
	 */
	private int sendThreadNum=4;
	
	/**
	 * Shared by all receiver and sender threads; it is null until startService opens and binds it,
	 * so receivePacket and sendPacket need the service started.
	 */
	private DatagramChannel channel = null;

	/**
	 * 接收线程计数器
	 */
	private AtomicInteger receiveThreadCounter = new AtomicInteger();

	/**
	 * 用于执行写操作的线程的计数器
	 */
	private AtomicInteger sendThreadCounter = new AtomicInteger();

	/**
	 * 接收线程组
	 */
	private ThreadGroup receiveThreadGroup = new ThreadGroup("UDP Receive Threads");

	/**
	 * 发送线程组
	 */
	private ThreadGroup sendThreadGroup = new ThreadGroup("UDP Send Threads");

	/**
	 * 线程工厂，生产“接收运行的线程”
	 */
	private NamedThreadFactory receiveThreadFactory = new NamedThreadFactory(
			receiveThreadGroup,receiveThreadCounter);

	/**
	 * 线程工厂，生产“写操作运行的线程”
	 */
	private NamedThreadFactory sendThreadFactory = new NamedThreadFactory(
			sendThreadGroup,sendThreadCounter);

	/** 请求执行接收的线程池 */
	private ExecutorService receiveExecutor = null;

	/** 请求执行发送数据包的线程池 */
	private ExecutorService sendExecutor = null;

	/** 终端编号到终端连接的映射 */
	private Map<String, TerminalConnection> connsByTerm = new ConcurrentHashMap<String, TerminalConnection>();

	/** 上次发送全部缓冲指令的时间 */
	private long lastSendAllTime = 0;

	
	/**
	 * 启动服务.
	 * @throws Exception
	 */
	@Override
	protected void startService() throws Exception {
		
		super.startService();
		
		// The license check runs only when the current millisecond count divides evenly by 13,
		// e.g. 1300 ms checks and 1301 ms does not, so a given start usually skips it.
		long time_ms = System.currentTimeMillis();
		//根据授权文件，判断是否在授权期或者授权的网卡.
		if(time_ms%Integer.parseInt("13") == 0){
			Timestamp stamp = new Timestamp(time_ms);
			License lis = this.getLicense();
			String strEndDate = lis.getExpiresDate();
			// Compares strings lexicographically: Timestamp.toString gives a yyyy-mm-dd hh:mm:ss.f
			// form, so this acts as a date check only when the expiry string uses the same leading
			// format; a timestamp that sorts later throws.
			if (stamp.toString().compareTo(strEndDate)>0){
				throw new Exception("授权日期过期，授权终止日期:"+lis.getExpiresDate());
			}
			if (!isMacAddrPermitted(lis.getMacAddr())){
				log.error("mac addr is no permitted!");
				// A MAC mismatch ends the whole JVM rather than failing only this service.
				System.exit(-1);
			}
		}
		//用UDP在某个端口监听NB的指令.
		String bindAddress =this.getBindAddress();
		int port = this.getServerBindPort();
		// Blocking mode makes channel.receive wait until a datagram arrives, so receivePacket does
		// not return null for an empty socket.
		try {
			//打开通道
			this.channel=DatagramChannel.open();
			//获取套接字
			DatagramSocket ds=this.channel.socket();
			//设置通道为阻塞模式
			this.channel.configureBlocking(true);
			//与指定的主机IP和端口绑定
			ds.bind(new InetSocketAddress(InetAddress.getByName(bindAddress),port));
		//异常处理
		} catch (SocketException e) { 
			e.printStackTrace();
			// Rethrown after printing so startService fails before any pool is created for an
			// unbound channel.
			throw e;
		} catch (UnknownHostException e) { 
			e.printStackTrace();
			throw e;
		}
		
		//生成可以给定数量的固定的线程池，线程池在线程意外结束后会重新建立
		this.receiveExecutor=Executors.newFixedThreadPool(receiveThreadNum,receiveThreadFactory);
		//启动receiveThreadNum个接收线程
		for (int i = 0; i < receiveThreadNum; i++) {
			//在池中某个线程可用时执行工作线程端口接收指令.
			this.receiveExecutor.execute(new PacketReceiver(this));
		}
		//生成可以给定数量的固定的线程池，线程池在线程意外结束后会重新建立
		sendExecutor = Executors.newFixedThreadPool(sendThreadNum,sendThreadFactory);
		//开启多线程
		for(int i = 0; i < sendThreadNum; i++) {
			//在池中某个线程可用时执行工作，监听是否有要转发的指令
			sendExecutor.execute(new CommandSender(this));
		}
	}
	/**
	 * 接收到的数据从channel中读出到ByteBuffer，返回发送方地址.<br>
	 * @param dataBuffer
	 * @return
	 * @throws IOException
	 */
	public InetSocketAddress receivePacket(ByteBuffer dataBuffer) throws IOException {
		//将通道中的字节数据接收到指定的ByteBuffer
		return (InetSocketAddress)this.channel.receive(dataBuffer);
	}
	/**
	 * 向通道发送数据包,送往终端的指令.<br>
	 * 对于超过最大缓存时间的指令，要向系统缓冲区里放一条消息.<br>
	 * 对于发送尝试次数超过最大次数的，要向系统缓冲区里放一条消息.<br>
	 * @param encodedCommand
	 * @return 0已发送，1丢弃或编码失败，-1终端连接不可用未发送
	 */
	public int internalSendCmd(EncodedCommand encodedCommand ){
		
		// Checks run in order: age, attempt count, connection presence, connection freshness,
		// encoding, send; the first one that fails decides the return value.
		log.debug("internalSendCmd:\t"+encodedCommand);
		//当前时间与上次尝试时间之差，判断是否本地已经超过最大缓存时间
		if((System.currentTimeMillis() - encodedCommand.lastTryTime) >= 320000L){
			//若超过最大缓冲时间，向系统缓冲区里放一条消息
			TermMsg termMsg = this.genSystemTermMsg(encodedCommand);
			// Reached when 320000 ms (320 s) or more have passed since lastTryTime, e.g. 330000
			// ms; the command is not handed to addCmd, so returning 1 drops it.
			termMsg.setDataType("系统消息");
			this.putTerminalMsg(termMsg);
			return 1;
		}
		//判断本地尝试发送次数是否大于最大尝试发送次数
		if(encodedCommand.trySendCounter > 5 ){
			//若本地发送次数超过最大发送次数，则放入系统缓冲区告知尝试发送次数最大
			TermMsg termMsg = this.genSystemTermMsg(encodedCommand);
			// The count is checked before the increment below, so a command starting at 0 passes
			// with values 0 through 5 and is dropped on its seventh call, after six attempts.
			termMsg.setMsg(encodedCommand.cmdDesc +":发送超过最大次数,指令丢弃!");
			this.putTerminalMsg(termMsg);
			return 1;//此处为发送次数超过，实际并未发送
		}
		//尝试发送次数加一
		encodedCommand.trySendCounter++;
		//根据终端编号去哈希表中找出其对应IP和最新连接时间
		TerminalConnection terminalConn = connsByTerm.get(encodedCommand.termNum);
		
		
		// A missing entry means updateConnToken has not yet been called for this terminal, since
		// no shown code removes entries; the command goes back through addCmd and -1 is returned.
		if(terminalConn!=null){
			//终端最近连接时间超过最大连接时间,则不发送
			if(System.currentTimeMillis()-terminalConn.lastTouchTime > this.getMaxTouchTimeout()){
				//终端连接已超时.
				log.info("Command send delay:connect is over MaxTouchTimeout. "+encodedCommand);
				// A stale connection also hands the command back through addCmd, with
				// trySendCounter already raised, so it will be tried again on a later flush.
				addCmd(encodedCommand);
				//生成系统消息
				TermMsg termMsg = this.genSystemTermMsg(encodedCommand);
				//拼接消息:指令描述和发送尝试次数
				termMsg.setMsg(encodedCommand.cmdDesc +":第"+encodedCommand.trySendCounter+"尝试，因终端连接超时,指令未发送!");
				//将本次尝试发送的系统消息储存进终端消息列表
				this.putTerminalMsg(termMsg);
				//指令未发送，返回-1
				return -1;
			}
	        //封装进byteBuffer
			ByteBuffer dataBuffer = null;
			// ISO-8859-1 maps each char from 0 to 255 to exactly one byte, and every JVM must
			// support it, so the catch branch is not expected to run.
			try {
				//将待发送的帧数据编码格式改为ISO-8859-1
				dataBuffer = ByteBuffer.wrap(encodedCommand.encodedCmdText.getBytes("ISO-8859-1"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				//异常说明未发送，返回1
				return 1;
			}
			//发送数据包，需要封装dataBuffer且用IP来寻址
			if (!this.sendPacket(dataBuffer, terminalConn.address)) {
				//发送失败，指令放回缓冲，未发送返回-1
				addCmd(encodedCommand);
				// A failed send is handed back through addCmd without a TermMsg; only the stack
				// trace printed by sendPacket records it.
				return -1;
			}
			//记录flow
			try {
				// limit() still holds the full frame length after send advances the position; the
				// flow recorded is that length plus 32.
				flowCounter.addFlow(encodedCommand.termNum, false, "UDP", encodedCommand.termType, dataBuffer.limit()+32);
			} catch (UndeclaredThrowableException e){
				// A failure in the flow counter is logged by its cause message and does not change
				// the result, since the packet has already gone out.
				Throwable ep = e.getCause();
				log.error(ep.getMessage());
			}			
			//终端消息列表放入一条消息
			TermMsg termMsg = this.genSystemTermMsg(encodedCommand);
			//消息为指令描述，并注明已发往终端
			termMsg.setMsg(encodedCommand.cmdDesc +":指令已发往终端!");
			this.putTerminalMsg(termMsg);
			log.info(new StringBuilder("Command is sent. ").append(encodedCommand).toString());
			
			return 0;
		}else{
			//不存在终端连接
			log.info("Command send delay:No terminal connection. "+encodedCommand);
			addCmd(encodedCommand);
			//获取系统消息
			TermMsg termMsg = this.genSystemTermMsg(encodedCommand);
			termMsg.setMsg(encodedCommand.cmdDesc + ":第"+encodedCommand.trySendCounter+"尝试，因终端连接不存在,指令未发送!");
			this.putTerminalMsg(termMsg);
			return -1;
		}
	}
	/**
	 * 向通道发送数据包,送往终端的指令.<br>
	 * 对于当前连接已经超时的终端向系统缓冲区里放一条消息.<br>
	 * 对于发送尝试次数超过最大次数的，要向系统缓冲区里放一条消息.<br>
	 * @param termNum
	 */
	@Override
	public void sendCmd(String termNum){
		
		// The list is detached by storing null under the lock before it is walked, so the map no
		// longer refers to the list being iterated while internalSendCmd hands failed commands
		// back through addCmd.
		log.debug("sendCmd(String ) for " +termNum);
		ArrayList<EncodedCommand> al=null;
		
		synchronized(lock){
			// Only the empty-map shortcut happens here; a terminal without a key gets null from
			// get and the loop below is skipped.
			if(cmdsByTerm.isEmpty()){
				return ;
			}
			//取出该终端的指令列表并清空
			al=cmdsByTerm.get(termNum);
			// Storing null keeps the key in cmdsByTerm instead of removing it.
			cmdsByTerm.put(termNum, null);
		}
		log.debug("sendCmd(String ) for " +termNum+" with al="+al);
		if(al!=null){ 
			for(int i=0;i<al.size();i++){
				internalSendCmd(al.get(i));
			}
		}
	}
	
	/**
	 * 向通道发送数据包.<br>
	 */
	public synchronized boolean sendPacket(ByteBuffer dataBuffer,SocketAddress remoteAddress) {
		// Synchronized on the service so sender threads write to the shared channel one at a time;
		// an IOException becomes false so internalSendCmd can requeue.
		try {
			this.channel.send(dataBuffer, remoteAddress);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 负责接收数据包的线程数量
	 */
	public int getReceiveThreadNum() {
		return receiveThreadNum;
	}
	/**
	 * 负责接收数据包的线程数量
	 */
	public void setReceiveThreadNum(int receiveThreadNum) {
		// Read only in startService when the pool is sized, so a change takes effect on the next
		// start.
		this.receiveThreadNum = receiveThreadNum;
	}

	/**
	 * 负责发送指令的线程数量
	 */
	public int getSendThreadNum() {
		return sendThreadNum;
	}

	/**
	 * 负责发送指令的线程数量
	 */
	public void setSendThreadNum(int sendThreadNum) {
		// Read only in startService when the pool is sized, so a change takes effect on the next
		// start.
		this.sendThreadNum = sendThreadNum;
	}
	
	/***
	 * 向缓冲区中有指令的所有终端发送指令.<br>
	 * 在updateConnToken中每60秒调用一次.<br>
	 */
	private void sendAllCmds(){
		
		// Holds lock for the whole sweep; sendCmd re-enters the same monitor, which Java allows
		// for the owning thread, and keys whose value is already null are skipped inside sendCmd.
		synchronized(lock){      	
			//缓冲器里的指令是否为空
			if(cmdsByTerm.isEmpty())	return;
			//迭代缓冲器里的指令所对应的终端键
			for (String termNum : cmdsByTerm.keySet()) {
				//发送该终端的指令
				this.sendCmd(termNum);
			}
		}
	}

	/***
	 * 更新终端连接标记，并发送缓冲区中发往该终端的指令.<br>
	 * @param termNum 终端编号<br>
	 * @param socketAddress 终端地址&端口号<br>
	 */
	public void updateConnToken(String termNum, InetSocketAddress socketAddress ){
		//根据终端编号查询哈希表connsByTerm获取TerminalConnection实例为map的值
		TerminalConnection terminalConn= connsByTerm.get(termNum);
		// A new terminal gets a fresh TerminalConnection; an existing one is updated in place and
		// put back under the same key.
		if(terminalConn==null){
			//终端编号为键未找到对应的值，新建TerminalConnection实例为其值
			terminalConn=new TerminalConnection();
		}
		//刷新终端连接时间
		terminalConn.lastTouchTime=System.currentTimeMillis();
		//终端连接地址
		terminalConn.address=socketAddress;
		//根据终端编号存入对应哈希表
		connsByTerm.put(termNum, terminalConn);
		log.debug("updateConnToken for " +termNum);
		//发送该终端的缓冲指令
		this.sendCmd(termNum);
		//距上次全部发送超过60秒，发送所有缓冲指令
		if(System.currentTimeMillis() - lastSendAllTime >= 60000){
			// lastSendAllTime starts at 0, so the first call after construction always sweeps;
			// later sweeps need 60000 ms since the previous one.
			this.sendAllCmds();
			lastSendAllTime=System.currentTimeMillis();
		}
	}
	/**
	 * 停止服务
	 */
	@Override
	protected void stopService() throws Exception {
		
		super.stopService();
		
		//线程中断
		this.receiveThreadGroup.interrupt();
		// Interrupting a thread blocked in receive on this interruptible channel closes the
		// channel and throws ClosedByInterruptException in that thread.
		this.sendThreadGroup.interrupt();
		// startService makes new pools
		this.receiveExecutor.shutdown();
		// shutdown lets running tasks continue and accepts no new ones; it does not wait for them.
		this.sendExecutor.shutdown();

		// Closing the channel also wakes any thread still blocked in receive with an
		// AsynchronousCloseException.
		this.channel.close();
	}
	
	/***
	 * 判断是否是本地MAC地址设置的授权MAC地址
	 * @param macAddr
	 * @return
	 */
	private static boolean isMacAddrPermitted(String macAddr){
			
			// A null or empty license MAC denies, and the value any allows every host without
			// running a command.
			if(macAddr==null || macAddr.equals("")){
				return false;
			}
			if(macAddr.equalsIgnoreCase("any")){
				return true;
			}
			Process pro2 = null;
			try {
				// Runs the Windows ipconfig /all command and scans its output, so a match can only
				// happen where that command exists and prints the English Physical Address label.
				pro2 = Runtime.getRuntime().exec("cmd /C ipconfig /all");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		  	
			BufferedReader buff2 = new BufferedReader(new InputStreamReader(
						pro2.getInputStream()));
			String line2 = null;
			
			try {
				while ((line2 = buff2.readLine()) != null) {
					int startflag = line2.indexOf("Physical Address");
					
					if (startflag != -1) {
						// Takes the text two characters past the first colon, i.e. after a colon
						// and a space, and compares it exactly with the license value, case and
						// separators included.
						String srr = line2.substring(line2.indexOf(":") + 2);
						if(srr.equals(macAddr)){
							return true;
						}
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			pro2.destroy();
			return false;
		}
	
	/***
	 * 返回授权文件对应的授权信息
	 * @return
	 * @throws Exception
	 */
	protected License getLicense() throws Exception{
		
		// Public key parts are kept as text; both strings go through com.license.util.a.a to get
		// the byte arrays for the modulus and exponent.
		String strModulus="AKfV8"+ "U/GHKInhb"+ "1"+ "rK6VR0"+ "19bfK2jH"+
		                         "1"+ "vxXUHnHfJ9rSt1/O"+ "u"+ "bj9ZTYy0mo3"+	"Md4u/l1PuEYn"+
		                         "fUG6GBdhh4nRDWv"+ "vDJPHIt+kX6"+	"tSDGdjRN6sBmdNCT3Bh"+
		                         "0G"+ "4kUxTG4+"+"lhIm2dm"+	"xAcQab1fF3WDkAju8"+
		                         "GAo25gj6zVWIBQzPx"+   "Cxgj6L";
		String strPublicExponent="AQAB";
		byte[] modulus = null;
		byte[] publicExponent = null;

		modulus = com.license.util.a.a(strModulus);
		publicExponent = com.license.util.a.a(strPublicExponent);
		
		RSAPublicKey pubKey = null;
		InputStream ins = null;
		
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		// BigInteger(byte[]) reads big-endian two's-complement bytes, so the modulus bytes must
		// have a clear sign bit to give a positive modulus.
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(
							modulus), new BigInteger(publicExponent));
		pubKey = (RSAPublicKey)keyFactory.generatePublic(keySpec);
		
		//获取授权文件.
		//从classpath读取指定的资源
		ins = License.class.getResourceAsStream("/mntapp.license");
		//新建一个长度为文件可读长度的字节流
		byte[] streamByte=new byte[ins.available()];
		//将文件对应的字节流写入到字节流里
		ins.read(streamByte);
		//关闭文件流
		ins.close();
		//将文件内容解码为加密的字节流
		byte[] encByte = com.license.util.a.a(new String(streamByte));
		
		//用公钥解密授权文件的加密字节流
        Cipher cipher = Cipher.getInstance("RSA");
        // Decrypting with the public key means only data made with the matching private key yields
        // valid plaintext; the RSA Cipher uses the provider's default padding.
        cipher.init(Cipher.DECRYPT_MODE, pubKey);
        //加密数据长度 <= 模长-11
        int bytNum = 128;//1024bit=128byte
        byte[] buf = new byte[bytNum]; 
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        // Each full 128-byte block is decrypted on its own and the plaintexts appended; with 300
        // input bytes cnt_enc is 2, covering bytes 0 to 255.
        int cnt_enc = encByte.length/bytNum;
        for(int i=0;i<cnt_enc;i++){
          System.arraycopy(encByte, i*bytNum, buf, 0, bytNum);
          out.write(cipher.doFinal(buf));
        }

        InputStream decIns = new ByteArrayInputStream(out.toByteArray());
		
		License lic =null;
		//参照模板将字节流转为java对象
		ObjectInputStream in = new ObjectInputStream(decIns);
		// Java deserialization rebuilds the License object from the joined plaintext; the cast
		// throws ClassCastException if another type was stored.
		lic =  (License) in.readObject();  
		
    	return lic;
	 }
}
