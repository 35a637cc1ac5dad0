package org.rallavan.server.grizzly;

import org.glassfish.grizzly.ReadHandler;
import org.rallavan.servlet.tda.BodyChunkHandler;
import org.rallavan.servlet.tda.BodyFlowControl;
import org.pelmeren.utils.Crypto;

/**
 * Feeds the request body to a BodyChunkHandler in chunks of at most 64000 bytes, stopping at
 * contentLength, and honours pause and resume from the handler.
 */
final class GrizzlyAsyncBodyReader implements ReadHandler {
	private final GrizzlyNIOSource body;
	private final long contentLength;
	private final GrizzlyBodyBlocker gr;
	private final BodyChunkHandler bch;
	long total = 0;
	byte[] bs = new byte[64000];
	private boolean paused = false;
	private boolean allDataRead = false;
	boolean doneDone = false;

	GrizzlyAsyncBodyReader(GrizzlyNIOSource body, long contentLength, GrizzlyBodyBlocker gr, BodyChunkHandler bch) {
		this.body = body;
		this.contentLength = contentLength;
		this.gr = gr;
		this.bch = bch;
	}
	
	@Override
	public void onDataAvailable() throws Exception {
		if (paused) // if we are paused, don't do anything
			return;
		// Reads until no more bytes are immediately available; a later onDataAvailable call
		// resumes the loop.
		do {
			int toRead = bs.length;
			// Caps the read so bytes past contentLength are never consumed, e.g. with 70000
			// expected and 64000 already read, only 6000 are requested.
			if (contentLength - total < toRead)
				toRead = (int) (contentLength - total);
			int k = 0;
			if (toRead > 0) {
				k = body.read(bs, 0, toRead);
				total += k;
			}
			// A zero read means either the body is complete or more must be awaited; only the
			// first case finishes.
			if (k <= 0) {
				if (allDataRead || total >= contentLength) {
					done();
				}
				return; // Final exit point
			}
			GrizzlyTDAHandler.logger.info("hash = " + Crypto.hash(bs));
			// Pausing sets a flag: the current chunk finishes, the loop stops, and the next
			// onDataAvailable call returns at once until resume restarts reading.
			BodyFlowControl flow = new BodyFlowControl() {
				@Override
				public void pause() {
					paused = true;
				}

				@Override
				public void resume() throws Exception {
					paused = false;
					onDataAvailable();
				}
				
			};
			bch.chunk(bs, 0, k, flow);
		} while (!paused);
	}

	@Override
	public void onAllDataRead() throws Exception {
		// If paused, completion is deferred until resume drives reading to the end; otherwise
		// the bytes still buffered are read first, and the empty read after them finishes.
		allDataRead = true;
		if (paused)
			return;
		onDataAvailable();
	}

	@Override
	public void onError(Throwable e) {
		GrizzlyTDAHandler.logger.error("Error encountered in TDAHandler", e);
		bch.error(e);
		done();
	}

	/**
	 * Synchronized and guarded so bodyDone and bodyRead fire exactly once, however many of the
	 * completion paths reach it.
	 */
	private synchronized void done() {
		if (!doneDone) {
			doneDone = true;
			bch.bodyDone();
			gr.bodyRead();
		}
	}
}
