package org.pelmeren.exceptions;

/**
 * Carries a checked exception as its cause so that it can be thrown unchecked.
 */
@SuppressWarnings("serial")
public class WrappedException extends RuntimeException {

  /**
   * The constructor is private, so wrap() is the only way to create one and a runtime exception is
   * never wrapped.
   */
  private WrappedException(Exception cause) {
    super(cause);
  }

  /**
   * Unchecked exceptions are returned as they are; checked ones are wrapped.
   */
  public static RuntimeException wrap(Exception ex) {
    if (ex instanceof RuntimeException)
      return (RuntimeException) ex;
    return new WrappedException(ex);
  }

}
