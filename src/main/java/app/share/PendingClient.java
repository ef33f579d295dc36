/*
 * Immutable host and port pair naming the gateway a LAN client connects to. Equality, hashing and
 * the debug text all use both fields, so two instances match only when the host strings and the
 * ports are both equal.
 */
package app.share;

import kotlin.jvm.internal.Intrinsics;

public final class PendingClient {
   public final String host;
   public final int port;

   public PendingClient(String host, int port) {
      this.host = host;
      this.port = port;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PendingClient)) {
         return false;
      } else {
         PendingClient otherClient = (PendingClient)other;
         if (!Intrinsics.areEqual(this.host, otherClient.host)) {
            return false;
         } else {
            return this.port == otherClient.port;
         }
      }
   }

   @Override
   public final int hashCode() {
      // The hash is the host's hash times 31 plus the port. For one host, ports 8080 and 8081 give
      // hashes that differ by exactly 1.
      return Integer.hashCode(this.port) + this.host.hashCode() * 31;
   }

   @Override
   public final String toString() {
      StringBuilder builder = (new StringBuilder("PendingClient(host=")).append(this.host).append(", port=");
      builder.append(this.port);
      builder.append(')');
      return builder.toString();
   }
}
