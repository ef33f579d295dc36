/*
 * Names pool threads by kind: 0, 1, or any other value each get a fixed name. Every thread is a
 * daemon, so pool threads never keep the JVM alive.
 */
package app.tunnel;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
  public final int kind;

  public NamedThreadFactory(int kind) {
    this.kind = kind;
  }

  @Override
  public final Thread newThread(Runnable r) {
    String name;
    switch (kind) {
      case 0:
        name = "app-dns-system";
        break;
      case 1:
        name = "1FTunnel-LAN";
        break;
      default:
        name = "1FTunnel-LB";
        break;
    }
    Thread t = new Thread(r, name);
    // Daemon status must be set before the thread starts.
    t.setDaemon(true);
    return t;
  }
}
