package org.rallavan.servlet.tda;

/**
 * Told each request header, one call for each value.
 */
public interface ProvideHeaders {
	void header(String name, String value);
}
