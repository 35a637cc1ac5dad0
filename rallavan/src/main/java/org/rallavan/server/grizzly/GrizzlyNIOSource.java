/*
 * Abstracts a non-blocking request body: a buffered-data check, callback registration and bulk
 * reads.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;

import org.glassfish.grizzly.ReadHandler;

public interface GrizzlyNIOSource {

	boolean hasRemaining();

	void notifyAvailable(ReadHandler handler);

	int read(byte[] bs, int from, int toRead) throws IOException;

}
