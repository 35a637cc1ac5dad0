/*
 * Receives query parameters, which EchoProcessor's output shows as tagged QUERYPOST.
 */
package org.rallavan.servlet.tda;

public interface RequestQueryAndPostParameters {
	void stringValue(String name, String value, ParameterSource source);
}
