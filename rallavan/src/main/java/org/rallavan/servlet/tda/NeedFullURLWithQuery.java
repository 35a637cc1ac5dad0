/*
 * Implemented by a processor that wants the request's full URL, including its query.
 */
package org.rallavan.servlet.tda;

public interface NeedFullURLWithQuery {
	void fullURLWithQuery(String url);
}
