package org.rallavan.server.di;

/** Implemented by classes that want a callback once they have been wired;
 *  the code using such a class calls the onWired method.
 */
public interface OnWired {
	/**
	 * Called once wiring is finished.
	 */
	void onWired();
}
