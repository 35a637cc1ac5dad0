/*
 * Resolves a %name% token to the value stored under name in the items map, and follows a stored
 * Extractor to that extractor's own result. assertValidity returns as text the same failures that
 * extract throws as ConfigException: a missing entry, or an entry that is an Instantiator.
 */
package org.rallavan.server.di;

import java.util.Map;

public class ConstantExtractor implements Extractor {
	private final String token;

	public ConstantExtractor(String token) {
		if (!token.startsWith("%") || !token.endsWith("%"))
			throw new ConfigException("requires a token, not " + token);
		// Strips one % from each end, so "%port%" becomes the key "port".
		this.token = token.substring(1, token.length()-1);
	}

	@Override
	public String assertValidity(Map<String, Object> items) {
		Object ret = items.get(token);
		if (ret == null)
			return "There is no definition for " + token;
		else if (ret instanceof Instantiator)
			return token + " is a configured object";
		else if (ret instanceof Extractor)
			return ((Extractor)ret).assertValidity(items);
		else
			return null;
	}
	
	@Override
	public Object extract(Map<String, Object> items) {
		Object ret = items.get(token);
		if (ret == null)
			throw new ConfigException("There is no definition for " + token);
		else if (ret instanceof Instantiator)
			throw new ConfigException(token + " is a configured object");
		else if (ret instanceof Extractor)
			return ((Extractor)ret).extract(items);
		else
			return ret;
	}

}
