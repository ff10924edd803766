/* Stand-in for the old io.socket client's SocketIOException (that client is not to be had). */
package io.socket;

public class SocketIOException extends Exception {
	private static final long serialVersionUID = 1L;

	public SocketIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
