/*
 * Records a response in memory so it can be inspected afterwards. Status, headers and content type
 * go into plain fields, and text writes gather in a StringWriter that is created on the first
 * write. Each setter refuses calls once done() has run or once text output has begun, so headers
 * and status must come before the body. Writes always report ready. Cookies, content length,
 * redirects, binary output and error handling throw NotImplementedException.
 */
package org.rallavan.server.tda.writers;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.rallavan.servlet.tda.CookieSetter;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.servlet.tda.ResponseReadyContinuation;
import org.pelmeren.exceptions.NotImplementedException;

public class MemoryResponder implements Responder {
	/**
	 * Public so a caller can read the recorded status, headers, text and done flag directly; the
	 * status starts at 200 unless setStatus changes it.
	 */
	public int status = 200;
	public Map<String, String> headers = new TreeMap<>();
	/**
	 * Stays null until the first text write; every setter treats a non-null writer as proof that
	 * the body has started.
	 */
	public StringWriter writer;
	public boolean done;
	private String contentType;

	public void setTimeout(int time, TimeUnit unit) {
		// Do nothing
	}

	public void setTimeout(String message, int time, TimeUnit unit) {
		// Do nothing
	}
	
	public int status() {
		return status;
	}

	@Override
	public void setStatus(int stat) {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer != null)
			throw new RuntimeException("Called after writer started");
		this.status = stat;
	}

	public void setHeader(String name, String value) {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer != null)
			throw new RuntimeException("Called after writer started");
		headers.put(name, value);
	}

	public CookieSetter setCookie(String name, String value) {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer != null)
			throw new RuntimeException("Called after writer started");
		throw new NotImplementedException();
	}

	public void clearCookie(String named) {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer != null)
			throw new RuntimeException("Called after writer started");
		throw new NotImplementedException();
	}

	@Override
	public void setContentType(String contentType) {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer != null)
			throw new RuntimeException("Called after writer started");
		// TODO: maybe take params too
		this.contentType = contentType;
	}
	
	/**
	 * Uses match.equals, so a null match throws NullPointerException; if setContentType was never
	 * called, the message reads "content type was null not" followed by match.
	 */
	public void assertContentType(String match) {
		if (!match.equals(contentType))
			throw new RuntimeException("content type was " + contentType + " not " + match);
		
	}

	@Override
	public void setContentLength(long length) {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer != null)
			throw new RuntimeException("Called after writer started");
		throw new NotImplementedException();
	}

	public void redirectTo(String location) throws IOException {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer != null)
			throw new RuntimeException("Called after writer started");
		throw new NotImplementedException();
	}

	/**
	 * Always true, since writing to memory never has to wait.
	 */
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean write(String string, ResponseReadyContinuation rr) throws IOException, NotReadyException {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer == null)
			writer = new StringWriter();
		writer.write(string);
		return true;
	}

	@Override
	public boolean write(char[] cbuf, int offset, int cnt, ResponseReadyContinuation rr) throws IOException, NotReadyException {
		if (done)
			throw new RuntimeException("Called after done");
		if (writer == null)
			writer = new StringWriter();
		writer.write(cbuf, offset, cnt);
		return true;
	}

	@Override
	public boolean write(byte[] buf, int offset, int cnt, ResponseReadyContinuation rr)
			throws IOException, NotReadyException {
		if (done)
			throw new RuntimeException("Called after done");
		// Once text has been written, this reports the mix of text and binary before the
		// NotImplementedException that binary output otherwise gets.
		if (writer != null)
			throw new RuntimeException("Cannot write both strings and binary content");
		throw new NotImplementedException();
	}

	@Override
	public void done() {
		// Only sets the flag; afterwards every write and setter throws.
		this.done = true;
	}

	@Override
	public void handleError(Throwable err) {
		throw new NotImplementedException();
	}
}
