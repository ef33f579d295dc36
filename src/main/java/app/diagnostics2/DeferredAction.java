/*
 * Runnable that runs one LogPanel step chosen by kind: 0 scrolls to the bottom, 1 scrolls to the
 * anchor with false, 2 refreshes the logs, and any other kind scrolls to the anchor with true.
 */
package app.diagnostics2;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final LogPanel owner;

    public DeferredAction(LogPanel logPanel, int kind) {
        this.kind = kind;
        this.owner = logPanel;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.scrollToBottom();
                return;
            case 1:
                this.owner.scrollToAnchor(false);
                return;
            case 2:
                LogPanel logPanel = this.owner;
                // statusHolder is cleared before refreshing so that SettingsCollector can post a
                // new refresh for the next list; until this runs, further emissions reuse the one
                // already posted.
                logPanel.statusHolder = null;
                logPanel.refreshLogs(false);
                return;
            default:
                this.owner.scrollToAnchor(true);
                return;
        }
    }
}
