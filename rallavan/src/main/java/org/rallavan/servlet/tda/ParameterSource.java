/*
 * Says whether a string value came from the route path or from QUERYPOST.
 */
package org.rallavan.servlet.tda;

public enum ParameterSource {
	PATH, QUERYPOST
}
