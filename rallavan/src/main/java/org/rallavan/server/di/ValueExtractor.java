/*
 * Holds a literal config value and returns it unchanged. assertValidity flags a string literal
 * that is also a key in items as ambiguous.
 */
package org.rallavan.server.di;

import java.util.Map;

class ValueExtractor implements Extractor {
	private final Object value;

	public ValueExtractor(Object ref) {
		this.value = ref;
	}

	public String assertValidity(Map<String, Object> items) {
		if (!(value instanceof String))
			return null;
		Object ret = items.get(value);
		if (ret == null)
			return null;
		else
			return "There is a definition for '" + value + "' which is ambiguous";
	}
	
	public Object extract(Map<String, Object> items) {
		return value;
	}
}
