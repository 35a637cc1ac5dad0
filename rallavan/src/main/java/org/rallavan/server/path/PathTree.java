/*
 * Contract for a route tree: routes are registered with add, then a request path is resolved to a
 * new handler and its variable segments are copied into a RequestPathParameters.
 */
package org.rallavan.server.path;

import org.rallavan.server.di.MakeAHandler;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.TDAConfiguration;

public interface PathTree<T> {

	void add(String path, MakeAHandler<T> handler);

	T makeHandler(TDAConfiguration config, String requestPath) throws Exception;

	T makeUniqueHandler(TDAConfiguration config) throws Exception;

	void populate(RequestPathParameters instance, String path);

	boolean isEmpty();

}
