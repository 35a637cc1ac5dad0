/*
 * Unchecked exception that carries only a message string.
 */
package org.rallavan.server.di;

@SuppressWarnings("serial")
public class ConfigCascadeException extends RuntimeException {

	public ConfigCascadeException(String string) {
		super(string);
	}

}
