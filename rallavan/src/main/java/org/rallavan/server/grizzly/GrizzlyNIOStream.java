/*
 * Abstracts a non-blocking byte output: readiness check, write callback registration, writes and
 * close.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;

import org.glassfish.grizzly.WriteHandler;

public interface GrizzlyNIOStream {

	boolean canWrite();

	void notifyCanWrite(WriteHandler handler);

	void write(byte[] buf, int off, int len) throws IOException;

	void close();

}
