/*
 * Abstracts a non-blocking character output: readiness check, write callback registration, writes
 * and close.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;

import org.glassfish.grizzly.WriteHandler;

public interface GrizzlyNIOWriter {

	boolean canWrite();

	void notifyCanWrite(WriteHandler handler);

	void write(char[] cbuf, int off, int len) throws IOException;

	void close();

}
