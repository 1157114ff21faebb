/*
 * A checked exception, so callers of Base64.decode must handle bad input.
 */
package com.cyrano.billing.util;

/** Thrown by {@link Base64#decode} when its input is not valid Base64. */
public class Base64DecoderException extends Exception {
  public Base64DecoderException(String s) {
    super(s);
  }
}
