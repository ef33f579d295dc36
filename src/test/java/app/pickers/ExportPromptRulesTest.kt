package app.pickers

import android.app.Application
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.braroro.app.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import v4.DateTimePickers

/** The export dialog's rules: password of 6 or more typed twice, expiry in the future. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExportPromptRulesTest {
    private fun activity(): AppCompatActivity {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.Theme_BraroRo)
        return controller.setup().get()
    }

    private fun inputs(dialog: AlertDialog): List<TextInputEditText> {
        val found = mutableListOf<TextInputEditText>()
        fun walk(view: android.view.View) {
            if (view is TextInputEditText) found += view
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(dialog.window!!.decorView)
        return found
    }

    @Test
    fun passwordMustHaveSixCharactersAndMatchItsRepeat() {
        val activity = activity()
        var given: CharArray? = null
        DateTimePickers.showPasswordPrompt(activity, "Password", true) { chars: CharArray -> given = chars }
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val (password, repeat) = inputs(dialog)
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)

        password.setText("12345")
        ok.performClick()
        val tooShort = activity.getString(R.string.config_password_min_length_format, 6)
        assertEquals(tooShort, (password.parent.parent as TextInputLayout).error)
        assertNull(given)

        password.setText("123456")
        repeat.setText("123457")
        ok.performClick()
        assertEquals(activity.getString(R.string.config_passwords_no_match), (repeat.parent.parent as TextInputLayout).error)
        assertNull(given)

        repeat.setText("123456")
        ok.performClick()
        assertEquals("123456", String(given!!))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun expiryMustBeInTheFuture() {
        var past = false
        var picked: Long? = null
        val calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
        val listener = TimeSetListener(calendar, { past = true }, { millis: Long -> picked = millis })
        listener.onTimeSet(null, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
        assertTrue(past)
        assertNull(picked)

        calendar.add(Calendar.DAY_OF_MONTH, 2)
        listener.onTimeSet(null, 10, 30)
        assertEquals(calendar.timeInMillis, picked)
    }
}
