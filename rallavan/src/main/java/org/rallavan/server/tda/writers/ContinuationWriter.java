package org.rallavan.server.tda.writers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.servlet.tda.ResponseReadyContinuation;

/**
 * Queues strings while the responder is applying back-pressure and replays them in order when it
 * becomes ready.
 */
public class ContinuationWriter implements ResponseReadyContinuation {
	private final Responder resp;
	private final List<String> pending = new ArrayList<>();
	private boolean ready = true;
	private boolean done;

	public ContinuationWriter(Responder resp) {
		this.resp = resp;
	}

	synchronized public void write(String s) throws IOException, NotReadyException {
		if (!ready)
			pending.add(s);
		else {
			// A false return means the responder accepted this string but wants no more until
			// responseReady is called, unless it already called it on this thread inside write.
			ready = false;
			if (resp.write(s, this))
				ready = true;
		}
	}

	synchronized public void done() {
		done = true;
		// If writes are still pending, responseReady calls done once the queue drains.
		if (ready)
			resp.done();
	}

	@Override
	synchronized public boolean responseReady() throws IOException, NotReadyException {
		while (pending.size() > 0) {
			String s = pending.remove(0);
			// Stops draining on back-pressure; the remaining strings wait for the next
			// responseReady.
			if (!resp.write(s, this))
				return false;
		}
		ready = true;
		if (done)
			resp.done();
		return true;
	}

	@Override
	public void streamError(Throwable err) {
		// TODO: some logging here would be good
		resp.done();
	}
}
