package app.ssh;

import app.diagnostics2.LogPanel;

/**
 * Posted by the log panel after a refresh that follows the tail: once the new lines are laid out it
 * scrolls to the bottom again. An upward user scroll removes it before it runs.
 */
public final class StateHolder implements Runnable {
    public final LogPanel owner;

    public StateHolder(LogPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        LogPanel logPanel = this.owner;
        if (logPanel.holder == this) {
            logPanel.holder = null;
            logPanel.scrollToBottom();
        }
    }
}
