package app.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;

public final class HttpUtil {
  public static final byte[] CRLF;
  public static final byte[] CRLF_CRLF;

  static {
    Charset charset = g4.a_2.b;
    byte[] bytes = "\r\n".getBytes(charset);
    y3.j.d(bytes, "getBytes(...)");
    CRLF = bytes;
    bytes = "\r\n\r\n".getBytes(charset);
    y3.j.d(bytes, "getBytes(...)");
    CRLF_CRLF = bytes;
  }

  /**
   * Returns the first match position at or after start, or -1. An empty pattern, or data shorter
   * than the pattern, also gives -1. For example, "ab\r\n" searched for CRLF from 0 gives 2.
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
   * Reads the whole response, then returns the body of a 2xx reply. It returns null when the blank
   * line ending the head is missing, when the status is missing or outside 200..299, or when chunk
   * framing is broken.
   */
  public static byte[] readHttpBody(InputStream input) throws IOException {
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];

    // The cap is checked before each read, so up to 65536 + 4095 bytes may be buffered; anything
    // after that is never read.
    while (received.size() < 65536) {
      int read = input.read(buffer);
      if (read < 0) {
        break;
      }

      received.write(buffer, 0, read);
    }

    byte[] response = received.toByteArray();
    y3.j.d(response, "toByteArray(...)");
    byte[] headerEnd = CRLF_CRLF;
    int headerLength = indexOf(0, response, headerEnd);
    if (headerLength < 0) {
      return null;
    } else {
      String head = new String(response, 0, headerLength, g4.a_2.b);
      if (!g4.x_2.i0(head, "HTTP/1.", false)) {
        return null;
      } else {
        String statusText = g4.p_2.L0(g4.p_2.I0(head, ' ', ""), ' ', "");
        Integer status = g4.w_2.b0(statusText);
        if (status != null) {
          int code = status;
          if (200 <= code) {
            if (code >= 300) {
              return null;
            } else {
              // The body starts right after CRLFCRLF and runs to whatever arrived before EOF or
              // the cap.
              byte[] body = l3.g_2.Y(response, headerLength + headerEnd.length, response.length);
              f4.g_2 lines = g4.p_2.w0(head);
              Iterator iterator = lines.b.iterator();

              while (true) {
                String line;
                do {
                  if (!iterator.hasNext()) {
                    return body;
                  }

                  line = (String) lines.c.i(iterator.next());
                } while (!g4.x_2.i0(line, "Transfer-Encoding:", true));

                if (g4.p_2.j0(line, "chunked", true)) {
                  ByteArrayOutputStream decoded = new ByteArrayOutputStream();
                  int position = 0;

                  // Each chunk is a hexadecimal size line with any ";" extension ignored, then the
                  // data, then a CRLF that is skipped unchecked. For example, "1a\r\n" announces
                  // 26 bytes.
                  while (position < body.length) {
                    byte[] lineBreak = CRLF;
                    int sizeEnd = indexOf(position, body, lineBreak);
                    if (sizeEnd < 0) {
                      return null;
                    }

                    String sizeLine = new String(body, position, sizeEnd - position, g4.a_2.b);
                    String sizeText = g4.p_2.N0(g4.p_2.L0(sizeLine, ';', sizeLine)).toString();
                    Integer chunkSize = g4.w_2.a0(16, sizeText);
                    if (chunkSize == null) {
                      return null;
                    }

                    int size = chunkSize;
                    position = sizeEnd + lineBreak.length;
                    // A zero-size chunk ends the body; any trailers after it are ignored.
                    if (size == 0) {
                      return decoded.toByteArray();
                    }

                    if (position + size > body.length) {
                      return null;
                    }

                    decoded.write(body, position, size);
                    position += size + lineBreak.length;
                  }

                  // Data ran out before the zero chunk, so only what was decoded so far is
                  // returned.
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
