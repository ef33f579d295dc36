/*
 * Collects two flows into a LogPanel, chosen by kind: kind 0 receives log lists and any other kind
 * receives AppSettings. Neither branch suspends; both return Unit at once.
 */
package app.diagnostics2;

import com.braroro.app.data.model.AppSettings;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class SettingsCollector implements FlowCollector {
    public final int kind;
    public final LogPanel owner;

    public SettingsCollector(LogPanel logPanel, int kind) {
        this.kind = kind;
        this.owner = logPanel;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        switch (this.kind) {
            case 0:
                List list = (List) obj;
                LogPanel logPanel = this.owner;
                // Lists are compared by reference, so a new list with equal contents still counts
                // as a change; a refresh is queued only while the panel is expanded and none is
                // pending, so several emissions before it runs lead to a single refresh.
                if (list != logPanel.logs) {
                    logPanel.logs = list;
                    if (logPanel.expanded && logPanel.statusHolder == null) {
                        DeferredAction deferredAction = new DeferredAction(logPanel, 2);
                        logPanel.statusHolder = deferredAction;
                        logPanel.logText.postOnAnimation(deferredAction);
                    }
                }
                return Unit.INSTANCE;
            default:
                AppSettings appSettings = (AppSettings) obj;
                LogPanel logPanel2 = this.owner;
                if (logPanel2.autoScrollSwitch.isChecked() != appSettings.getAutoPingLogs()) {
                    // scrolled is raised around setChecked so that CheckedChangeListener does not
                    // save back the value just read from settings.
                    logPanel2.scrolled = true;
                    logPanel2.autoScrollSwitch.setChecked(appSettings.getAutoPingLogs());
                    logPanel2.scrolled = false;
                }
                return Unit.INSTANCE;
        }
    }
}
