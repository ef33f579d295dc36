/*
 * Holds the main screen's views, which the caller passes in, and reports the drawer given first as
 * the binding's root. Only contentRoot is looked up here, from that root.
 */
package app.ui.binding2;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.braroro.app.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;

/**
 * Views of activity_main, bound by hand in MainActivity.onCreate.
 */
public final class ActivityMainBinding implements ViewBinding {
    public final DrawerLayout rootView;
    public final LinearLayout appHeader;
    public final BottomNavigationView bottomNavigation;
    public final NavigationView drawerNavigation;
    public final FrameLayout fragmentContainer;
    public final TextView headerStatusText;
    public final DrawerLayout drawerLayout;
    public final ImageButton menuButton;
    public final MaterialButton themeToggleButton;
    public final LinearLayout contentRoot;
    /** The theme toggle under the name NavigationClickListener reads. */
    public final MaterialButton themeButton;

    /**
     * Arguments follow the field order; contentRoot and themeButton are derived and not passed.
     */
    public ActivityMainBinding(DrawerLayout rootView, LinearLayout appHeader, BottomNavigationView bottomNavigation,
            NavigationView drawerNavigation, FrameLayout fragmentContainer, TextView headerStatusText,
            DrawerLayout drawerLayout, ImageButton menuButton, MaterialButton themeToggleButton) {
        this.rootView = rootView;
        this.appHeader = appHeader;
        this.bottomNavigation = bottomNavigation;
        this.drawerNavigation = drawerNavigation;
        this.fragmentContainer = fragmentContainer;
        this.headerStatusText = headerStatusText;
        this.drawerLayout = drawerLayout;
        this.menuButton = menuButton;
        this.themeToggleButton = themeToggleButton;
        // Looked up by id rather than passed in; it is null if activity_main has no contentRoot
        // under the root.
        this.contentRoot = rootView.findViewById(R.id.contentRoot);
        // themeButton and themeToggleButton hold the same MaterialButton, so changes made through
        // either name affect one view.
        this.themeButton = themeToggleButton;
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
