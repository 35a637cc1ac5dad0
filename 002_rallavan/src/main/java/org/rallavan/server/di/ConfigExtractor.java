package org.rallavan.server.di;

import java.util.Map;

import org.pelmeren.exceptions.NotImplementedException;

/**
 * Extractor whose operations both throw NotImplementedException, so any use of it fails at once.
 */
class ConfigExtractor implements Extractor {

	@Override
	public String assertValidity(Map<String, Object> items) {
		throw new NotImplementedException();
	}

	@Override
	public Object extract(Map<String, Object> items) {
		throw new NotImplementedException();
	}

}
