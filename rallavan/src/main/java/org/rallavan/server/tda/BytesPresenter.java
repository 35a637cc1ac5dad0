package org.rallavan.server.tda;

// A thing which is intended to be called by the framework whenever data is available in order
// to be used by the service client
@FunctionalInterface
public interface BytesPresenter {

	/**
	 * A null array marks the end of the data.
	 */
	void present(byte[] array) throws Exception;

}
