package org.rallavan.servlet.tda;

/**
 * Thrown by a write that comes while the Responder is still waiting to be ready.
 */
@SuppressWarnings("serial")
public class NotReadyException extends Exception {

	public NotReadyException() {
	}

}
