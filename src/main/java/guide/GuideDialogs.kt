package guide

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * A short guide shown before an action (for example starting or creating a load-balance group):
 * OK runs the action, Cancel leaves it undone.
 */
object GuideDialogs {
    @JvmStatic
    fun show(context: Context, messageRes: Int, action: () -> Any?) {
        MaterialAlertDialogBuilder(context)
            .setMessage(messageRes)
            .setPositiveButton(android.R.string.ok) { _, _ -> action() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
