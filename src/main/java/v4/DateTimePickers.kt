package v4

import android.app.DatePickerDialog
import android.content.Context
import android.text.InputType
import android.widget.LinearLayout
import app.pickers.DateSetListener
import app.pickers.DialogShowListener
import app.pickers.InputDialogHelper
import com.braroro.app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Calendar

/** The export dialogs' pickers: an expiry date and time, and an export password. */
object DateTimePickers {
    /**
     * A date picker, then a 24-hour time picker; a moment that is not in the future calls onPast,
     * any other the callback with its epoch millis.
     */
    @JvmStatic
    fun showDateTimePicker(context: Context, initial: Long?, onPast: Function0<*>, onPicked: Function1<*, *>) {
        val calendar = Calendar.getInstance()
        if (initial != null) calendar.timeInMillis = initial
        DatePickerDialog(
            context,
            DateSetListener(calendar, context, onPast, onPicked),
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH),
        ).show()
    }

    /** Asks for a password (6 characters or more), typed twice when confirm is set. */
    @JvmStatic
    fun showPasswordPrompt(context: Context, title: String, confirm: Boolean, callback: Function1<*, *>) {
        val type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val password = InputDialogHelper.createTextInput(context, context.getString(R.string.config_field_password), type)
        val repeat = if (confirm) {
            InputDialogHelper.createTextInput(context, context.getString(R.string.config_field_password_repeat), type)
        } else {
            null
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(InputDialogHelper.wrapInput(context, password))
            repeat?.let { addView(InputDialogHelper.wrapInput(context, it)) }
        }
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setView(content)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener(DialogShowListener(context, password, repeat, dialog, callback))
        InputDialogHelper.focusInput(dialog, password)
    }
}
