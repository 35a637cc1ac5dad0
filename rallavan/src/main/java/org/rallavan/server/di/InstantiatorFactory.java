/*
 * Implemented by a built class whose create result replaces it when Instantiator constructs it.
 */
package org.rallavan.server.di;

public interface InstantiatorFactory<T> {
	T create();
}
