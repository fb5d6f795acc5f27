package com.garrirex.retro8.utils;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks), done by android.util.Base64.
 */
public class Base64 {
  public static String encode(byte[] data) {
    return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
  }
}
