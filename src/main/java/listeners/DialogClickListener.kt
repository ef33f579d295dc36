package listeners

import android.app.Dialog
import android.view.View

/** A button inside a dialog's own view that only closes the dialog (kind 6, the only one built). */
class DialogClickListener(private val kind: Int, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
