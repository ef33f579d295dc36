/*
 * Holds three volatile fields, so a write on one thread is visible to later reads on others.
 */
package app.tunnel;

public final class VolatileCache {
  public volatile Double cachedValue;

  public volatile long cachedLong;

  public volatile double cachedDouble;
}
