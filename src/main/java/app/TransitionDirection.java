package app;

/**
 * Slide direction of a screen change: FORWARD to a higher tab index, BACKWARD to a lower one.
 */
public enum TransitionDirection {
    FORWARD,
    BACKWARD,
    NONE
}
