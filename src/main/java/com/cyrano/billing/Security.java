/*
 * generateTransform returns an empty array, and xorWithKey turns data into a String with the
 * platform's default charset.
 */
package com.cyrano.billing;

/**
 * The scheme that unhides the licence key. It is not written here: the key in the code is blank,
 * and the bytes are handed on as they are.
 */
public class Security {
  public static byte[] generateTransform() {
    return new byte[0];
  }

  public static String xorWithKey(byte[] data, byte[] transform) {
    return new String(data);
  }
}
