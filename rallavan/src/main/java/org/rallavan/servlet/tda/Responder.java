package org.rallavan.servlet.tda;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * What a RequestProcessor answers through. A write that returns false has been taken, but no more
 * may be written until the continuation's responseReady is called.
 */
public interface Responder {
	void setStatus(int stat);

	int status();

	void setContentType(String contentType);

	void setContentLength(long length);

	void setHeader(String name, String value);

	CookieSetter setCookie(String name, String value);

	void clearCookie(String named);

	void redirectTo(String location) throws IOException;

	void setTimeout(int time, TimeUnit unit);

	void setTimeout(String message, int time, TimeUnit unit);

	boolean canWrite();

	/**
	 * True means more may be written now; after false, wait for rr to be called.
	 */
	boolean write(String string, ResponseReadyContinuation rr) throws IOException, NotReadyException;

	boolean write(char[] cbuf, int off, int len, ResponseReadyContinuation rr) throws IOException, NotReadyException;

	boolean write(byte[] buf, int off, int len, ResponseReadyContinuation rr) throws IOException, NotReadyException;

	/**
	 * Ends the response; ContinuationWriter holds it back until its queue is drained.
	 */
	void done();

	void handleError(Throwable err);
}
