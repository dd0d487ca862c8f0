package com.zentetec.simulators;

import com.zentetec.util.ChecksumUtil;
import com.zentetec.util.EncodeUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Random;

public class TermSimulator {
	/**
	 * Shared by all sender threads, and changed only inside the synchronized getNextCmdNum, so no
	 * two frames get the same number.
	 */
	private static long cmdNum = 0 ;
	private DatagramSocket socket = null;
	/**
	 * Shared by every sender thread. It goes up after each successful send and is printed after
	 * each row as a running total.
	 */
	private int counter ;
	/**
	 * Increments before formatting, so the first number is 1. It is rendered as eight lowercase
	 * hex digits: for example 26 becomes "0000001a", which hexToChar turns into the four chars 00
	 * 00 00 1A.
	 */
	private static synchronized String getNextCmdNum(){
		cmdNum ++ ;
		StringBuffer hex = new StringBuffer() ;
		hex.append(Long.toHexString(cmdNum));
		while(hex.length() < 8) {
			hex.insert(0, "0");
		}
		return hex.toString() ;
	}
	
	
	/**
	 * A non-static inner class, so each instance sends through the enclosing simulator's socket
	 * and updates its counter. run never returns, so the thread never ends.
	 */
	public class WD50ASender implements Runnable {
		private long termNum = 3788888888l ;
		/**
		 * Six-char header that starts every frame. The two trailing NUL chars become zero bytes.
		 */
		String head = "@@Pe\0\0";
		String simNum = null ;
		
		public WD50ASender(long termNum){
			this.termNum = termNum ;
			// The frame builders slice this into exactly four two-digit pieces, so termNum must
			// lie between 0x10000000 and 0xFFFFFFFF. For example, 3788888888 gives "e1d5db38",
			// which is sent as the bytes E1 D5 DB 38.
			simNum = Long.toHexString(termNum) ;	
		}
		/**
		 * Builds the text frame with kind byte 19 and length byte 20. The 20 matches the 20
		 * payload bytes decoded pair by pair from the 40-digit hex constant.
		 */
		private byte[] getMsg() {
			StringBuffer cmd = new StringBuffer(this.head) ;
			
			cmd.append((char) Integer.parseInt(simNum.substring(0, 2),16)) ;
			cmd.append((char) Integer.parseInt(simNum.substring(2, 4),16)) ;
			cmd.append((char) Integer.parseInt(simNum.substring(4, 6),16)) ;
			cmd.append((char) Integer.parseInt(simNum.substring(6, 8),16)) ;
			
			
			cmd.append(EncodeUtil.hexToChar(getNextCmdNum())) ;
			
			cmd.append((char) 19) ;
			cmd.append((char) 20) ;
			String text = "BBF5B5BDD2F2BBF5CBF0BEDCCAD5C7EBD6B8CABE" ;
			for(int i = 0; i < text.length(); i += 2){
				cmd.append( (char) Integer.parseInt(text.substring(i,i+2), 16)) ;
			}
						
			// The checksum is taken over every char appended so far, header included, passed in as
			// hex. Its hex result is converted back to chars and appended before CR LF.
			StringBuffer hexStr = EncodeUtil.CharToHex(cmd.toString()) ;
			
			cmd.append( EncodeUtil.hexToChar( ChecksumUtil.sumHexBytes(hexStr).toString() ) );
			
			cmd.append('\r') ;
			cmd.append('\n') ;
			
			byte[] bytes = null ;
			try {
				// ISO-8859-1 maps each char from 0 to 255 onto one byte of the same value, so the
				// sent bytes equal the chars built above.
				bytes = cmd.toString().getBytes("ISO-8859-1") ;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return bytes ;
		}
		
		/**
		 * Uses the same layout as getMsg, with kind byte 23, length byte 1 and a single payload
		 * byte of 1.
		 */
		private byte[] getAlarm() {
			StringBuffer cmd = new StringBuffer(this.head) ;
			
			cmd.append((char) Integer.parseInt(simNum.substring(0, 2),16)) ;
			cmd.append((char) Integer.parseInt(simNum.substring(2, 4),16)) ;
			cmd.append((char) Integer.parseInt(simNum.substring(4, 6),16)) ;
			cmd.append((char) Integer.parseInt(simNum.substring(6, 8),16)) ;
					
			cmd.append(EncodeUtil.hexToChar(getNextCmdNum())) ;
			
			cmd.append((char) 23) ;
			cmd.append((char)  1) ;
			cmd.append((char)  1) ;
						
			StringBuffer hexStr = EncodeUtil.CharToHex(cmd.toString()) ;
			
			cmd.append( EncodeUtil.hexToChar( ChecksumUtil.sumHexBytes(hexStr).toString() ) );
			
			cmd.append('\r') ;
			cmd.append('\n') ;
			
			byte[] bytes = null ;
			try {
				bytes = cmd.toString().getBytes("ISO-8859-1") ;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return bytes ;
		}
		
		/**
		 * Builds the location frame for row i of llBj. Its length byte of 20 covers 7 time bytes,
		 * 4 + 4 coordinate bytes and 5 fixed trailing bytes.
		 */
		private byte[] getLoc(int i) {
			StringBuffer cmd = new StringBuffer(this.head) ;
			
			cmd.append((char) Integer.parseInt(simNum.substring(0, 2),16)) ;
			cmd.append((char) Integer.parseInt(simNum.substring(2, 4),16)) ;
			cmd.append((char) Integer.parseInt(simNum.substring(4, 6),16)) ;
			cmd.append((char) Integer.parseInt(simNum.substring(6, 8),16)) ;
					
			
			cmd.append(EncodeUtil.hexToChar(getNextCmdNum())) ;
			
			cmd.append((char) 17) ;
			cmd.append((char) 20) ;//data len
			
			Calendar now = Calendar.getInstance();
			// The year is sent as a literal 7 followed by the last two hex digits of the year: for
			// example 2024 is "7e8", giving 07 E8. This only holds for years 1792 to 2047, whose
			// hex form is three digits starting with 7.
			String year = Integer.toHexString(now.get(Calendar.YEAR)) ;
			cmd.append((char)  7) ;
			cmd.append((char) Integer.parseInt(year.substring(1), 16)) ;
			// Calendar months are 0-based, so adding 1 sends a value from 1 to 12.
			cmd.append((char) (now.get(Calendar.MONTH)+1)) ;
			cmd.append((char) (now.get(Calendar.DAY_OF_MONTH))) ;
			cmd.append((char) (now.get(Calendar.HOUR_OF_DAY))) ;
			cmd.append((char) (now.get(Calendar.MINUTE))) ;
			cmd.append((char) (now.get(Calendar.SECOND))) ;
			
			// Row index 1, in degrees, times 3,600,000 gives thousandths of an arcsecond. For
			// example, 39.96223 gives about 143.86 million, which is seven hex digits, so one zero
			// is padded in front.
			String lati = Long.toHexString(
					(long) (llBj[i][1] * (1000*60*60))			
					) ;
			while(lati.length() < 8) {
				lati = "0" + lati ;
			}			
			cmd.append((char) Integer.parseInt(lati.substring(0, 2),16)) ;
			cmd.append((char) Integer.parseInt(lati.substring(2, 4),16)) ;
			cmd.append((char) Integer.parseInt(lati.substring(4, 6),16)) ;
			cmd.append((char) Integer.parseInt(lati.substring(6, 8),16)) ;
			
			// Row index 0 is converted the same way and sent second. For example, 116.3158 gives
			// about 418.7 million, which is already eight hex digits.
			String longti = Long.toHexString((long)(llBj[i][0] * (1000*60*60))) ;
			while(longti.length() < 8) {
				longti = "0" + longti ;
			}			
			cmd.append((char) Integer.parseInt(longti.substring(0, 2),16)) ;
			cmd.append((char) Integer.parseInt(longti.substring(2, 4),16)) ;
			cmd.append((char) Integer.parseInt(longti.substring(4, 6),16)) ;
			cmd.append((char) Integer.parseInt(longti.substring(6, 8),16)) ;
			
			// Five fixed trailing payload bytes, identical in every location frame.
			cmd.append((char) 80) ;
			cmd.append((char) 60) ;
			cmd.append((char)  0) ;
			cmd.append((char)  1) ;
			cmd.append((char) 15) ;
						
			StringBuffer hexStr = EncodeUtil.CharToHex(cmd.toString()) ;
			
			cmd.append( EncodeUtil.hexToChar( ChecksumUtil.sumHexBytes(hexStr).toString() ) );
			
			cmd.append('\r') ;
			cmd.append('\n') ;
			
			byte[] bytes = null ;
			try {
				bytes = cmd.toString().getBytes("ISO-8859-1") ;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return bytes ;
		}
		
		public void run(){		
			Random random = new Random() ;
			
			while(true) {
				
				// One pass sends every row of llBj, and then the outer loop starts again at row 0.
				for(int i = 0; i < llBj.length; i ++){
					byte[] bytes = getLoc(i) ;
					DatagramPacket dp = new DatagramPacket(bytes, bytes.length) ;
					try {
						socket.send(dp);
						counter ++ ;
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					
					// Rows 0, 20, 40 and so on also send a text frame and a kind-23 frame. An
					// IOException on the first of these skips the second.
					if( i % 20 == 0) {
						try {
							bytes = getMsg() ;
							dp = new DatagramPacket(bytes, bytes.length) ;
							socket.send(dp);
							counter ++ ;
							
							bytes = getAlarm() ;
							dp = new DatagramPacket(bytes, bytes.length) ;
							socket.send(dp);
							counter ++ ;
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
					System.out.println(counter) ;
					
					try {
						// nextInt(50) returns 0 to 49, so each row is followed by a wait of 4951
						// to 5000 ms.
						long timeInterval = 5000 - Math.abs(random.nextInt(50)) ;
						Thread.sleep(timeInterval) ;
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
			}		
		}		
	}
		
	public void init() {
		try {
			socket = new DatagramSocket(8887, InetAddress.getByName("127.0.0.1")) ;
			InetSocketAddress isa = new InetSocketAddress("127.0.0.1",5000);
			socket.connect(isa);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch(UnknownHostException uhe){
			uhe.printStackTrace();
		}
	}

	/**
	 * Starts one thread per listed number, all in a shared thread group, and sleeps 10 s after
	 * each start. The loop therefore takes about 60 s, and the last sender starts about 50 s after
	 * the first.
	 */
	public void boot() {
		long[] termNums = {
				3788888881l,
				3788888882l,
				3788888886l,
				3788888887l,
				3788888888l,
				3788888889l} ;
		
		long startTime = System.currentTimeMillis() ;	
		
		ThreadGroup tg = new ThreadGroup("send thread group");
		
		for(int i = 0; i < termNums.length; i ++) {
			(new Thread(tg, new WD50ASender(termNums[i]))).start();
			try{
				Thread.sleep(10000) ;
			} catch(InterruptedException ie) {
				ie.printStackTrace();
			}
		}	
		
		long stopTime = System.currentTimeMillis() ;
	}
	
	public static void main(String args[]){
		TermSimulator simulator = new TermSimulator() ;
		simulator.init();
		simulator.boot();		
	}
	
	/**
	 * A route of rows whose index 1 value is sent as the first coordinate and index 0 as the
	 * second, read in order by getLoc. Some rows repeat, so consecutive location frames can carry
	 * the same position.
	 */
	private static double[][] llBj = {
	          {116.3158, 39.96223},
	          {116.3149, 39.96443},
	          {116.3145, 39.96536},
	          {116.3097, 39.96384},
          	
	          {116.3018, 39.96106},
	          {116.3015, 39.95954},
	          {116.3028, 39.95161},
          	
	          {116.3035, 39.94247},
	          {116.3033, 39.93224},
	          {116.3034, 39.92255},
          	
	          {116.3036, 39.91586},
	          {116.3036, 39.90602},
	          {116.3171, 39.90607},
          	
	          {116.3278, 39.90592},
	          {116.3365, 39.90597},
	          {116.3365, 39.90597},
          	
	          {116.3490, 39.90573},
	          {116.3586, 39.90573},
	          {116.3674, 39.90578},
          	
	          {116.3760, 39.90558},
	          {116.3848, 39.90558},
	          {116.3934, 39.90588},
          	
	          {116.3995, 39.90607},
	          {116.4088, 39.90636},
	          {116.4113, 39.90641},
          	
	          {116.4118, 39.89942},
	          {116.4149, 39.90108},
	          {116.4177, 39.90309},
          	
	          {116.4252, 39.90333},
	          {116.4286, 39.90333},
	          {116.4289, 39.90891},
          	
	          {116.4280, 39.91396},
	          {116.4274, 39.92588},
	          {116.4272, 39.93451},
          	
	          {116.4269, 39.94219},
	          {116.4265, 39.94671},
	          {116.4251, 39.94753},
          	
	          {116.4209, 39.94781},
	          {116.4111, 39.94747},
	          {116.4023, 39.94733},
          	
	          {116.3899, 39.94712},
	          {116.3781, 39.94699},
	          {116.3746, 39.94719},
          	
	          {116.3727, 39.94863},
	          {116.3727, 39.95624},
	          {116.3733, 39.96357},
          	
	          {116.3736, 39.96597},
	          {116.3736, 39.96666},
	          {116.3679, 39.96645},
          	
	          {116.3598, 39.96638},
	          {116.3511, 39.96618},
	          {116.3402, 39.96638},
          	
	          {116.3298, 39.96618},
	          {116.3218, 39.96583},
	          {116.3153, 39.96563},
          	
	          {116.3154, 39.96309},
	          {116.3161, 39.96035},
	          {116.3157, 39.96052},
	          {116.3157, 39.96052},
	          };
}
