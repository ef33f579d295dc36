/*
 * Handles choices in the log panel's popup menu, mapping item ids built by LogMenuClickListener to
 * panel actions.
 */
package app.diagnostics2;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.google.android.material.switchmaterial.SwitchMaterial;

public final class LogMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final LogPanel owner;

    public LogMenuItemListener(LogPanel logPanel) {
        this.owner = logPanel;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        LogPanel logPanel = this.owner;
        switch (itemId) {
            case 10:
                // Ids 10 to 13 map to levels 0 to 3, the same order as the spinner positions used
                // to check the matching item.
                logPanel.selectLevel(0);
                return true;
            case 11:
                logPanel.selectLevel(1);
                return true;
            case 12:
                logPanel.selectLevel(2);
                return true;
            case 13:
                logPanel.selectLevel(3);
                return true;
            default:
                switch (itemId) {
                    case 20:
                        // Item 20 flips autoScrollSwitch; setting it goes through the switch so
                        // any listener on it reacts.
                        boolean checked = !logPanel.autoScrollSwitch.isChecked();
                        SwitchMaterial switchMaterial = logPanel.autoScrollSwitch;
                        if (switchMaterial.isChecked() == checked) {
                            return true;
                        }
                        switchMaterial.setChecked(checked);
                        return true;
                    case 21:
                        logPanel.shareLogs();
                        return true;
                    case 22:
                        logPanel.clearLogs();
                        return true;
                    default:
                        // Returning false leaves unknown ids unconsumed so other handlers may see
                        // them.
                        return false;
                }
        }
    }
}
