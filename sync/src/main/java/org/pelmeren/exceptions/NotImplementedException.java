package org.pelmeren.exceptions;

/**
 * Thrown by an operation that is declared but has no implementation.
 */
@SuppressWarnings("serial")
public class NotImplementedException extends RuntimeException {

  /**
   * Without a message, getMessage() returns null.
   */
  public NotImplementedException() {
  }

  public NotImplementedException(String message) {
    super(message);
  }

}
