package org.rallavan.server.tda;

/** The given transport understands the HTTP notion of a request method
 * 
 *
 */
public interface RequestMethod {

	/**
	 * Receives the HTTP method of the current request.
	 */
	void requestMethod(String method);

}
