/*
 * Runs an SMS channel over a GSM modem on a serial port. startService creates a FlowCounter proxy
 * from the configured service name, calls connect to open the port, register this object as its
 * event listener and send modem setup commands, then starts an SmsSender worker with this service.
 * Incoming bytes arrive through serialEvent: "+CMT" chunks go through receive, which builds a
 * TermMsg, counts it, decodes it and queues it. "+CMGS" with "OK" clears pendingCommand, and
 * "ERROR" resends it. After each data event, receiving is cleared and lock is notified.
 */
package com.zentetec.channel.serial;

import com.zentetec.channel.ZenteTecChannelSupport;
import com.zentetec.count.FlowCounter;
import com.zentetec.msg.TermMsg;

import com.zentetec.util.EditableString;
import com.zentetec.util.FormatUtil;
import com.zentetec.util.PduCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

import org.jboss.mx.util.MBeanProxyExt;

public class SerialChannelService extends ZenteTecChannelSupport implements SerialPortEventListener, SerialChannelServiceMBean {

	private String port = null;

	private int baudRate;

	/**
	 * "y" in any letter case selects PDU mode; any other value selects text mode. It must be set
	 * before start, because receive and InitCommands call equalsIgnoreCase on it.
	 */
	private String isPdu = null;

	private String simNum = null;

	private String smsc = null;

	private CommPortIdentifier portIdentifier;

	private Enumeration portIdentifiers;

	private SerialPort serialPort;

	private OutputStream outputStream;

	private InputStream inputStream;

	private boolean opened = false;

	private boolean receiving = false;

	/**
	 * Holds the latest chunk that starts with "+CMT". serialEvent sets it just before calling
	 * receive, which parses it.
	 */
	private String rawData = null;
	
	/**
	 * Monitor notified at the end of each DATA_AVAILABLE event that had bytes to read, so a thread
	 * waiting on it learns that the current reply has been handled.
	 */
	public Object lock = new Object();
	
	/**
	 * Command resent on every "ERROR" reply until a reply that contains both "+CMGS:" and "OK"
	 * clears it.
	 */
	String pendingCommand = null;
	
	private SmsSender worker = null;
	
	private String flowCounterServiceName = null;

	/**
	 * 流量计数器(的接口)
	 */
	protected FlowCounter flowCounter = null;
	
	private byte[] buffer = new byte[512];
	private ByteBuffer byteBuffer = ByteBuffer.allocate(1024 * 2);

	/**
	 * 流量计数器(的服务)名
	 * @return
	 */
	public String getFlowCounterServiceName() {
		return flowCounterServiceName;
	}

	/**
	 * 流量计数器(的服务)名
	 * @param flowCounterServiceName 同参数
	 */
	public void setFlowCounterServiceName(String flowCounterServiceName) {
		this.flowCounterServiceName = flowCounterServiceName;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public String getIsPDU() {
		return isPdu;
	}

	public String getPort() {
		return port;
	}

	public String getSimNum() {
		return simNum;
	}

	public String getSMSC() {
		return smsc;
	}

	public void setBaudRate(int rate) {
		baudRate = rate;
	}

	public void setIsPDU(String isPdu) {
		this.isPdu = isPdu;
	}

	public void setPort(String pt) {
		port = pt;
	}

	public void setSimNum(String s) {
		simNum = s;
	}

	public void setSMSC(String s) {
		smsc = s;
	}

	/**
	 * (服务启动时(startService))的子钩子方法<br>
	 * 打开串口, 创建并启动处理线程<br>
	 */
	@Override
	protected void startService() throws Exception {
		super.startService();
		// flowCounterServiceName must be set before start, or the proxy has no target; receive
		// calls it for every message.
		flowCounter = (FlowCounter) MBeanProxyExt.create(FlowCounter.class, flowCounterServiceName);
		
		// The port is opened before the worker starts, so outputStream exists before anything can
		// be sent.
		this.connect();
		worker = new SmsSender(this);
		worker.start();
	}
	
	/**
	 * (服务停止时(stopService))的子钩子方法<br>
	 * 停止处理线程并关闭串口<br>
	 */
	@Override
	protected void stopService() throws Exception {
		super.stopService();
		// The worker is told to stop and interrupted before the port is closed, so it is not
		// writing to closed streams.
		worker.requestStop();
		worker.interrupt();
		worker = null;
		this.close();
	}
	/**
	 * open serial connection
	 * return boolean,is success or failed
	 * get Available serial for connection
	 */
	@SuppressWarnings("unchecked")
	public boolean connect() {
		// Opens the first serial port whose name matches the port setting, ignoring case, with a
		// 2000 ms open timeout. It returns false when no port matches or the port is in use.
		portIdentifiers = CommPortIdentifier
				.getPortIdentifiers();
		if (!portIdentifiers.hasMoreElements()) {
			log.info("No any Serial Can be used....");
		}

		while (portIdentifiers.hasMoreElements()) {
			portIdentifier = (CommPortIdentifier) portIdentifiers
					.nextElement();
			if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				if (portIdentifier.getName().equalsIgnoreCase(getPort())) {
					log.debug("Open serial port:" + getPort());
					try {
						serialPort = (SerialPort) portIdentifier.open(
								"CommuServer", 2000);
					} catch (PortInUseException e) {
						log.error(e.getMessage(), e);
						// leaves the search, so connect logs the failure and returns false
						break;
					}
					try {
						inputStream = serialPort.getInputStream();
						outputStream = serialPort.getOutputStream();
					} catch (IOException e) {
						// Stream, listener and parameter errors are only logged, and the port is
						// still marked as opened.
						log.error(e.getMessage(), e);
					}
					try {
						serialPort.addEventListener(this);
					} catch (TooManyListenersException e) {
						log.error(e.getMessage(), e);
					}
					serialPort.notifyOnDataAvailable(true);
					try {
						serialPort.setSerialPortParams(this.getBaudRate(),
								SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
								SerialPort.PARITY_NONE);
					} catch (UnsupportedCommOperationException e) {
						log.error(e.getMessage(), e);
					}
					opened = true;
					// The AT setup runs on its own thread, so connect returns without waiting
					// through its 1.5 s of pauses.
					InitCommands init = new InitCommands();
					init.start();
					log.info("SERIAL CONNECTION IS OK!.........");
					return true;
				}
			}
		}
		log.info("SERIAL CONNECTION IS FAILED!.........");
		return false;
	}

	public boolean reconnect() {
		this.close();
		return this.connect();
	}
	
	public void close() {
		// Returns at once unless connect succeeded, so a second close, or a reconnect after a
		// failed connect, does nothing here.
		if (!opened) return;

		if (serialPort != null) {
			try {
				outputStream.close();
				inputStream.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
			serialPort.close();
		}
		opened = false;
	}

	public void internalSend(String cmd) {
		log.info("serial send:\t" + cmd);
		try {
			// Uses the platform default charset. Commands need their own "\r" terminator, which
			// the caller supplies.
			outputStream.write(cmd.getBytes());
			log.info("Send Cmd:<" + cmd + "> ok.....");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Processing your received data
	public void serialEvent(SerialPortEvent event) {
		try {
			switch (event.getEventType()) {
			case SerialPortEvent.BI:
			case SerialPortEvent.OE:
			case SerialPortEvent.FE:
			case SerialPortEvent.PE:
			case SerialPortEvent.CD:
			case SerialPortEvent.CTS:
			case SerialPortEvent.DSR:
			case SerialPortEvent.RI:
			case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
				break;
			case SerialPortEvent.DATA_AVAILABLE:
				receiving = true;
				try {
					Thread.sleep(1000);// 如果前一串短信没有收完就会从不同的地方截断。所以延时一段时间再收
				} catch (InterruptedException e1) {
					log.error(e1.getMessage(), e1);
				}
				try {
                    
                    // Takes only the bytes buffered after the pause, in one read, so anything that
                    // arrives later starts a new event.
                    int numBytes = inputStream.available();
                    log.info("available data length:\t" + numBytes);
                    // 没有数据时直接结束, 不复位接收标志也不通知
                    if (numBytes <= 0) {
                            break;
                    }
                    byte[] readBuffer = new byte[numBytes];
                    int length = inputStream.read(readBuffer);

                    // ISO-8859-1 maps each byte to one char, so any byte value survives into the
                    // hex log.
                    String str = new String(readBuffer, 0, length,
                                    "ISO-8859-1");
                    
					log.info("[串口数据]: " + str);
                    // Leading CRLF pairs are stripped so the startsWith("+CMT") test sees the
                    // result code itself.
                    while(str.startsWith("\r\n")){
                    	str = str.substring(2);
                    }
					log.info("[串口数据Hex]: " + FormatUtil.stringToHex(str));
                    
                    if(str.startsWith("+CMT"))
                    {
                            rawData = str;
                            receive();
                    }
                    // These checks are independent, so a single chunk can be parsed, clear the
                    // pending command and trigger a resend all at once.
                    if(str.indexOf("+CMGS:") != -1 && str.indexOf("OK") != -1)
                    {
                    	if(pendingCommand != null)
                    		pendingCommand = null;
                    }
                    if(str.indexOf("ERROR") != -1)
                    {
                    	if(pendingCommand != null)
                    	{
                    		try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
                    		// pendingCommand is kept after resending, so each later "ERROR" sends
                    		// it again.
                    		outputStream.write(pendingCommand.getBytes());
                    	}
                    }
            } catch (IOException e) {
            	log.error(e.getMessage(), e);
            }
            	// Runs even after an IOException, so a waiter on lock is still woken.
            	receiving = false;
            	synchronized(lock)
            	{
            		lock.notify();
            	}
				break;
			}

		} catch (Throwable e) {
			// Nothing thrown while handling the event escapes serialEvent.
			e.printStackTrace();
		}
	}

	/**
	 * Stamps the message with connection "SERIAL" and the current time, parses rawData by mode,
	 * counts one inbound message for the sender, then decodes and queues it.
	 */
	public void receive() {
		if (rawData == null) {
			return;
		}

		TermMsg msg = new TermMsg();
		msg.setConnName("SERIAL");
		msg.setSysTime((new Timestamp(System.currentTimeMillis())).toString());
		if (getIsPDU().equalsIgnoreCase("y")) { 
			parsePdu(msg);
		} else {
			parseTextMessage(msg);
		} 
		
		// 处理GPS和数据顺序颠倒
		String s = msg.getRawMsg();
		// Moves the GPS part in front of the data and drops the one character before "GPRMC"; e.g.
		// "DATA,GPRMC..." gives i = 5, data "DATA", result "GPRMC...\r\nDATA". A text that starts
		// with "GPRMC" has no data, and gives "GPRMC...\r\n".
		int i = s.indexOf("GPRMC");
		if(i != -1) {
			String gps = s.substring(i);
			String data = s.substring(0, Math.max(i - 1, 0));
			msg.setRawMsg(gps + "\r\n" + data);
		}
		
		log.info("Get SERIAL Message:<" + msg.getRawMsg() + ">");
		
		try {
			flowCounter.addFlow(msg.getTermNum(),true, "SERIAL", msg.getTermType(), 1);
			flowCounter.updateFlow(msg.getTermNum(), msg.getTermNum());
		} catch (UndeclaredThrowableException e) {
			// Errors from the proxied counter arrive wrapped, and only their cause's message is
			// logged. Decoding and queueing still go ahead.
			Throwable ex = e.getCause();
			log.error(ex.getMessage());
		}
		decode(msg);
		putTerminalMsg(msg);
	}

	/**
	 * Drops everything before the first "0891" so PduCodec.parseDeliver gets the PDU itself. It
	 * fills the sender and text holders, and the SMSC holder is ignored. With no "0891", msg is
	 * left without a number or text.
	 */
	private void parsePdu(TermMsg msg) {
		String s = rawData.trim();

		if (getIsPDU().equalsIgnoreCase("y")) { // PDU-Mode
			int index = s.indexOf("0891");
			if (index == -1)
				return;
			// 去掉正文之前的信息，以便符合解码程序的格式
			s = s.substring(s.indexOf("0891"));

			// mobile number
			EditableString pt_mobile = new EditableString();

			// SMS center number, not be used here
			EditableString pt_centersn = new EditableString();

			// 存放短信内容
			EditableString pt_msg = new EditableString();

			PduCodec.parseDeliver(s, // 待解码的信息字串
					pt_mobile, // 短信发送人号码
					pt_centersn, // 短信中心号码
					pt_msg); // 短信内容，需判断其长度

			msg.setTermNum(pt_mobile.text);
			log.info("pdu msg:<" + FormatUtil.stringToHex(pt_msg.text) + ">");
			msg.setRawMsg(pt_msg.text);
		}
	}

	/**
	 * Reads fixed offsets from "+CMT": the sender is the 11 chars at offsets 10 to 20, and the
	 * body is everything after the first CRLF. The content must be at least 42 chars long, or the
	 * date and time substrings throw.
	 */
	private void parseTextMessage(TermMsg msg) {
		String s = rawData;

		int i = s.indexOf("+CMT");
		if (i > -1) {
			String content = s.substring(s.indexOf("+CMT"));
			msg.setTermNum(content.substring(10, 21));
			String dt = content.substring(25, 33).replaceAll("/", "-");
			dt = "20" + dt + " ";
			String tm = content.substring(34, 42);
			msg.setRawMsg(content.substring(content.indexOf("\r\n") + 2));
		}
	}

	/**
	 * Sends three AT commands in order, each ending with CR and followed by a 500 ms pause. First
	 * the SMSC address, then +CNMI=2,2,0,0 so new messages come straight to the line as "+CMT"
	 * results, then +CMGF with 0 for PDU or 1 for text.
	 */
	private class InitCommands implements Runnable {

		public void run() {
			for (int i = 0; i < 3; i++) {
				String cmd = "";
				switch (i) {
				case 0:
					cmd = "AT+CSCA=\"" + getSMSC()
							+ "\"";
					cmd = cmd + '\r';
					break;
				case 1:
					cmd = "AT+CNMI=2,2,0,0";
					cmd = cmd + '\r';
					break;
				case 2:
					if (getIsPDU().equalsIgnoreCase("y")) { // PDU mode
						cmd = "AT+CMGF=0";
					} else { // Character mode
						cmd = "AT+CMGF=1";
					}
					cmd = cmd + '\r';
					break;
				}
				try {
					outputStream.write(cmd.getBytes());
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					log.error(e.getMessage(), e);
				}

			}
		}

		/**
		 * Starts a new thread each time it is called. connect calls it once per successful open.
		 */
		public void start() {

			Thread thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Returns null until startService has created the proxy.
	 */
	public FlowCounter getFlowCounter() {
		return flowCounter;
	}
}
