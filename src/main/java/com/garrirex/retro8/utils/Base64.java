package com.garrirex.retro8.utils;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks).
 */
public class Base64 {
  private static final char ALPHABET[] =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  public static String encode(byte[] data) {
    StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
    for (int i = 0; i < data.length; i += 3) {
      int n = (data[i] & 0xff) << 16;
      if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
      if (i + 2 < data.length) n |= data[i + 2] & 0xff;
      sb.append(ALPHABET[n >> 18]).append(ALPHABET[(n >> 12) & 63]);
      sb.append(i + 1 < data.length ? ALPHABET[(n >> 6) & 63] : '=');
      sb.append(i + 2 < data.length ? ALPHABET[n & 63] : '=');
    }
    return sb.toString();
  }
}
