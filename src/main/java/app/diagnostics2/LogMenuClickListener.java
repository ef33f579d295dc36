/*
 * Handles clicks on the log panel's controls, where the action number chosen at construction
 * selects share, clear, an options popup or the expand toggle. The popup's item ids are handled by
 * LogMenuItemListener, so ids used here and there must stay matched.
 */
package app.diagnostics2;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupMenu;

import com.braroro.app.R;

public final class LogMenuClickListener implements View.OnClickListener {
    public final int action;
    public final LogPanel host;

    public LogMenuClickListener(LogPanel logPanel, int action) {
        this.action = action;
        this.host = logPanel;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        LogPanel logPanel = this.host;
        // 0 shares, 1 clears, 2 opens the options menu, and any other value toggles the panel's
        // expanded state.
        switch (action) {
            case 0:
                logPanel.shareLogs();
                break;
            case 1:
                logPanel.clearLogs();
                break;
            case 2:
                CompoundButton switchMaterial = logPanel.autoScrollSwitch;
                PopupMenu popupMenu = new PopupMenu(logPanel.host.requireContext(), logPanel.actionButton);
                Menu menu = popupMenu.getMenu();
                // Group 1 holds the level filters with ids 10 to 13; the exclusive group check
                // below lets only one appear checked.
                menu.add(1, 10, 0, logPanel.resString(R.string.log_menu_all_logs)).setCheckable(true);
                menu.add(1, 11, 1, logPanel.resString(R.string.log_menu_info_only)).setCheckable(true);
                menu.add(1, 12, 2, logPanel.resString(R.string.log_menu_warnings_only)).setCheckable(true);
                menu.add(1, 13, 3, logPanel.resString(R.string.log_menu_errors_only)).setCheckable(true);
                menu.setGroupCheckable(1, true, true);
                int selectedItemPosition = logPanel.levelSpinner.getSelectedItemPosition();
                int itemId = 13;
                // Maps the spinner position to the item shown as checked: 1 to 11, 2 to 12, 3 to
                // 13, and any other position to 10.
                if (selectedItemPosition != 1) {
                    if (selectedItemPosition != 2) {
                        if (selectedItemPosition != 3) {
                            itemId = 10;
                        }
                    } else {
                        itemId = 12;
                    }
                } else {
                    itemId = 11;
                }
                MenuItem findItem = menu.findItem(itemId);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
                // Group 2 items come after the level filters through their higher order values;
                // item 20 takes its label and check mark from autoScrollSwitch's current state.
                MenuItem add = menu.add(2, 20, 10, logPanel.resString(switchMaterial.isChecked() ? R.string.log_auto_ping_on : R.string.log_auto_ping_off));
                add.setCheckable(true);
                add.setChecked(switchMaterial.isChecked());
                menu.add(2, 21, 11, logPanel.resString(R.string.log_menu_copy_logs));
                menu.add(2, 22, 12, logPanel.resString(R.string.log_menu_clear_logs));
                popupMenu.setOnMenuItemClickListener(new LogMenuItemListener(logPanel));
                popupMenu.show();
                break;
            default:
                boolean wasExpanded = logPanel.expanded;
                logPanel.expanded = !wasExpanded;
                // The static DBG flag is set to the new expanded state, so it follows whichever
                // panel was toggled last.
                LogPanel.DBG = !wasExpanded;
                logPanel.applyExpandedState();
                if (!wasExpanded) {
                    // On opening, the panel is pinned to the newest entries and refreshed at once,
                    // so it does not show stale content.
                    logPanel.followTail = true;
                    logPanel.refreshLogs(true);
                    break;
                }
                break;
        }
    }
}
