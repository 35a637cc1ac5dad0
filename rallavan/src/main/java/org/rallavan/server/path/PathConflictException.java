/*
 * Unchecked exception that SimplePathTree.add throws when a new route clashes with existing ones.
 */
package org.rallavan.server.path;

@SuppressWarnings("serial")
public class PathConflictException extends RuntimeException {

	public PathConflictException(String msg) {
		super(msg);
	}

}
