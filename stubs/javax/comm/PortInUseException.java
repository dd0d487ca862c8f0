// Stand-in for the Java Communications API's exception (javax.comm, not served by any registry).
package javax.comm;

public class PortInUseException extends Exception {
	public PortInUseException(String message) {
		super(message);
	}
}
