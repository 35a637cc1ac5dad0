/*
 * Declares one request entry point that takes a request already split into host, port, method,
 * URIs, query, headers, parameters, cookies and a GrizzlyNIOSource body, plus a TDAConfiguration,
 * and answers through a Responder; any Exception may propagate.
 */
package org.rallavan.server;

import java.util.List;
import java.util.Map;

import org.glassfish.grizzly.http.Cookie;
import org.rallavan.server.grizzly.GrizzlyNIOSource;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.servlet.tda.TDAConfiguration;

public interface TDADispatcher {
	void handleRequest(final TDAConfiguration config, final String host, final int port, final String method, final String baseUri,
		final String path, final String pathQuery, final Map<String, List<String>> headers, final Map<String, String[]> parameters,
		Cookie[] cookies, final GrizzlyNIOSource body, final Responder responder) throws Exception;
}
