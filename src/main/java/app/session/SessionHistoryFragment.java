package app.session;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.button.MaterialButton;
import com.braroro.app.R;

import app.tunnel.worker.SessionHistoryBinding;
import app.ui.binding.ResultUtils;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import fragment.HostContext;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** Shows the stored connection sessions and lets the user clear them. */
public final class SessionHistoryFragment extends HostContext {
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    public SessionHistoryBinding binding;
    /**
     * Month names follow the default locale at the time the fragment is created.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.getDefault());

    /** Formats a byte count with one decimal in the largest unit up to GB. */
    public static String formatBytes(long bytes) {
        // Results stop at GB. For example, 1536 gives "1.5 KB", 1023 gives "1023 B", and 5 TB
        // gives "5120.0 GB".
        String[] units = {"B", "KB", "MB", "GB"};
        double value = bytes;
        int unitIndex = 0;
        // Negative counts never enter the loop and print as plain bytes, for example "-5 B".
        while (value >= 1024.0 && unitIndex < 3) {
            value /= 1024;
            unitIndex++;
        }
        // Plain bytes are printed as an integer, with no decimal.
        if (unitIndex == 0) {
            return bytes + " B";
        }
        return String.format(Locale.US, "%.1f %s", Double.valueOf(value), units[unitIndex]);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Requires onCreateView to have built the binding first.
        SessionHistoryBinding binding = this.binding;
        if (binding == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        ((MaterialButton) binding.clearHistoryButton).setOnClickListener(new ActionClickListener(0, this));
        // Tied to the view lifecycle, so the task stops when the view is destroyed.
        BuildersKt.launch(
                LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new SessionSaveTask(this, null, 2));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_session_history, container, false);
        // missingId names the view whose lookup failed, for the exception below.
        int missingId = R.id.clearHistoryButton;
        MaterialButton clearButton = (MaterialButton) ResultUtils.findChildViewById(view, R.id.clearHistoryButton);
        if (clearButton != null) {
            missingId = R.id.emptyHistoryText;
            TextView emptyText = (TextView) ResultUtils.findChildViewById(view, R.id.emptyHistoryText);
            if (emptyText != null) {
                missingId = R.id.historyCountText;
                TextView countText = (TextView) ResultUtils.findChildViewById(view, R.id.historyCountText);
                if (countText != null) {
                    missingId = R.id.historyList;
                    LinearLayout historyList = (LinearLayout) ResultUtils.findChildViewById(view, R.id.historyList);
                    if (historyList != null) {
                        ScrollView root = (ScrollView) view;
                        binding = new SessionHistoryBinding(root, clearButton, emptyText, countText, historyList);
                        return root;
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void onDestroyView() {
        // Dropping the binding releases the old views. Emissions after this point see null and are
        // ignored.
        binding = null;
        mCalled = true;
    }
}
