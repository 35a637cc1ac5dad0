/*
 * Checked exception that SimplePathTree.makeHandler throws when a request path reaches no handler.
 */
package org.rallavan.server.path;

@SuppressWarnings("serial")
public class PathResolutionException extends Exception {

	public PathResolutionException(String string) {
		super(string);
	}

}
