/*
 * Pulls the text of a PNG iTXt "Comment" chunk out of a stream by scanning raw bytes. ReadComment
 * reads 256-byte blocks into a 1024-byte buffer and calls findPattern to locate the keyword. It
 * then gathers bytes up to a zero byte, calling findPattern again to find that terminator.
 */
package com.garrirex.retro8.utils;

import java.io.IOException;
import java.io.InputStream;

public class PngtEXtReader {
  public static final byte iTXtComment[] = "iTXtComment".getBytes();
  public static final byte tEXtNullTerm[] = new byte[] { 0 };

  // Scans the stream for an iTXt "Comment" chunk and returns its text, or null if none is found.
  public static String ReadComment(final InputStream input) throws IOException {
    byte buff[] = new byte[1024];
    String comment = null;
    int read = 0;
    int nread = 0;
    while (true) {
      nread = input.read(buff, read, 256);
      if (nread == -1) {
        break;
      }
      read += nread;
      // Only the first 512 buffered bytes are searched, matching the 512-byte window kept below.
      int ii = findPattern(buff, iTXtComment, Math.min(read, 512));
      if (ii >= 0) {
        // The match starts at "iTXt", so this jumps 16 bytes past the match start.
        ii += iTXtComment.length + 4 + 1;
        int i = 0;
        int end = read;
        if (ii > end) {
          return null;
        }
        System.arraycopy(buff, ii, buff, 0, end - ii);
        i = end - ii;
        comment = new String();
        while (true) {
          ii = findPattern(buff, tEXtNullTerm, i);
          if (ii >= 0) {
            // Four bytes before the zero are dropped; Math.max keeps the length non-negative if
            // the zero comes early.
            comment = comment.concat(new String(buff, 0, Math.max(ii - 4, 0)));
            break;
          }
          comment = comment.concat(new String(buff, 0, i));
          i = input.read(buff, 0, 256);
          if (i == -1) {
            return null;
          }
        }
        break;
      }
      // keep the last 256 bytes so a pattern split across reads is still found
      if (read >= 512) {
        System.arraycopy(buff, read - 256, buff, 0, 256);
        read = 256;
      }
    }
    return comment;
  }

  /**
   * Returns where pattern first starts within data[0, end), or -1, stepping a counter through
   * pattern.
   */
  private static int findPattern(final byte data[], final byte pattern[], final int end) {
    int state = 0;
    for (int i = 0; i < end; i++) {
      if (data[i] == pattern[state]) {
        if (state == pattern.length - 1) {
          // E.g. an 11-byte pattern completing at i=20 starts at 10.
          return i - pattern.length + 1;
        }
        state++;
      } else {
        state = 0;
      }
    }
    return -1;
  }

}
