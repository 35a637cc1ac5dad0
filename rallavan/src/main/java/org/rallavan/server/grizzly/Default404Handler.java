/*
 * Answers every request it receives with a 404 status and a fixed HTML page, after logging the
 * full request URL.
 */
package org.rallavan.server.grizzly;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.http.util.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Default404Handler extends HttpHandler  {
	public static final Logger logger = LoggerFactory.getLogger("tdaserver");

	@Override
	public void service(Request request, Response response) throws Exception {
		logger.info("Did not find "  + request.getRequestURL().toString());
		response.setStatus(HttpStatus.NOT_FOUND_404); // End with a HTTP 404
		String msg = "<html><head><title>404 - Not Found</title></head><body>That page was not found</body></html>";
		// The page text is all ASCII, so its character count also serves as the byte length.
		response.setContentLength(msg.length());
		response.getWriter().write(msg);
	}
}
