/*
 * Single-method callback that is handed a Throwable to deal with.
 */
package org.rallavan.server.tda.readers;

@FunctionalInterface
public interface CBExceptionHandler {
	void handleException(Throwable t);
}
