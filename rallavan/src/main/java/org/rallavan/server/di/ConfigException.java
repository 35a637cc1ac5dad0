/*
 * Unchecked exception carrying a message, thrown by the extractors here for malformed or
 * unresolvable tokens.
 */
package org.rallavan.server.di;

@SuppressWarnings("serial")
public class ConfigException extends RuntimeException {

	public ConfigException(String string) {
		super(string);
	}

}
