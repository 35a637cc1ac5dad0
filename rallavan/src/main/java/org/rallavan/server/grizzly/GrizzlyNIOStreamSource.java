/*
 * Backs GrizzlyNIOSource with a Grizzly NIOInputStream by plain delegation. hasRemaining only
 * inspects bytes already in the stream's buffer, not data still on the network, which is why
 * GrizzlyTDAHandler drains that buffer first and then registers for more.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;

import org.glassfish.grizzly.ReadHandler;
import org.glassfish.grizzly.http.io.NIOInputStream;

public class GrizzlyNIOStreamSource implements GrizzlyNIOSource {
	private final NIOInputStream is;

	public GrizzlyNIOStreamSource(NIOInputStream nioStream) {
		this.is = nioStream;
	}

	@Override
	public boolean hasRemaining() {
		return is.getBuffer().hasRemaining();
	}

	@Override
	public void notifyAvailable(ReadHandler handler) {
		is.notifyAvailable(handler);
	}

	@Override
	public int read(byte[] bs, int from, int toRead) throws IOException {
		return is.read(bs, from, toRead);
	}
}
