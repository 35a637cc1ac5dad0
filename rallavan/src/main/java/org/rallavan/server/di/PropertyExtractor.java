/*
 * Resolves a "$NAME$" token from the process environment, falling back to a Java system property.
 * assertValidity and extract use the same lookup order, so a token that passes validation extracts
 * the same string.
 */
package org.rallavan.server.di;

import java.util.Map;

class PropertyExtractor implements Extractor {
	private final String token;

	public PropertyExtractor(String token) {
		if (token.startsWith("$") && token.endsWith("$")) {
			// Strips both dollar signs, so "$HOME$" becomes HOME.
			this.token = token.substring(1, token.length()-1);
		} else
			throw new ConfigException("requires a property name, not " + token);
	}

	public String assertValidity(Map<String, Object> items) {
		String ret = System.getenv(token);
		if (ret != null)
			return null;
		ret = System.getProperty(token);
		if (ret != null)
			return null;
		return "There is no env or property definition for " + token;
	}
	
	public Object extract(Map<String, Object> items) {
		String ret = System.getenv(token);
		if (ret != null)
			return ret;
		ret = System.getProperty(token);
		if (ret != null)
			return ret;
		throw new ConfigException("There is no env or property definition for " + token);
	}
}
