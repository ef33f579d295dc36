/*
 * Click handler for two main-screen controls, picked by action: 0 flips between light and dark
 * theme, and any other value opens the navigation drawer. Both branches read the activity's
 * binding first and throw UninitializedPropertyAccessException when it is unset.
 */
package app;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleOwnerKt;

import com.braroro.app.MainActivity;
import com.braroro.app.data.model.ThemeMode;

import app.tunnel.ui.SuspendActionContinuation;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.jvm.internal.Intrinsics;

import app.ui.binding2.ActivityMainBinding;

public final class NavigationClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public NavigationClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int selected = this.action;
        MainActivity owner = this.activity;
        ActivityMainBinding binding;
        switch (selected) {
            case 0:
                int[] navIds = MainActivity.NAV_IDS;
                // night mode is on (UI_MODE_NIGHT_YES), so switch to light, otherwise to dark
                ThemeMode mode = (owner.getResources().getConfiguration().uiMode & 48) == 32 ? ThemeMode.LIGHT : ThemeMode.DARK;
                binding = owner.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }

                // The button is disabled before the theme change is launched, and nothing in this
                // class enables it again.
                binding.themeButton.setEnabled(false);
                // The coroutine runs in the activity's lifecycle scope, so it is cancelled if the
                // activity is destroyed first.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(owner), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SuspendActionContinuation(mode, owner, null, 10));
                break;
            default:
                binding = owner.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }

                DrawerLayout drawerLayout = binding.drawerLayout;
                // 8388611 is Gravity.START
                View drawerView = binding.drawerNavigation;
                // A null drawer view throws here instead of being passed to openDrawer.
                if (drawerView == null) {
                    throw new IllegalArgumentException("No drawer view found with gravity START");
                }

                drawerLayout.openDrawer(drawerView);
        }
    }
}
