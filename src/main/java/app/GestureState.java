package app;

/**
 * Tab swipe tracking in MainActivity: IGNORED → UNDECIDED → SWIPING.
 */
public enum GestureState {
    IGNORED,
    UNDECIDED,
    SWIPING
}
