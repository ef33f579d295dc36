package androidx.lifecycle;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Multi-role holder; only the role the app builds is written here. Kind 25 (AppServices'
 * tunnelSessionStore): h is the SharedPreferences that keep the active config id and the active
 * load-balance group id across process restarts.
 */
public final class a0_2 {
    public final Object h;
    public final int kind;

    public a0_2(Context context, int kind) {
        this.kind = kind;
        this.h = context.getSharedPreferences("tunnel_session", Context.MODE_PRIVATE);
    }

    /** The saved active config id, or null. */
    public final String q() {
        return ((SharedPreferences) this.h).getString("active_config_id", null);
    }

    /** Forgets the saved config and group. */
    public final void r() {
        ((SharedPreferences) this.h).edit().remove("active_config_id").remove("active_load_balance_group_id").apply();
    }
}
