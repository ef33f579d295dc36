/*
 * Adapts the platform back-animation callback to a BackCallbackListener for a
 * PredictiveBackRegistrar, wrapping each BackEvent in a BackEventCompat. Started, progressed and
 * cancelled events pass through only while the owning registrar still holds a registered callback,
 * whereas an invoked back always reaches the listener.
 */
package app.backnav;

import android.window.BackEvent;
import android.window.OnBackAnimationCallback;

import androidx.activity.BackEventCompat;

public final class BackAnimationAdapter implements OnBackAnimationCallback {
    public final BackCallbackListener listener;
    public final PredictiveBackRegistrar owner;

    public BackAnimationAdapter(PredictiveBackRegistrar registrar, BackCallbackListener backCallbackL) {
        this.owner = registrar;
        this.listener = backCallbackL;
    }

    public final void onBackCancelled() {
        // Gating on owner.callback drops animation events that arrive after unregister has cleared
        // the field.
        if (this.owner.callback != null) {
            this.listener.onBackCancelled2();
        }
    }

    public final void onBackInvoked() {
        this.listener.onBackInvoked2();
    }

    public final void onBackProgressed(BackEvent backEvent) {
        if (this.owner.callback != null) {
            BackEventCompat event = new BackEventCompat(backEvent);
            this.listener.onBackProgressed2(event);
        }
    }

    public final void onBackStarted(BackEvent backEvent) {
        if (this.owner.callback != null) {
            BackEventCompat event = new BackEventCompat(backEvent);
            this.listener.onBackStarted2(event);
        }
    }
}
