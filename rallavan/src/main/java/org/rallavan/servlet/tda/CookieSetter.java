/*
 * Returned by Responder.setCookie so that the new cookie's path can be set.
 */
package org.rallavan.servlet.tda;

public interface CookieSetter {
	void setPath(String path);
}
