/*
 * Implements GrizzlyResponse over a Grizzly Response, mostly by direct delegation. Output
 * accessors wrap the Grizzly stream or writer in a fresh trampoline on each call. clearCookie and
 * redirectTo build their effects from several lower-level calls on the same response.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;
import java.util.Locale;

import org.glassfish.grizzly.http.Cookie;
import org.glassfish.grizzly.http.io.NIOWriter;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.http.util.Header;
import org.glassfish.grizzly.http.util.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.pelmeren.exceptions.CantHappenException;

public class GrizzlyResponseTrampoline implements GrizzlyResponse {
	protected static final Logger logger = LoggerFactory.getLogger("tdaserver");
	private final Response delegate;

	public GrizzlyResponseTrampoline(Response response) {
		// Fails fast at construction if the underlying response packet is absent, so the
		// delegating methods below can rely on it.
		if (response.getResponse() == null)
			throw new CantHappenException("response packet is null");
		
		this.delegate = response;
	}

	@Override
	public int getStatus() {
		return delegate.getStatus();
	}

	@Override
	public void setStatus(int stat) {
		delegate.setStatus(stat);
	}

	@Override
	public GrizzlyNIOWriter getNIOWriter() {
		return new GrizzlyNIOWriterTrampoline(delegate.getNIOWriter());
	}

	@Override
	public GrizzlyNIOStream getNIOStream() {
		return new GrizzlyNIOStreamTrampoline(delegate.getNIOOutputStream());
	}

	@Override
	public void suspend() {
		delegate.suspend();
	}

	@Override
	public void resume() {
		delegate.resume();
	}

	@Override
	public void setContentType(String contentType) {
		delegate.setContentType(contentType);
	}

	@Override
	public void setContentLengthLong(long length) {
		delegate.setContentLengthLong(length);
	}

	@Override
	public void setHeader(String name, String value) {
		delegate.setHeader(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		delegate.addHeader(name, value);
	}

	@Override
	public void clearCookie(String named) {
		// An empty value with a max age of zero tells the client to delete the named cookie.
		Cookie c = new Cookie(named, "");
		c.setMaxAge(0);
		delegate.addCookie(c);
	}

	@Override
	public void redirectTo(String location) throws IOException {
		// The commit check applies only while the underlying packet exists; a committed response
		// can no longer take a new status or Location header.
		if (delegate.getResponse() != null && delegate.isCommitted()) {
			throw new IllegalStateException("Cannot redirect after commit");
		}
		
		logger.info("Sending redirect to " + location);
		delegate.setStatus(HttpStatus.FOUND_302);
		delegate.setHeader(Header.Location, location);
		delegate.setContentType("text/html");
		delegate.setLocale(Locale.getDefault());
		try {
			NIOWriter w = delegate.getNIOWriter();
			// The location is escaped by Response.filter before going into the HTML link.
			w.write("<html><head><title>Document Moved</title></head><body>The document has moved to <a href='" + Response.filter(location) + "'></body></html>");
			w.flush();
		} catch (IOException ex) {
			// A failed body write is only logged; the 302 status and Location header are still
			// sent when the response is finished.
			logger.warn("Could not write the explanatory text");
		}
		delegate.finish();
	}
}
