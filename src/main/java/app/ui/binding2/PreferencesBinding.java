/*
 * Resolves the home screen's views by id from an inflated fragment_home whose root is a
 * NestedScrollView. bindHome casts that root, and the private constructor looks up each control
 * once into final fields. The views fall into the warning card, the status text and connection
 * buttons, the note section and the log panel with its controls. The footer links come last.
 */
package app.ui.binding2;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.braroro.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Views of fragment_home (HomeFragment). contentGroup is the scrolling root.
 */
public final class PreferencesBinding implements ViewBinding {
    /**
     * Typed as View, yet it is always the NestedScrollView passed to the private constructor.
     */
    public final View rootView;
    /**
     * Holds the same object as rootView.
     */
    public final View contentGroup;
    public final View warningCard;
    public final TextView warningText;
    public final TextView statusText;
    public final MaterialButton startButton;
    public final MaterialButton connectButton;
    public final MaterialButton reconnectButton;
    public final MaterialButton networkSettingsButton;
    public final LinearLayout noteSection;
    public final MaterialButton noteToggleButton;
    public final FrameLayout noteContainer;
    public final LinearLayout logAnchor;
    public final LinearLayout logControlBar;
    public final Spinner logLevelSpinner;
    public final MaterialButton logClearButton;
    public final MaterialButton logShareButton;
    public final MaterialButton logActionButton;
    public final MaterialButton logToggleButton;
    public final SwitchMaterial logAutoScrollSwitch;
    public final NestedScrollView logScroll;
    public final TextView logText;
    public final MaterialButton telegramChannelLink;
    public final MaterialButton telegramGroupLink;
    public final MaterialButton websiteLink;

    /**
     * Each lookup searches root and its descendants. An id missing from the layout leaves its
     * field null instead of failing here. A view of another type throws ClassCastException at its
     * assignment.
     */
    private PreferencesBinding(NestedScrollView root) {
        this.rootView = root;
        this.contentGroup = root;
        this.warningCard = root.findViewById(R.id.warningCard);
        this.warningText = root.findViewById(R.id.warningText);
        // The layout id is homeStatusText, not statusText.
        this.statusText = root.findViewById(R.id.homeStatusText);
        this.startButton = root.findViewById(R.id.startButton);
        this.connectButton = root.findViewById(R.id.connectButton);
        this.reconnectButton = root.findViewById(R.id.reconnectButton);
        this.networkSettingsButton = root.findViewById(R.id.networkSettingsButton);
        this.noteSection = root.findViewById(R.id.noteSection);
        this.noteToggleButton = root.findViewById(R.id.noteToggleButton);
        this.noteContainer = root.findViewById(R.id.noteContainer);
        this.logAnchor = root.findViewById(R.id.logAnchor);
        this.logControlBar = root.findViewById(R.id.logControlBar);
        // The log level is a plain Spinner, unlike the Material controls around it.
        this.logLevelSpinner = root.findViewById(R.id.logLevelSpinner);
        this.logClearButton = root.findViewById(R.id.logClearButton);
        this.logShareButton = root.findViewById(R.id.logShareButton);
        this.logActionButton = root.findViewById(R.id.logActionButton);
        this.logToggleButton = root.findViewById(R.id.logToggleButton);
        this.logAutoScrollSwitch = root.findViewById(R.id.logAutoScrollSwitch);
        // Looked up on its own, apart from the scrolling root, although both are
        // NestedScrollViews.
        this.logScroll = root.findViewById(R.id.logScroll);
        this.logText = root.findViewById(R.id.logText);
        this.telegramChannelLink = root.findViewById(R.id.telegramChannelLink);
        this.telegramGroupLink = root.findViewById(R.id.telegramGroupLink);
        this.websiteLink = root.findViewById(R.id.websiteLink);
    }

    /** Binds an inflated fragment_home. */
    public static PreferencesBinding bindHome(View root) {
        // Throws ClassCastException if the view isn't a NestedScrollView, for example when given a
        // child of fragment_home instead of its root.
        return new PreferencesBinding((NestedScrollView) root);
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
