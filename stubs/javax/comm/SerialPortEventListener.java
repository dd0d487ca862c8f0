// Stand-in for the Java Communications API's event listener (javax.comm, not served by any
// registry).
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent event);
}
