/*
 * Receives the values of the route's {name} path variables, tagged PATH.
 */
package org.rallavan.servlet.tda;

public interface RequestPathParameters {
	void stringValue(String name, String value, ParameterSource source);
}
