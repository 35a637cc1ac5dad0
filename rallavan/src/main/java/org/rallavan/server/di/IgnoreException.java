/*
 * Unchecked exception with no message or fields of its own.
 */
package org.rallavan.server.di;

@SuppressWarnings("serial")
public class IgnoreException extends RuntimeException {

}
