package org.rallavan.servlet.tda;

/**
 * Names the cookies it wants, and is told the value of each one that the request carries.
 */
public interface CookieAware {
	String[] cookiesWanted();

	/**
	 * The test shows only names listed in cookiesWanted are told.
	 */
	void cookie(String name, String value);
}
