package core

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import com.braroro.app.R

/**
 * An action run on an activity; kind 2, the only one built, is the battery prompt's "Allow": it
 * opens the system's battery-optimisation settings, with a toast where the device has none.
 */
class ActivityAction(private val activity: Activity, private val kind: Int) : Runnable {
    override fun run() {
        runCatching {
            activity.startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
        }.onFailure {
            Toast.makeText(activity, activity.getString(R.string.settings_battery_unavailable), Toast.LENGTH_SHORT).show()
        }
    }
}
