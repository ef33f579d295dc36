/*
 * Four mutable atomic counters for devices, connections, uploaded bytes and downloaded bytes, each
 * updatable from several threads without a lock.
 */
package app.tunnel;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class GatewayCounters {
    public final AtomicInteger activeDevices = new AtomicInteger(0);
    public final AtomicInteger activeConnections = new AtomicInteger(0);
    public final AtomicLong uploadBytes = new AtomicLong(0);
    public final AtomicLong downloadBytes = new AtomicLong(0);
}
