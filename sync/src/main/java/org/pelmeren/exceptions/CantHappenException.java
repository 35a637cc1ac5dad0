package org.pelmeren.exceptions;

/**
 * Thrown where the code has reached a state that it believes to be impossible.
 */
@SuppressWarnings("serial")
public class CantHappenException extends RuntimeException {

  /**
   * This exception is unchecked, so methods that throw it need not declare it.
   */
  public CantHappenException(String message) {
    super(message);
  }

}
