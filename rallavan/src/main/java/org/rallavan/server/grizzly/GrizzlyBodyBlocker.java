/*
 * Lets the body reader signal when a request body has been fully consumed.
 */
package org.rallavan.server.grizzly;

public interface GrizzlyBodyBlocker {
	void blockForBody();
	void bodyRead();
}
