package app.ui.anim;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentViewBehavior;

/**
 * Returns the same instance it was given, with no copy.
 */
public final class IdentityTransform implements OnReceiveContentViewBehavior {
    @Override
    public final ContentInfoCompat onReceiveContent(ContentInfoCompat payload) {
        return payload;
    }
}
