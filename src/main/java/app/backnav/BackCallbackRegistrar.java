/*
 * Registers at most one back callback with a view's back dispatcher and removes it again, keeping
 * it in callback; a non-null callback is the registered state that register and
 * BackAnimationAdapter both test.
 */
package app.backnav;

import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Objects;

public class BackCallbackRegistrar {
    public OnBackInvokedCallback callback;

    /**
     * The base callback forwards only the final invoke; subclasses override this to also receive
     * progress events.
     */
    public OnBackInvokedCallback createCallback(BackCallbackListener listener) {
        Objects.requireNonNull(listener);
        return listener::onBackInvoked2;
    }

    public void register(final BackCallbackListener backListener, View view, boolean isElevated) {
        // A second register while a callback is held does nothing, so a listener is never
        // registered twice.
        if (this.callback == null) {
            OnBackInvokedDispatcher dispatcher = view.findOnBackInvokedDispatcher();

            if (dispatcher != null) {
                // Elevated callbacks get a higher priority than the default 0, so the dispatcher
                // prefers them.
                int priority = isElevated ? 1000000 : 0;
                this.callback = this.createCallback(backListener);
                dispatcher.registerOnBackInvokedCallback(priority, this.callback);
            }

        }
    }

    public void unregister(View view) {
        OnBackInvokedDispatcher dispatcher = view.findOnBackInvokedDispatcher();

        // With no dispatcher the field is kept, so register still treats the callback as
        // registered.
        if (dispatcher == null) {
            return;
        }
        dispatcher.unregisterOnBackInvokedCallback(this.callback);
        this.callback = null;
   }
}
