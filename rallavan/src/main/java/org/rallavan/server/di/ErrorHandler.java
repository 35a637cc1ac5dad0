package org.rallavan.server.di;

/**
 * Receives validation messages so all of them can be collected rather than stopping at the first.
 */
@FunctionalInterface
public interface ErrorHandler {
	void error(String msg);
}
