/*
 * Reads a whole HTTP/1.x response from a stream and extracts its body. Input is buffered up to
 * about 64 KiB, the header block is found with a byte-pattern search for the blank line, and the
 * status line is checked for a 2xx code. The body is then returned as received, or decoded when a
 * Transfer-Encoding header says chunked. Any malformed or non-2xx response gives null instead of
 * throwing.
 */
package app.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;

public final class HttpUtil {
  /**
   * CRLF separates chunk-size lines from chunk data, and CRLF_CRLF marks the end of the header
   * block.
   */
  public static final byte[] CRLF;
  public static final byte[] CRLF_CRLF;

  static {
    Charset charset = kotlin.text.Charsets.UTF_8;
    byte[] bytes = "\r\n".getBytes(charset);
    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
    CRLF = bytes;
    bytes = "\r\n\r\n".getBytes(charset);
    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
    CRLF_CRLF = bytes;
  }

  /**
   * Naive forward search that returns the first index at or after start where pattern occurs in
   * data, or -1. An empty pattern, data shorter than the pattern, or a start past the last
   * possible match all give -1. Start must not be negative. Example: data "ab\r\n" with pattern
   * CRLF gives lastStart 2; offsets 0 and 1 mismatch and 2 matches, so the result is 2.
   */
  public static int indexOf(int start, byte[] data, byte[] pattern) {
    if (pattern.length != 0) {
      if (data.length < pattern.length) {
        return -1;
      } else {
        int lastStart = data.length - pattern.length;
        if (start <= lastStart) {
          while (true) {
            int offset = 0;

            boolean matched;
            while (true) {
              int patternLength = pattern.length;
              if (offset < patternLength) {
                if (data[start + offset] != pattern[offset]) {
                  matched = false;
                  break;
                }

                ++offset;
                continue;
              }

              matched = true;
              break;
            }

            if (matched) {
              break;
            }

            // Once the last possible start position fails, the result becomes -1 so that no
            // comparison runs past the end of data.
            if (start == lastStart) {
              start = -1;
              break;
            }

            ++start;
          }

          return start;
        }

        return -1;
      }
    } else {
      return -1;
    }
  }

  /**
   * Returns the response body for a 2xx status, or null when there is no header terminator, no
   * "HTTP/1." prefix, a non-numeric or non-2xx status, or broken chunk framing.
   */
  public static byte[] readHttpBody(InputStream input) throws IOException {
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];

    // The size is checked before each read, so the total stops at 64 KiB plus at most one more 4
    // KiB buffer. A response that arrives without the connection closing keeps this loop blocked
    // until the stream ends.
    while (received.size() < 65536) {
      int read = input.read(buffer);
      if (read < 0) {
        break;
      }

      received.write(buffer, 0, read);
    }

    byte[] response = received.toByteArray();
    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(response, "toByteArray(...)");
    byte[] headerEnd = CRLF_CRLF;
    // headerLength is the offset of the blank line, so the head string excludes the terminating
    // CRLFCRLF.
    int headerLength = indexOf(0, response, headerEnd);
    if (headerLength < 0) {
      return null;
    } else {
      String head = new String(response, 0, headerLength, kotlin.text.Charsets.UTF_8);
      if (!kotlin.text.StringsKt.startsWith(head, "HTTP/1.", false)) {
        return null;
      } else {
        // The status code is the text between the first and second spaces. For example, "HTTP/1.1
        // 204 No Content" gives "204".
        String statusText = kotlin.text.StringsKt.substringBefore(kotlin.text.StringsKt.substringAfter(head, ' ', ""), ' ', "");
        Integer status = kotlin.text.StringsKt.toIntOrNull(statusText);
        if (status != null) {
          int code = status;
          if (200 <= code) {
            if (code >= 300) {
              return null;
            } else {
              // The body starts right after the four terminator bytes.
              byte[] body = kotlin.collections.ArraysKt.copyOfRange(response, headerLength + headerEnd.length, response.length);
              // Header lines are scanned in order. Lines that do not start with Transfer-Encoding
              // are skipped, and if none says chunked the raw body is returned.
              Iterator iterator = kotlin.text.StringsKt.lineSequence(head).iterator();

              while (true) {
                String line;
                do {
                  if (!iterator.hasNext()) {
                    return body;
                  }

                  line = (String) iterator.next();
                } while (!kotlin.text.StringsKt.startsWith(line, "Transfer-Encoding:", true));

                if (kotlin.text.StringsKt.contains(line, "chunked", true)) {
                  ByteArrayOutputStream decoded = new ByteArrayOutputStream();
                  int position = 0;

                  while (position < body.length) {
                    byte[] lineBreak = CRLF;
                    // Each chunk starts with a hex size line ended by CRLF. Chunk extensions after
                    // ';' are dropped before parsing.
                    int sizeEnd = indexOf(position, body, lineBreak);
                    if (sizeEnd < 0) {
                      return null;
                    }

                    String sizeLine = new String(body, position, sizeEnd - position, kotlin.text.Charsets.UTF_8);
                    String sizeText = kotlin.text.StringsKt.trim((CharSequence) kotlin.text.StringsKt.substringBefore(sizeLine, ';', sizeLine)).toString();
                    Integer chunkSize = kotlin.text.StringsKt.toIntOrNull(sizeText, 16);
                    if (chunkSize == null) {
                      return null;
                    }

                    int size = chunkSize;
                    // Example: "5\r\nhello\r\n0\r\n\r\n" gives size 5 at position 3, writes
                    // "hello", moves to 3+5+2=10, then reads size 0 and returns "hello".
                    position = sizeEnd + lineBreak.length;
                    if (size == 0) {
                      return decoded.toByteArray();
                    }

                    // A chunk that claims more bytes than remain in the buffered body gives null
                    // rather than a truncated copy.
                    if (size < 0 || size > body.length - position) {
                      return null;
                    }

                    decoded.write(body, position, size);
                    // The two bytes after the chunk data are skipped as its trailing CRLF without
                    // being checked.
                    position += size + lineBreak.length;
                  }

                  // A body that ends before a zero-size chunk returns whatever was decoded so far.
                  return decoded.toByteArray();
                }
              }
            }
          }
        }

        return null;
      }
    }
  }
}
