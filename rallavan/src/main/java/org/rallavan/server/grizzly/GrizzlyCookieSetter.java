/*
 * Adapts a Grizzly Cookie to the CookieSetter interface: path changes go straight to the cookie,
 * and toString renders the cookie's server header string.
 */
package org.rallavan.server.grizzly;

import org.glassfish.grizzly.http.Cookie;
import org.rallavan.servlet.tda.CookieSetter;

public class GrizzlyCookieSetter implements CookieSetter {
	private final Cookie cookie;

	public GrizzlyCookieSetter(Cookie cookie) {
		this.cookie = cookie;
	}

	@Override
	public void setPath(String path) {
		cookie.setPath(path);
	}

	@Override
	public String toString() {
		return cookie.asServerCookieString();
	}
}
