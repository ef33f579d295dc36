package guide

import android.content.Context
import com.braroro.app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** A short guide shown before an action; Continue runs the action. */
object GuideDialogs {
    @JvmStatic
    fun show(context: Context, message: Int, onContinue: Function0<*>) {
        MaterialAlertDialogBuilder(context)
            .setMessage(message)
            .setPositiveButton(R.string.action_continue) { _, _ -> onContinue.invoke() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
