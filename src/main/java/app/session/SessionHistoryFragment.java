/*
 * Shows the stored connection sessions and lets the user clear them. onCreateView inflates the
 * layout and builds the binding; if a required child view is missing, it throws and names that
 * view. onViewCreated attaches an ActionClickListener of kind 0 to the clear button, which opens a
 * confirmation dialog. It also starts a SessionSaveTask of kind 2 in the view's lifecycle scope.
 * render rebuilds the count text and the list of cards from scratch on each call. It does nothing
 * after onDestroyView has dropped the binding.
 */
package app.session;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.button.MaterialButton;
import com.braroro.app.R;
import com.braroro.app.data.model.SessionHistoryEntry;
import com.braroro.app.data.model.SessionHistoryStatus;

import app.ui.binding.ResultUtils;

import kotlin.NoWhenBranchMatchedException;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Shows the stored connection sessions and lets the user clear them. */
public final class SessionHistoryFragment extends Fragment {
    /**
     * Holds the binding only between onCreateView and onDestroyView; render skips its work while
     * it is null, and onViewCreated throws if it is null.
     */
    public SessionHistoryBinding binding;
    /**
     * Shared by the start and end times of every card; month names follow the default locale at
     * the moment the fragment is created.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.getDefault());

    /** Formats a byte count with one decimal in the largest unit up to GB. */
    public static String formatBytes(long bytes) {
        // Index 0 is handled before this array is used, so only KB, MB and GB are ever printed
        // from it.
        String[] units = {"B", "KB", "MB", "GB"};
        double value = bytes;
        int unitIndex = 0;
        // Divides by 1024 until the value is below 1024 or has reached GB. For example, 1536
        // becomes 1.5 with index 1, giving "1.5 KB". Anything from a terabyte up stays in GB, so 2
        // TB prints as "2048.0 GB".
        while (value >= 1024.0 && unitIndex < 3) {
            value /= 1024;
            unitIndex++;
        }
        // Values below 1024, and negative ones because the loop never runs, print as whole bytes
        // with no decimal, e.g. "1023 B".
        if (unitIndex == 0) {
            return bytes + " B";
        }
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        return String.format(Locale.US, "%.1f %s", Double.valueOf(value), units[unitIndex]);
    }

    /** Shows the stored sessions: the count and one card per session (emitted by SessionSaveTask). */
    public final void render(List entries) {
        SessionHistoryFragment fragment = this;
        DateFormat dateFormat = fragment.dateFormat;
        // Reads the binding once. If the view has already been destroyed, the whole render is
        // skipped instead of touching stale views.
        SessionHistoryBinding binding = fragment.binding;
        if (binding != null) {
            LinearLayout container = (LinearLayout) binding.historyList;
            TextView countText = (TextView) binding.historyCountText;
            int size = entries.size();
            // Picks one of three strings: zero uses the empty-count text, one uses the singular
            // text, and any larger size fills the count format.
            countText.setText(size != 0
                    ? size != 1
                    ? fragment.getString(R.string.session_history_count_stored_format,
                            Integer.valueOf(entries.size()))
                    : fragment.getString(R.string.session_history_one_stored)
                    : fragment.getString(R.string.session_history_empty_count));
            ((MaterialButton) binding.clearHistoryButton).setEnabled(!entries.isEmpty());
            ((TextView) binding.emptyHistoryText).setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
            // The list and the empty-state text swap visibility, and the clear button is disabled
            // when there is nothing to clear.
            container.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
            // Removes the old cards so that each render replaces the list instead of appending to
            // it.
            container.removeAllViews();
            for (SessionHistoryEntry entry : (List<SessionHistoryEntry>) entries) {
                // Passes the container so the card gets its layout parameters, but does not attach
                // it; it is added only after every field has been filled.
                View card = fragment.getLayoutInflater().inflate(R.layout.item_session_history, container, false);
                // missingId always names the view looked up next. Each successful lookup moves it
                // forward, so a null result falls through to the throw with that view's id. For
                // example, if the reason text is absent, the error names sessionReasonText.
                int missingId = R.id.sessionNameText;
                TextView nameText = (TextView) ResultUtils.findChildViewById(card, R.id.sessionNameText);
                if (nameText != null) {
                    missingId = R.id.sessionPeriodText;
                    TextView periodText = (TextView) ResultUtils.findChildViewById(card, R.id.sessionPeriodText);
                    if (periodText != null) {
                        missingId = R.id.sessionReasonText;
                        TextView reasonText = (TextView) ResultUtils.findChildViewById(card, R.id.sessionReasonText);
                        if (reasonText != null) {
                            missingId = R.id.sessionStatsText;
                            TextView statsText = (TextView) ResultUtils.findChildViewById(card, R.id.sessionStatsText);
                            if (statsText != null) {
                                missingId = R.id.sessionStatusText;
                                TextView statusText = (TextView) ResultUtils.findChildViewById(card, R.id.sessionStatusText);
                                if (statusText != null) {
                                    TextView transportText =
                                            (TextView) ResultUtils.findChildViewById(card, R.id.sessionTransportText);
                                    if (transportText != null) {
                                        LinearLayout row = (LinearLayout) card;
                                        nameText.setText(entry.getConfigName());
                                        SessionHistoryStatus status = entry.getStatus();
                                        String statusLabel;
                                        // Maps every status to its label; the default branch
                                        // throws only for a constant not listed here.
                                        switch (status) {
                                            case CONNECTING:
                                                statusLabel = fragment.getString(R.string.status_connecting);
                                                break;
                                            case CONNECTED:
                                                statusLabel = fragment.getString(R.string.status_connected);
                                                break;
                                            case RECONNECTING:
                                                statusLabel = fragment.getString(R.string.status_reconnect);
                                                break;
                                            case DISCONNECTED:
                                                statusLabel = fragment.getString(R.string.session_history_disconnected);
                                                break;
                                            case FAILED:
                                                statusLabel = fragment.getString(R.string.status_failed);
                                                break;
                                            case INTERRUPTED:
                                                statusLabel = fragment.getString(R.string.session_history_interrupted);
                                                break;
                                            default:
                                                throw new NoWhenBranchMatchedException();
                                        }
                                        statusText.setText(statusLabel);
                                        Context context = fragment.requireContext();
                                        int statusColor;
                                        // Colours the status: amber while connecting or
                                        // reconnecting, green when connected, muted when
                                        // disconnected, and red when failed or interrupted.
                                        switch (entry.getStatus()) {
                                            case CONNECTING:
                                            case RECONNECTING:
                                                statusColor = R.color.amber;
                                                break;
                                            case CONNECTED:
                                                statusColor = R.color.green;
                                                break;
                                            case DISCONNECTED:
                                                statusColor = R.color.muted;
                                                break;
                                            case FAILED:
                                            case INTERRUPTED:
                                                statusColor = R.color.red;
                                                break;
                                            default:
                                                throw new NoWhenBranchMatchedException();
                                        }
                                        statusText.setTextColor(ContextCompat.getColor(context, statusColor));
                                        transportText.setText(fragment.getString(R.string.session_history_transport_format,
                                                entry.getProtocol(), entry.getNetworkType()));
                                        // A null end time means the session is still running, so
                                        // the period shows the "active now" text instead of an end
                                        // date.
                                        Long endedAtMillis = entry.getEndedAtMillis();
                                        String endedText;
                                        if (endedAtMillis != null) {
                                            endedText = dateFormat.format(new Date(endedAtMillis.longValue()));
                                        } else {
                                            endedText = fragment.getString(R.string.session_history_active_now);
                                        }
                                        String startedText = dateFormat.format(new Date(entry.getStartedAtMillis()));
                                        periodText.setText(fragment.getString(R.string.session_history_period_format,
                                                startedText, endedText));
                                        // A session that has not ended yet runs until now.
                                        long endMillis = endedAtMillis != null ? endedAtMillis.longValue()
                                                : System.currentTimeMillis();
                                        StringBuilder stats = new StringBuilder();
                                        // Truncates to whole seconds and clamps a negative span to
                                        // zero. For example, 3,725,000 ms gives 3725 s, which
                                        // prints as "01:02:05". Hours are not limited to two
                                        // digits, so 100 hours prints "100:00:00".
                                        long durationSeconds = Math.max(0L, (endMillis - entry.getStartedAtMillis()) / 1000);
                                        String duration = String.format(Locale.US, "%02d:%02d:%02d",
                                                durationSeconds / 3600,
                                                durationSeconds % 3600 / 60,
                                                durationSeconds % 60);
                                        // Builds the stats line in this order: duration, reconnect
                                        // count, and then network changes only when there were
                                        // any.
                                        stats.append(fragment.getString(R.string.session_history_duration_format, duration));
                                        stats.append(" | ");
                                        stats.append(fragment.getString(R.string.session_history_reconnect_format,
                                                Integer.valueOf(entry.getReconnectCount())));
                                        if (entry.getNetworkChanges() > 0) {
                                            stats.append(" | ");
                                            stats.append(fragment.getString(R.string.session_history_network_changes_format,
                                                    Integer.valueOf(entry.getNetworkChanges())));
                                        }
                                        // Adds traffic on a second line only when at least one
                                        // direction moved bytes; both sizes go through
                                        // formatBytes.
                                        if (entry.getUploadBytes() > 0L || entry.getDownloadBytes() > 0L) {
                                            stats.append('\n');
                                            stats.append(fragment.getString(R.string.share_traffic_format,
                                                    SessionHistoryFragment.formatBytes(entry.getUploadBytes()),
                                                    SessionHistoryFragment.formatBytes(entry.getDownloadBytes())));
                                        }
                                        statsText.setText(stats.toString());
                                        String endReason = entry.getEndReason();
                                        // Hides the reason row when the reason is null or blank. A
                                        // blank reason is still formatted and set below, but it
                                        // stays hidden.
                                        reasonText.setVisibility(endReason != null && !StringsKt.isBlank(endReason)
                                                ? View.VISIBLE : View.GONE);
                                        String reason = entry.getEndReason();
                                        String reasonLabel;
                                        if (reason != null) {
                                            reasonLabel = fragment.getString(R.string.session_history_reason_format, reason);
                                        } else {
                                            reasonLabel = null;
                                        }
                                        // A null reason clears any text the row might otherwise
                                        // keep.
                                        if (reasonLabel == null) {
                                            reasonLabel = "";
                                        }
                                        reasonText.setText(reasonLabel);
                                        // Attaches the card only after all of its fields are set,
                                        // and continue skips the missing-view throw below.
                                        container.addView(row);
                                        continue;
                                    }
                                    missingId = R.id.sessionTransportText;
                                }
                            }
                        }
                    }
                }
                // Reached only when one of the lookups above returned null.
                String resourceName = card.getResources().getResourceName(missingId);
                throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
            }
        }
    }

    /**
     * Needs the binding that onCreateView set. The task runs in the view lifecycle's scope, so it
     * is cancelled when the view is destroyed.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        SessionHistoryBinding binding = this.binding;
        if (binding == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        ((MaterialButton) binding.clearHistoryButton).setOnClickListener(new ActionClickListener(0, this));
        BuildersKt.launch(
                LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new SessionSaveTask(this, null, 2));
    }

    /**
     * Looks up the children in the same missing-id chain as the cards. The layout root is cast to
     * ScrollView and becomes the binding's root view.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_history, container, false);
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

    /**
     * Clears the binding before the parent class tears down the view, so that later render calls
     * become no-ops.
     */
    @Override
    public final void onDestroyView() {
        binding = null;
        super.onDestroyView();
    }
}
