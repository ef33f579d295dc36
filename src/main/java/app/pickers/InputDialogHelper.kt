package app.pickers

import android.content.Context
import android.text.InputType
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Builds the single text field that input dialogs show (name, link, password, ping target), wraps
 * it for the dialog and shows such a dialog with the field focused.
 */
object InputDialogHelper {
    @JvmStatic
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /** A text field with its label, optional starting text (cursor at the end) and placeholder. */
    @JvmStatic
    @JvmOverloads
    fun createTextInput(
        context: Context,
        hint: String,
        inputType: Int = InputType.TYPE_CLASS_TEXT,
        text: String? = null,
        placeholder: String? = null,
    ): TextInputEditText = TextInputEditText(context).apply {
        this.inputType = inputType
        this.hint = hint
        // The placeholder is shown by the TextInputLayout that wrapInput puts around the field.
        tag = placeholder
        if (text != null) {
            setText(text)
            setSelection(text.length)
        }
    }

    /** Puts the field in a TextInputLayout inside a padded container, ready for a dialog's view. */
    @JvmStatic
    fun wrapInput(context: Context, input: TextInputEditText): LinearLayout {
        val layout = TextInputLayout(context)
        layout.addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        (input.tag as? String)?.let { layout.placeholderText = it }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val side = dp(context, 24)
            setPadding(side, dp(context, 8), side, 0)
            addView(layout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    @JvmStatic
    fun createButton(context: Context): MaterialButton = MaterialButton(context)

    /** Shows the dialog with the keyboard up and the field focused. */
    @JvmStatic
    fun focusInput(dialog: AlertDialog, input: TextInputEditText) {
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }
}
