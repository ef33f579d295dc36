/*
 * Swaps in a BackAnimationAdapter as the registered callback, so register also delivers gesture
 * start, progress and cancel events, gated on this registrar's callback field.
 */
package app.backnav;

import android.window.OnBackInvokedCallback;

public final class PredictiveBackRegistrar extends BackCallbackRegistrar {
    @Override
    public final OnBackInvokedCallback createCallback(BackCallbackListener listener) {
        return new BackAnimationAdapter(this, listener);
    }
}
