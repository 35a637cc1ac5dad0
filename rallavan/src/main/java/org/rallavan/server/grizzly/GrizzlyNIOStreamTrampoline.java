/*
 * Backs GrizzlyNIOStream with a Grizzly NIOOutputStream, forwarding every call unchanged.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;

import org.glassfish.grizzly.WriteHandler;
import org.glassfish.grizzly.http.io.NIOOutputStream;

public class GrizzlyNIOStreamTrampoline implements GrizzlyNIOStream {
	private final NIOOutputStream delegate;

	public GrizzlyNIOStreamTrampoline(NIOOutputStream nioStream) {
		this.delegate = nioStream;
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
	public void write(byte[] buf, int off, int len) throws IOException {
		delegate.write(buf, off, len);
	}

	@Override
	public void close() {
		// Close swallows the IOException so callers need no checked-exception handling; a failed
		// close is not reported to them.
		try {
			delegate.close();
		} catch (IOException ex) {
			;
		}
	}
}
