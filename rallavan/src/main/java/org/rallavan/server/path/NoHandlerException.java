/*
 * Checked exception that SimplePathTree.makeUniqueHandler throws when no single handler can be
 * picked.
 */
package org.rallavan.server.path;

@SuppressWarnings("serial")
public class NoHandlerException extends Exception {

	public NoHandlerException(String message) {
		super(message);
	}

}
