/*
 * Adapts a Grizzly response to the Responder interface: status, headers and cookies go onto the
 * response, and body text or bytes go out through a non-blocking writer or stream. Cookies wait in
 * a map until the first write, done or handleError, which turns them into Set-Cookie headers. A
 * write that cannot proceed returns false, clears isReady and registers a handler that does the
 * write later and then calls the continuation. Timeouts suspend the response and schedule a task
 * that answers 500; done and that task lock this responder and check each other's marks, so
 * whichever runs second does not resume again.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.WriteHandler;
import org.glassfish.grizzly.http.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.servlet.tda.CookieSetter;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.servlet.tda.ResponseReadyContinuation;

public class GrizzlyTDAResponder implements Responder, GrizzlyBodyBlocker {
	private final Logger logger = LoggerFactory.getLogger("Grizzly");
	private final ScheduledExecutorService ses;
	private final GrizzlyResponse r;
	private GrizzlyNIOWriter writer;
	private GrizzlyNIOStream stream;
	/**
	 * False from a deferred write until its handler has written the buffer; any write in between
	 * throws NotReadyException.
	 */
	private boolean isReady = true;
	/**
	 * Pending timeout future, null when no timeout was set; blockForBody and bodyRead act only
	 * while it is null.
	 */
	private ScheduledFuture<?> suspended;
	private boolean timedOut;
	private final Map<String,Cookie> cookies = new TreeMap<String, Cookie>();
	
	/**
	 * Runs on the scheduler when a timeout elapses; under the responder's lock it answers 500 and
	 * resumes unless done or redirectTo cancelled the future first.
	 */
	public class TimeOutResponse implements Runnable {
		// A formatter of its own, since SimpleDateFormat is not safe to share between threads.
		private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
		private final String message;
		/**
		 * Taken when setTimeout builds the task, so the warning shows when the wait began.
		 */
		private final Date asked = new Date();
		public TimeOutResponse(String message) {
			this.message = message;
		}
		@Override
		public void run() {
			logger.warn("TimeOutResponse is firing since " + sdf.format(asked) + (message != null?" " + message:""));
			synchronized (GrizzlyTDAResponder.this) {
				// A cancel(false) that lands after the task started still marks the future
				// cancelled, so this stops a second answer after done.
				if (suspended.isCancelled()) {
					logger.warn("TimeOutResponse cancelled while firing");
					return;
				}
				r.setStatus(500);
				r.resume();
				timedOut = true;
				logger.warn("Sent 500 and cancelled request");
			}
		}
	}
	
	public GrizzlyTDAResponder(ScheduledExecutorService ses, GrizzlyResponse r) {
		this.ses = ses;
		this.r = r;
	}
	
	public int status() {
		return r.getStatus();
	}
	
	@Override
	public void setStatus(int stat) {
		r.setStatus(stat);
	}
	
	public void setTimeout(int time, TimeUnit unit) {
		r.suspend();
		// For example setTimeout(30, SECONDS) answers 500 after 30 seconds unless cancelled first;
		// a second call replaces suspended, so only the newest future is later cancelled.
		suspended = ses.schedule(new TimeOutResponse(null), time, unit);
	}
		
	public void setTimeout(String message, int time, TimeUnit unit) {
		r.suspend();
		suspended = ses.schedule(new TimeOutResponse(message), time, unit);
	}

	@Override
	public void setContentType(String contentType) {
		r.setContentType(contentType);
	}
	
	@Override
	public void setContentLength(long length) {
		r.setContentLengthLong(length);
	}
	
	public void setHeader(String name, String value) {
		r.setHeader(name, value);
	}
	
	public CookieSetter setCookie(String name, String value) {
		if (writer != null)
			throw new RuntimeException("Cannot set cookies after writing starts");
		Cookie c = new Cookie(name, value);
		logger.info("Setting cookie " + c.asServerCookieString());
		// Keyed by name, so setting the same name twice keeps only the later cookie; the returned
		// setter is built on the same Cookie object that stays here until headers conclude.
		cookies.put(name, c);
		return new GrizzlyCookieSetter(c);
	}
	
	public void clearCookie(String named) {
		// Goes straight to the response, not to the pending cookie map.
		r.clearCookie(named);
	}
	
	public void redirectTo(String location) throws IOException {
		r.redirectTo(location);
		// A pending timeout is cancelled without interrupting it and the suspended response is
		// resumed.
		if (suspended != null) {
			logger.info("cancelling timeout in GrizzlyResponse.redirectTo()");
			suspended.cancel(false);
			r.resume();
		}
	}
	
	/**
	 * Cookies go out in name order because the map is a TreeMap, each in a Set-Cookie header of
	 * its own, and only once.
	 */
	private void concludeHeaders() {
		for (Cookie c : cookies.values()) {
			r.addHeader("Set-Cookie", c.asServerCookieString());
		}
		cookies.clear();
	}

	@Override
	public boolean write(String string, final ResponseReadyContinuation rr) throws IOException, NotReadyException {
		char[] array = string.toCharArray();
		// Same return value and NotReadyException rules as the char-array write.
		return write(array, 0, array.length, rr);
	}

	public boolean canWrite() {
		return isReady;
	}
	
	@Override
	public boolean write(final char []cbuf, final int off, final int len, final ResponseReadyContinuation rr) throws IOException, NotReadyException {
		// Only on the first char write are pending cookies turned into headers before the writer
		// is fetched.
		if (writer == null) {
			concludeHeaders();
			writer = r.getNIOWriter();
		}
		
		if (!isReady)
			throw new NotReadyException();
		if (writer.canWrite()) {
			writer.write(cbuf, off, len);
			return true;
		} else {
			// Not ready until the handler runs, which may be at once, on this thread.
			isReady = false;
			// The handler writes the same cbuf slice later, so the caller must leave cbuf
			// unchanged until rr.responseReady; on error isReady stays false.
			writer.notifyCanWrite(new WriteHandler() {
				@Override public void onWritePossible() throws Exception {
					writer.write(cbuf, off, len);
					isReady = true;
					rr.responseReady();
				}
				
				@Override
				public void onError(Throwable err) {
					rr.streamError(err);
				}
			});
			return false;
		}
	}

	@Override
	public boolean write(final byte[] buf, final int off, final int len, final ResponseReadyContinuation rr) throws IOException, NotReadyException {
		// Only on the first byte write are pending cookies turned into headers before the stream
		// is fetched.
		if (stream == null) {
			concludeHeaders();
			stream = r.getNIOStream();
		}
		
		if (!isReady)
			throw new NotReadyException();
		if (stream.canWrite()) {
			stream.write(buf, off, len);
			return true;
		} else {
			// Not ready until the handler runs, which may be at once, on this thread.
			isReady = false;
			// The handler writes the same buf slice later, so the caller must leave buf unchanged
			// until rr.responseReady.
			stream.notifyCanWrite(new WriteHandler() {
				@Override public void onWritePossible() throws Exception {
					stream.write(buf, off, len);
					isReady = true;
					rr.responseReady();
				}
				
				@Override
				public void onError(Throwable err) {
					rr.streamError(err);
				}
			});
			return false;
		}
	}
	
	@Override
	public synchronized void done() {
		// A timeout that has fired has already answered and resumed the response.
		if (suspended != null && (suspended.isCancelled() || timedOut)) {
			logger.warn("Not sending response on done() because already cancelled or timed out");
			return;
		}

		if (writer == null)
			concludeHeaders();

		// After this cancel a second call to done returns early at the check above.
		if (suspended != null) {
			logger.info("cancelling timeout in GrizzlyResponse");
			suspended.cancel(false);
			r.resume();
		}
	}

	@Override
	public void handleError(Throwable err) {
		// Status becomes 500 only when nothing has been written on either channel.
		if (writer == null && stream == null)
			r.setStatus(500);
		if (writer == null)
			concludeHeaders();
		
		if (writer != null) {
			writer.close();
		}
		// done then resumes a suspended response and cancels its timeout.
		done();
	}

	@Override
	public void blockForBody() {
		// Suspends for the body only when no timeout has already suspended the response; bodyRead
		// resumes under the same condition.
		if (suspended == null)
			r.suspend();
	}
	
	@Override
	public void bodyRead() {
		if (suspended == null)
			r.resume();
	}
}
