package app.pickers

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Builds the single text field that input dialogs show, and shows such a dialog with the field
 * focused.
 */
object InputDialogHelper {
    @JvmStatic
    fun createTextInput(context: Context, hint: String, inputType: Int): TextInputEditText =
        TextInputEditText(context).apply {
            this.hint = hint
            this.inputType = inputType
            isSingleLine = true
        }

    /** Puts the field in a TextInputLayout with the dialog's side padding. */
    @JvmStatic
    fun wrapInput(context: Context, input: TextInputEditText): View {
        val layout = TextInputLayout(context)
        layout.addView(input)
        val padding = (20 * context.resources.displayMetrics.density).toInt()
        return FrameLayout(context).apply {
            setPadding(padding, padding / 2, padding, 0)
            addView(layout)
        }
    }

    /** Shows the dialog with the field focused and the keyboard up. */
    @JvmStatic
    fun focusInput(dialog: AlertDialog, input: TextInputEditText) {
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }
}
