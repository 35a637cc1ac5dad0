/*
 * An Extractor that always yields a fixed value, used to pass an Instantiator its own name; it
 * never reports a validity error.
 */
package org.rallavan.server.di;

import java.util.Map;

class InternalExtractor implements Extractor {
	private final String value;

	public InternalExtractor(String value) {
		this.value = value;
	}

	@Override
	public String assertValidity(Map<String, Object> items) {
		return null;
	}

	@Override
	public Object extract(Map<String, Object> items) {
		return value;
	}
}
