/*
 * Builds a string from a %%...%% template whose inner text alternates literal pieces with %key%
 * references, replacing each key with its value from the items map.
 */
package org.rallavan.server.di;

import java.util.Map;

public class ConstantFormatter implements Extractor {
	private final String token;

	public ConstantFormatter(String token) {
		if (!token.startsWith("%%") || !token.endsWith("%%"))
			throw new ConfigException("requires a format string, not " + token);
		this.token = token.substring(2, token.length()-2);
	}

	@Override
	public String assertValidity(Map<String, Object> items) {
		// Literal pieces sit at even indices and keys at odd ones, so only the odd indices are
		// checked.
		String[] parts = token.split("%");
		for (int i=1;i<parts.length;i+=2) {
			Object ret = items.get(parts[i]);
			if (ret == null)
				return "There is no definition for " + parts[i];
			else if (ret instanceof Instantiator)
				return parts[i] + " is a configured object";
			else if (ret instanceof Extractor) {
				// A nested Extractor that reports no error lets the loop go on to check the
				// remaining keys.
				String err = ((Extractor)ret).assertValidity(items);
				if (err != null)
					return err;
			}
		}
		return null;
	}
	
	@Override
	public Object extract(Map<String, Object> items) {
		StringBuilder sb = new StringBuilder();
		String[] parts = token.split("%");
		for (int i=0;i<parts.length;i++) {
			if (i % 2 == 0) {
				sb.append(parts[i]);
				continue;
			}
			Object ret = items.get(parts[i]);
			if (ret == null)
				throw new ConfigException("There is no definition for " + parts[i]);
			else if (ret instanceof Instantiator)
				throw new ConfigException(parts[i] + " is a configured object");
			else if (ret instanceof Extractor)
				sb.append(((Extractor)ret).extract(items));
			else
				sb.append(ret);
		}
		return sb.toString();
	}

}
