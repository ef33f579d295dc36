package app.tunnel2;

public abstract class HttpResponsePatterns {
   public static final g4.m_2 HTTP_STATUS_LINE;
   public static final d4.c_2 PRINTABLE_ASCII;

   static {
      g4.n_2 ignoreCase = g4.n_2.IGNORE_CASE;
      HTTP_STATUS_LINE = new g4.m_2("^HTTP/([0-9]+(?:\\.[0-9]+)?)\\s+([0-9]{3})(?:\\s+([^\\r\\n]*))?$", 0);
      PRINTABLE_ASCII = new d4.c_2(32, 126, 1);
   }
}
