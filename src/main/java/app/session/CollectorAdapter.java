package app.session;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.braroro.app.R;
import com.braroro.app.data.model.SessionHistoryEntry;
import com.braroro.app.data.model.SessionHistoryStatus;
import com.braroro.app.data.model.TunnelConfig;

import app.compat.ThemeColors;
import app.nettools.NetToolsFragment;
import app.tunnel.worker.SessionHistoryBinding;
import app.ui.binding.ResultUtils;

import collections.CollectionSizeKt;
import collections.CollectionUtils;

import continuations.ResumableContinuation;

import core.Unit;

import errors.NoWhenBranchException;

import flow.FunctionAdapter;

import fragment.HostContext;

import functions.FunctionBase;
import functions.FunctionReference;
import functions.Intrinsics;

import text.StringUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Collector bound to a fragment method: {@code kind} 0 renders the session history list,
 * any other kind updates the net tools config list.
 */
public final class CollectorAdapter implements FunctionAdapter, FunctionBase {
    /**
     * Kind 0 requires the owner to be a SessionHistoryFragment. Any other kind requires a
     * NetToolsFragment.
     */
    public final int kind;
    public final HostContext owner;

    public CollectorAdapter(int kind, HostContext owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final FunctionReference getFunctionDelegate() {
        switch (kind) {
            case 0:
                return new FunctionReference((SessionHistoryFragment) owner, SessionHistoryFragment.class,
                        "render", "render(Ljava/util/List;)V");
            default:
                return new FunctionReference((NetToolsFragment) owner, NetToolsFragment.class,
                        "updateConfigs", "updateConfigs(Ljava/util/List;)V");
        }
    }

    @Override
    public final boolean equals(Object other) {
        // Two adapters are equal when they refer to the same method on the same owner, whatever
        // their kind field holds.
        switch (kind) {
            case 0:
                return other instanceof FunctionAdapter && other instanceof FunctionBase
                        ? getFunctionDelegate().equals(((FunctionBase) other).getFunctionDelegate())
                        : false;
            default:
                return other instanceof FunctionAdapter && other instanceof FunctionBase
                        ? getFunctionDelegate().equals(((FunctionBase) other).getFunctionDelegate())
                        : false;
        }
    }

    @Override
    public final Object emit(Object value, ResumableContinuation completion) {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        HostContext owner = this.owner;
        switch (kind) {
            case 0:
                {
                    List entries = (List) value;
                    SessionHistoryFragment fragment = (SessionHistoryFragment) owner;
                    DateFormat dateFormat = fragment.dateFormat;
                    SessionHistoryBinding binding = fragment.binding;
                    // binding is null once the view is destroyed, so such an emission is dropped.
                    if (binding != null) {
                        LinearLayout container = (LinearLayout) binding.historyList;
                        TextView countText = (TextView) binding.historyCountText;
                        int size = entries.size();
                        // 0 entries shows the empty text, 1 shows the singular text, and 2 or more
                        // shows the formatted count.
                        countText.setText(size != 0
                                ? size != 1
                                ? fragment.getString(R.string.session_history_count_stored_format,
                                        Integer.valueOf(entries.size()))
                                : fragment.getString(R.string.session_history_one_stored)
                                : fragment.getString(R.string.session_history_empty_count));
                        ((MaterialButton) binding.clearHistoryButton).setEnabled(!entries.isEmpty());
                        ((TextView) binding.emptyHistoryText).setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
                        container.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
                        // The list is rebuilt on every emission, so old cards must be removed
                        // first or they would be duplicated.
                        container.removeAllViews();
                        for (SessionHistoryEntry entry : (List<SessionHistoryEntry>) entries) {
                            // Inflated detached and added to the container only after all fields
                            // are filled.
                            View card = fragment.getLayoutInflater().inflate(R.layout.item_session_history, container, false);
                            // missingId is advanced before each lookup so the exception below
                            // names the view that failed.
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
                                                    // Both switches cover every status. An unhandled
                                                    // value throws NoWhenBranchException.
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
                                                            throw new NoWhenBranchException();
                                                    }
                                                    statusText.setText(statusLabel);
                                                    Context context = fragment.requireContext();
                                                    int statusColor;
                                                    // CONNECTING and RECONNECTING are amber, CONNECTED
                                                    // is green, DISCONNECTED is muted, and FAILED and
                                                    // INTERRUPTED are red.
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
                                                            throw new NoWhenBranchException();
                                                    }
                                                    statusText.setTextColor(ThemeColors.getColor(context, statusColor));
                                                    transportText.setText(fragment.getString(R.string.session_history_transport_format,
                                                            entry.getProtocol(), entry.getNetworkType()));
                                                    // A null end time means the session is still active.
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
                                                    // The result is clamped at 0 when the end lies
                                                    // before the start. For example, a start of
                                                    // 1,000,000 ms and an end of 4,725,000 ms give 3725
                                                    // s, shown as "01:02:05".
                                                    long durationSeconds = Math.max(0L, (endMillis - entry.getStartedAtMillis()) / 1000);
                                                    // Hours do not wrap, so 360000 s shows as
                                                    // "100:00:00". Locale.US keeps the digits ASCII.
                                                    String duration = String.format(Locale.US, "%02d:%02d:%02d",
                                                            durationSeconds / 3600,
                                                            durationSeconds % 3600 / 60,
                                                            durationSeconds % 60);
                                                    stats.append(fragment.getString(R.string.session_history_duration_format, duration));
                                                    stats.append(" | ");
                                                    stats.append(fragment.getString(R.string.session_history_reconnect_format,
                                                            Integer.valueOf(entry.getReconnectCount())));
                                                    // The network change count is added only when it is
                                                    // positive.
                                                    if (entry.getNetworkChanges() > 0) {
                                                        stats.append(" | ");
                                                        stats.append(fragment.getString(R.string.session_history_network_changes_format,
                                                                Integer.valueOf(entry.getNetworkChanges())));
                                                    }
                                                    // The traffic line is added only when at least one
                                                    // direction moved any bytes.
                                                    if (entry.getUploadBytes() > 0L || entry.getDownloadBytes() > 0L) {
                                                        stats.append('\n');
                                                        stats.append(fragment.getString(R.string.share_traffic_format,
                                                                SessionHistoryFragment.formatBytes(entry.getUploadBytes()),
                                                                SessionHistoryFragment.formatBytes(entry.getDownloadBytes())));
                                                    }
                                                    statsText.setText(stats.toString());
                                                    String endReason = entry.getEndReason();
                                                    // A blank but non-null reason hides the view,
                                                    // although its text is still set below.
                                                    reasonText.setVisibility(endReason != null && !StringUtils.isBlank(endReason)
                                                            ? View.VISIBLE : View.GONE);
                                                    String reason = entry.getEndReason();
                                                    String reasonLabel;
                                                    if (reason != null) {
                                                        reasonLabel = fragment.getString(R.string.session_history_reason_format, reason);
                                                    } else {
                                                        reasonLabel = null;
                                                    }
                                                    // A null reason leaves the text empty.
                                                    if (reasonLabel == null) {
                                                        reasonLabel = "";
                                                    }
                                                    reasonText.setText(reasonLabel);
                                                    container.addView(row);
                                                    continue;
                                                }
                                                // Reached only when the transport view is missing.
                                                missingId = R.id.sessionTransportText;
                                            }
                                        }
                                    }
                                }
                            }
                            String resourceName = card.getResources().getResourceName(missingId);
                            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
                        }
                    }
                    return unit;
                }
            default:
                {
                    List configs = (List) value;
                    NetToolsFragment netTools = (NetToolsFragment) owner;
                    // The new list is stored first, because the search and the labels below read
                    // it.
                    netTools.configs = configs;
                    TunnelConfig previous = netTools.selectedConfig;
                    String previousId = previous != null ? previous.getId() : null;
                    // Keep the previous selection if it is still present.
                    Iterator iterator = netTools.configs.iterator();
                    Object candidate;
                    do {
                        if (!iterator.hasNext()) {
                            candidate = null;
                            break;
                        }
                        candidate = iterator.next();
                    } while (!Intrinsics.areEqual(((TunnelConfig) candidate).getId(), previousId));
                    TunnelConfig match = (TunnelConfig) candidate;
                    // Falls back to the first config, or to null when the list is empty.
                    netTools.selectedConfig = match == null
                            ? (TunnelConfig) CollectionUtils.firstOrNull(netTools.configs) : match;
                    Iterable allConfigs = netTools.configs;
                    // Uses the collection's size as the capacity when it is known, and 10
                    // otherwise.
                    ArrayList labels = new ArrayList<>(CollectionSizeKt.collectionSizeOrDefault(allConfigs, 10));
                    for (TunnelConfig config : (Iterable<TunnelConfig>) allConfigs) {
                        // Each label is the config name followed by its type's enum name in
                        // parentheses.
                        labels.add(config.getName() + " (" + config.getType().name() + ")");
                    }
                    netTools.requireBinding().configDropdown.setAdapter(
                            new ArrayAdapter<>(netTools.requireContext(), R.layout.item_config_preflight_option, labels));
                    AutoCompleteTextView dropdown = netTools.requireBinding().configDropdown;
                    TunnelConfig selected = netTools.selectedConfig;
                    String selectedLabel;
                    if (selected != null) {
                        // Built the same way as the adapter labels, so the text matches an entry.
                        selectedLabel = selected.getName() + " (" + selected.getType().name() + ")";
                    } else {
                        selectedLabel = null;
                    }
                    // false sets the text without starting the dropdown's filtering.
                    dropdown.setText(selectedLabel != null ? selectedLabel : "", false);
                    // The dropdown is disabled when there is no config to select.
                    netTools.requireBinding().configLayout.setEnabled(netTools.selectedConfig != null);
                    return unit;
                }
        }
    }

    @Override
    public final int hashCode() {
        switch (kind) {
            case 0:
                return getFunctionDelegate().hashCode();
            default:
                return getFunctionDelegate().hashCode();
        }
    }
}
