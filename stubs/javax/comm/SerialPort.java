// Stand-in for the Java Communications API's serial port (javax.comm, not served by any registry):
// reads and writes the device file behind the port, and tells its listener DATA_AVAILABLE while
// bytes wait to be read.
package javax.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPort {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;

	private final String deviceFile;
	private FileInputStream in = null;
	private FileOutputStream out = null;
	private SerialPortEventListener listener = null;
	private volatile boolean notifyOnData = false;
	private volatile boolean closed = false;

	SerialPort(String deviceFile) {
		this.deviceFile = deviceFile;
	}

	public synchronized InputStream getInputStream() throws IOException {
		if (in == null)
			in = new FileInputStream(deviceFile);
		return in;
	}

	public synchronized OutputStream getOutputStream() throws IOException {
		if (out == null)
			out = new FileOutputStream(deviceFile);
		return out;
	}

	public synchronized void addEventListener(SerialPortEventListener listener) throws TooManyListenersException {
		if (this.listener != null)
			throw new TooManyListenersException();
		this.listener = listener;
		Thread events = new Thread(this::fireEvents, "SerialPort events " + deviceFile);
		events.setDaemon(true);
		events.start();
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyOnData = enable;
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException {
		if (dataBits != DATABITS_8 || stopBits != STOPBITS_1 || parity != PARITY_NONE)
			throw new UnsupportedCommOperationException("only 8N1 is supported");
	}

	public void close() {
		closed = true;
	}

	boolean isClosed() {
		return closed;
	}

	/** Polls the device; the listener reads what waits before the next poll. */
	private void fireEvents() {
		while (!closed) {
			try {
				if (notifyOnData && getInputStream().available() > 0)
					listener.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
				Thread.sleep(50);
			} catch (IOException e) {
				return;
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
