/*
 * Common contract for list entries, each supplying an id and a display label.
 */
package app.home;

public interface ConfigEntry {
    String getId();
    String getLabel();
}
