/*
 * Computes the SHA-256 digest of a byte array as a lowercase hex string, turning the checked
 * no-such-algorithm exception into an unchecked one.
 */
package org.pelmeren.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.pelmeren.exceptions.WrappedException;

public class Crypto {

  /**
   * The SHA-256 digest of the bytes, in hex.
   */
  public static String hash(byte[] bs) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bs));
    } catch (NoSuchAlgorithmException ex) {
      throw WrappedException.wrap(ex);
    }
  }

}
