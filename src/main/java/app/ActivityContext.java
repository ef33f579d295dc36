package app;

/**
 * Marks the app's main activity. Screens check their activity against it before treating it as
 * the host.
 */
public interface ActivityContext {
}
