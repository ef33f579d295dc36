package dialog

import android.app.Dialog
import android.view.View

/** A button inside a dialog's own view: closes the dialog, then runs the action (kind 1, the only one built). */
class DialogActionListener(
    private val dialog: Dialog,
    private val kind: Int,
    private val action: Runnable,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
        action.run()
    }
}
