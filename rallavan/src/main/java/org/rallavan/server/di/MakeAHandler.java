package org.rallavan.server.di;

import org.rallavan.servlet.tda.TDAConfiguration;

/** Creates a handler from the given configuration.
 */
public interface MakeAHandler<T> {
	/**
	 * May throw any exception while building the handler.
	 */
	T instantiate(TDAConfiguration config) throws Exception;
}
