package org.rallavan.servlet.tda;

/**
 * Told the scheme, host and port of the request, without its path.
 */
public interface NeedBaseURI {
	void baseUri(String uri);
}
