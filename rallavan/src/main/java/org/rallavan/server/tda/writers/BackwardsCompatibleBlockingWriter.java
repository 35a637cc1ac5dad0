package org.rallavan.server.tda.writers;

import java.io.IOException;
import java.io.Writer;

import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.servlet.tda.ResponseReadyContinuation;

/**
 * Adapts a Responder to the blocking Writer API: each write waits until the responder reports it
 * is ready for more.
 */
public class BackwardsCompatibleBlockingWriter extends Writer implements ResponseReadyContinuation {
	private final Responder r;
	private final Object blocker = new Object();
	private Throwable exc;
	private boolean ready;

	public BackwardsCompatibleBlockingWriter(Responder r) {
		this.r = r;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		synchronized (blocker) {
			try {
				// block until the responder tells us it is ready again, which it may already have
				// done on this thread inside write
				ready = false;
				if (!r.write(cbuf, off, len, this))
					while (!ready && exc == null)
						blocker.wait();
				// An error delivered through streamError while waiting surfaces here as an
				// IOException on the blocked writer.
				if (exc != null)
					throw new IOException(exc);
			} catch (NotReadyException | InterruptedException ex) {
				throw new IOException(ex);
			}
		}
	}

	@Override
	public void flush() throws IOException {
		// Nothing to do here - does not block
	}

	@Override
	public void close() throws IOException {
		// Do nothing - we can be reused
	}

	@Override
	public boolean responseReady() throws IOException, NotReadyException {
		synchronized (blocker) {
			// Wakes the writer blocked in write; the lock must be held for notifyAll to be legal.
			ready = true;
			blocker.notifyAll();
		}
		return true;
	}

	@Override
	public void streamError(Throwable err) {
		synchronized (blocker) {
			this.exc = err;
			blocker.notifyAll();
		}
	}
}
