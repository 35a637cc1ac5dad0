/*
 * Backs GrizzlyNIOWriter with a Grizzly NIOWriter, forwarding every call unchanged.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;

import org.glassfish.grizzly.WriteHandler;
import org.glassfish.grizzly.http.io.NIOWriter;

public class GrizzlyNIOWriterTrampoline implements GrizzlyNIOWriter {
	private final NIOWriter delegate;

	public GrizzlyNIOWriterTrampoline(NIOWriter nioWriter) {
		this.delegate = nioWriter;
	}

	@Override
	public boolean canWrite() {
		return delegate.canWrite();
	}

	@Override
	public void notifyCanWrite(WriteHandler handler) {
		delegate.notifyCanWrite(handler);
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		delegate.write(cbuf, off, len);
	}

	@Override
	public void close() {
		// An IOException from close is discarded, so callers of this close never see a failure.
		try {
			delegate.close();
		} catch (IOException ex) {
			;
		}
	}
}
