package org.rallavan.server.tda;

/** A Transport handler can be told a host name and port
 * 
 * XXX: not sure if the TDA or Servlet needs to implement this, or if it is transport-specific
 * 
 *
 */
public interface ProvideHostInfo {

	/**
	 * Receives the host name and port the transport is bound to.
	 */
	void provideHost(String local, int port);

}
