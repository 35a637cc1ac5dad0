package org.rallavan.server.di;

import java.util.Map;

/**
 * Supplies the server's settings that DehydratedHandler puts in the items as "TDAConfiguration";
 * they are null where no handler is being made.
 */
class ConfigExtractor implements Extractor {

	@Override
	public String assertValidity(Map<String, Object> items) {
		return null;
	}

	@Override
	public Object extract(Map<String, Object> items) {
		return items.get("TDAConfiguration");
	}

}
