// Stand-in for the Java Communications API (javax.comm, not served by any registry): serial ports
// are named by the setting javax.comm.ports, "NAME=/device/file[;NAME=/device/file...]", and each
// is backed by that device file (a pty made with socat serves for tries).
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	private final String name;
	private final String deviceFile;
	// the open port of each name, whichever identifier opened it
	private static final java.util.Map<String, SerialPort> openPorts = new java.util.HashMap<String, SerialPort>();

	private CommPortIdentifier(String name, String deviceFile) {
		this.name = name;
		this.deviceFile = deviceFile;
	}

	public static Enumeration getPortIdentifiers() {
		Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
		String setting = System.getProperty("javax.comm.ports", "");
		for (String entry : setting.split(";")) {
			int eq = entry.indexOf('=');
			if (eq > 0)
				ports.add(new CommPortIdentifier(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim()));
		}
		return ports.elements();
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	public SerialPort open(String owner, int timeout) throws PortInUseException {
		synchronized (openPorts) {
			SerialPort openPort = openPorts.get(name);
			if (openPort != null && !openPort.isClosed())
				throw new PortInUseException(name + " is in use");
			openPort = new SerialPort(deviceFile);
			openPorts.put(name, openPort);
			return openPort;
		}
	}
}
