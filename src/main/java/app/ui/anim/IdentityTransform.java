/*
 * Passes its argument back unchanged, for places needing a transform that does nothing.
 */
package app.ui.anim;

public final class IdentityTransform implements t_2 {
    @Override
    public final h_2 a(h_2 payload) {
        return payload;
    }
}
