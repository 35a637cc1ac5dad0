package org.rallavan.server.di;

import java.util.Map;

/**
 * assertValidity returns null when the items are valid, otherwise a message; extract returns the
 * resolved value.
 */
public interface Extractor {
	String assertValidity(Map<String, Object> items);

	Object extract(Map<String, Object> items);
}
