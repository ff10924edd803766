/* Stand-in for the old io.socket client's IOAcknowledge (that client is not to be had). */
package io.socket;

public interface IOAcknowledge {
	void ack(Object... args);
}
