package org.rallavan.servlet.tda;

import java.io.IOException;

/**
 * Called back when a Responder that refused more output can take it again, or has failed.
 */
public interface ResponseReadyContinuation {
	/**
	 * Returns false if it paused again, true once it has written all it had.
	 */
	boolean responseReady() throws IOException, NotReadyException;

	void streamError(Throwable err);
}
