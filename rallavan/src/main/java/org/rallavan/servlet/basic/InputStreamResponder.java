/*
 * Streams a character Reader or a byte InputStream to a Responder in chunks of up to 10000. It
 * pauses whenever the Responder's write returns false and resumes when the Responder calls
 * responseReady on this object. sendText or sendBinary sets status 200, the content type if given
 * and a positive content length, then starts the first pass. The source is closed at end of input
 * or on a stream error, which is passed to the Responder's handleError.
 */
package org.rallavan.servlet.basic;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.servlet.tda.ResponseReadyContinuation;

public class InputStreamResponder implements ResponseReadyContinuation {
	final char[] cbuf = new char[10000];
	final byte[] bbuf = new byte[10000];
	private Responder responder;
	private Reader reader;
	private InputStream stream;

	public void sendBinary(Responder r, InputStream stream, String contentType, long contentLength) throws IOException {
		this.responder = r;
		this.stream = stream;
		r.setStatus(200);
		if (contentType != null)
			r.setContentType(contentType);
		if (contentLength > 0)
			r.setContentLength(contentLength);
		responseReady();
	}

	public void sendText(Responder r, Reader reader, String contentType, long contentLength) throws IOException {
		this.responder = r;
		this.reader = reader;
		r.setStatus(200);
		if (contentType != null)
			r.setContentType(contentType);
		if (contentLength > 0)
			r.setContentLength(contentLength);
		responseReady();
	}

	@Override
	public boolean responseReady() throws IOException {
		boolean bp = true;
		try {
			if (reader != null) {
				int rc;
				// The loop ends when write returns false, leaving the reader open for the next
				// responseReady call, or when read returns -1 at end of input.
				while (bp && (rc = reader.read(cbuf)) >= 0) {
					bp = responder.write(cbuf, 0, rc, this);
				}
			} else {
				int rc;
				while (bp && (rc = stream.read(bbuf, 0, bbuf.length)) >= 0) {
					bp = responder.write(bbuf, 0, rc, this);
				}
			}
		} catch (NotReadyException ex) {
			// The refused output is lost, so the response fails instead of ending short.
			bp = false;
			streamError(ex);
		}
		// Closes only when the whole input was written; after a pause the source must stay open
		// for the resumed pass.
		if (bp) {
			if (reader != null)
				reader.close();
			if (stream != null)
				stream.close();
		}
		return bp;
	}

	@Override
	public void streamError(Throwable err) {
		try {
			if (reader != null)
				reader.close();
			if (stream != null)
				stream.close();
		} catch (IOException e) {
			// ignore
		}
		// Failures while closing are ignored above so that handleError still receives the original
		// error.
		responder.handleError(err);
	}

}
