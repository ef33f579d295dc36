/*
 * Keeps the current selection in the private "ui_state" SharedPreferences as one id plus a flag
 * that says whether that id names a load-balance group. Because the id is shared, picking a config
 * and picking a group overwrite each other.
 */
package app.data.store;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class UiStateStore {
    public final SharedPreferences prefs;

    public UiStateStore(Context context) {
        this.prefs = context.getSharedPreferences("ui_state", 0);
    }

    public final String selectedId() {
        String string = this.prefs.getString("selected_config_id", null);
        // A missing stored id and a blank one both read as no selection.
        if (string == null || StringsKt.isBlank(string)) {
            return null;
        }
        return string;
    }

    public final void selectConfig(String configId) {
        Intrinsics.checkNotNullParameter(configId, "configId");
        if (StringsKt.isBlank(configId)) {
            return;
        }
        // Writes only when the id changes or the flag is still true; for example, selecting config
        // "a" while group "a" is selected rewrites the flag to false.
        if (!Intrinsics.areEqual(selectedId(), configId) || this.prefs.getBoolean("selected_is_load_balance", false)) {
            // apply saves to disk in the background, while reads through prefs see the new values
            // at once.
            this.prefs.edit().putString("selected_config_id", configId).putBoolean("selected_is_load_balance", false).apply();
        }
    }

    public final void selectGroup(String groupId) {
        Intrinsics.checkNotNullParameter(groupId, "groupId");
        if (StringsKt.isBlank(groupId)) {
            return;
        }
        // The mirror of selectConfig: it rewrites when the id differs or the flag is still false.
        if (!Intrinsics.areEqual(selectedId(), groupId) || !this.prefs.getBoolean("selected_is_load_balance", false)) {
            this.prefs.edit().putString("selected_config_id", groupId).putBoolean("selected_is_load_balance", true).apply();
        }
    }
}
