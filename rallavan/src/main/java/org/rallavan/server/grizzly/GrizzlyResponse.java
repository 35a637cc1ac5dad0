/*
 * Lists the response operations the request-handling layer uses: byte and character non-blocking
 * outputs, suspend and resume, status, headers, cookie clearing and redirects.
 * GrizzlyResponseTrampoline implements it over a Grizzly Response.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;

public interface GrizzlyResponse {
	public GrizzlyNIOStream getNIOStream();
	public GrizzlyNIOWriter getNIOWriter();

	public void suspend();
	public void resume();

	public void setContentLengthLong(long length);
	public int getStatus();

	public void setStatus(int stat);
	public void setContentType(String contentType);

	public void setHeader(String name, String value);
	public void addHeader(String name, String value);
	public void clearCookie(String named);
	public void redirectTo(String location) throws IOException;
	
}
