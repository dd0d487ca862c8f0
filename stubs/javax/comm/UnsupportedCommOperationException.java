// Stand-in for the Java Communications API's exception (javax.comm, not served by any registry).
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
	public UnsupportedCommOperationException(String message) {
		super(message);
	}
}
