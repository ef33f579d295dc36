/*
 * Keeps the views of one history screen as final fields set once in the constructor, so callers
 * read them directly. getRoot hands back the ScrollView passed as rootView, which meets the
 * ViewBinding contract.
 */
package app.session;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

/** Views of fragment_session_history, looked up by SessionHistoryFragment.onCreateView. */
public final class SessionHistoryBinding implements ViewBinding {
    public final ScrollView rootView;
    public final MaterialButton clearHistoryButton;
    public final TextView emptyHistoryText;
    public final TextView historyCountText;
    public final LinearLayout historyList;

    /**
     * The arguments are stored as given, with no null check, so a missing view shows up only when
     * a caller uses that field.
     */
    public SessionHistoryBinding(ScrollView rootView, MaterialButton clearHistoryButton, TextView emptyHistoryText,
            TextView historyCountText, LinearLayout historyList) {
        this.rootView = rootView;
        this.clearHistoryButton = clearHistoryButton;
        this.emptyHistoryText = emptyHistoryText;
        this.historyCountText = historyCountText;
        this.historyList = historyList;
    }

    /**
     * rootView is final, so the same ScrollView comes back for this binding's whole life.
     */
    @Override
    public ScrollView getRoot() {
        return rootView;
    }
}
