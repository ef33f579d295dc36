/*
 * Routes values from a Kotlin flow to one of several receivers, picked by an integer kind given at
 * construction, and casts the untyped target and value to whatever that kind expects. Template
 * lists go to a PayloadFragment and tunnel states go to a stats fragment, the main activity, the
 * sharer, the session manager or the foreground service. For the activity, it updates the header
 * label, shows a snackbar when the tunnel first becomes connected, and may show a one-time battery
 * prompt. It stores the last status on the activity so the next emission can detect a new
 * transition.
 */
package app.actions

import android.app.Dialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Handler
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.service.TunnelForegroundService
import core.ActivityAction
import app.AppServices
import dialog.DialogActionListener
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import listeners.DialogClickListener
import app.tunnel.worker.TunnelStatsFragment
import app.tunnel.ui.SuspendActionContinuation
import app.tunnel.ConnectionState
import app.tunnel.SessionManager
import app.tunnel.TunnelSharer
import app.tunnel.TunnelState
import app.service.coroutine.StallWatchdog

/**
 * Flow collector shared by several observers; [kind] selects what is done with each emitted value.
 */
class StatusUpdater(val kind: Int, val target: Any) : FlowCollector<Any?> {
    /**
     * Each emission runs straight through one branch. A value or target of the wrong type fails
     * its cast with ClassCastException and ends the collection.
     */
    override suspend fun emit(value: Any?) {
        // Only kinds 0, 1, 5, 6 and 7 have their own branches. Any other kind, including 2, 3 and
        // 4, reaches the else branch and is treated as a foreground-service collector.
        when (kind) {
            0 -> {
                // The list is assigned whole, so each emission replaces the fragment's previous
                // templates rather than merging with them.
                val templates = value as List<*>
                (target as PayloadFragment).templates = templates
                return
            }
            1 -> {
                // The body is TunnelStatsFragment.render.
                (target as TunnelStatsFragment).render(value as TunnelState)
                return
            }
            5 -> {
                val state = value as TunnelState
                val mainActivity = target as MainActivity
                val binding = mainActivity.binding
                binding.headerStatusText.text = statusLabel(mainActivity, state.status)

                // Status popup snackbar logic
                val prev = mainActivity.previousStatus
                // The snackbar shows only on a change into CONNECTED from a known earlier status.
                // The very first emission (prev null) shows nothing, and repeated CONNECTED values
                // do not show it again. For example, DISCONNECTED, then CONNECTING, then CONNECTED
                // shows it once, on the third value.
                if (prev != null && state.status == ConnectionState.CONNECTED && prev != ConnectionState.CONNECTED) {
                    val root = mainActivity.binding.contentRoot
                    val mainContent = mainActivity.getString(R.string.main_connected_popup)

                    Snackbar.make(root, mainContent, Snackbar.LENGTH_SHORT)
                        .setAnchorView(mainActivity.binding.bottomNavigation)
                        .setBackgroundTint(ContextCompat.getColor(mainActivity, R.color.green))
                        .setTextColor(-1)
                        .show()

                    // Prompt dialogue logic: asked once, only while battery optimisation applies
                    val act = target as MainActivity
                    // Because this check sits inside the transition test, the prompt can only
                    // appear at the moment a connection is established.
                    if (!AppServices.getUiStateStore().prefs.getBoolean("battery_prompt_shown", false)) {
                        // If the power service lookup or the query throws, the result defaults to
                        // false, so the prompt is still offered.
                        val isIgnoring = runCatching {
                            val powerManager = act.getSystemService("power") as PowerManager
                            powerManager.isIgnoringBatteryOptimizations(act.packageName)
                        }.getOrDefault(false)
                        if (!isIgnoring) {
                            // The flag is saved before the dialog is built. If the layout turns
                            // out to be incomplete and the exception below is thrown, the prompt
                            // will not be tried again.
                            AppServices.getUiStateStore().prefs.edit().putBoolean("battery_prompt_shown", true).apply()
                            val title = act.getString(R.string.battery_prompt_title)
                            val msg = act.getString(R.string.battery_prompt_message)
                            val posText = act.getString(R.string.battery_prompt_allow)
                            val negText = act.getString(R.string.battery_prompt_later)
                            val posListener = ActivityAction(act, 2)

                            val promptView = LayoutInflater.from(act).inflate(R.layout.dialog_prompt, null, false)
                            // Before each lookup, missingId is set to the view about to be
                            // checked. When a lookup fails, the exception below therefore names
                            // the first view that was not found.
                            var missingId = R.id.promptIcon
                            val icon = ViewBindings.findChildViewById<ImageView>(promptView, R.id.promptIcon)
                            if (icon != null) {
                                missingId = R.id.promptMessage
                                val message = ViewBindings.findChildViewById<TextView>(promptView, R.id.promptMessage)
                                if (message != null) {
                                    missingId = R.id.promptPrimaryButton
                                    val primaryBtn = ViewBindings.findChildViewById<MaterialButton>(promptView, R.id.promptPrimaryButton)
                                    if (primaryBtn != null) {
                                        missingId = R.id.promptSecondaryButton
                                        val secondaryBtn = ViewBindings.findChildViewById<MaterialButton>(promptView, R.id.promptSecondaryButton)
                                        if (secondaryBtn != null) {
                                            missingId = R.id.promptTitle
                                            val titleLabel = ViewBindings.findChildViewById<TextView>(promptView, R.id.promptTitle)
                                            if (titleLabel != null) {
                                                // This cast requires the inflated layout's root to
                                                // be a LinearLayout; any other root type throws
                                                // ClassCastException.
                                                val promptLayout = promptView as LinearLayout
                                                icon.setImageResource(R.drawable.ic_battery)
                                                titleLabel.text = title
                                                message.text = msg
                                                primaryBtn.text = posText
                                                secondaryBtn.text = negText

                                                val dialogBuilder = MaterialAlertDialogBuilder(act)
                                                dialogBuilder.setView(promptLayout)
                                                val dialog: Dialog = dialogBuilder.create()
                                                // The primary button passes the dialog to its
                                                // listener together with posListener. The secondary
                                                // button gets a plain click listener on the same
                                                // dialog.
                                                primaryBtn.setOnClickListener(DialogActionListener(dialog, 1, posListener))
                                                secondaryBtn.setOnClickListener(DialogClickListener(6, dialog))
                                                dialog.show()

                                                (target as MainActivity).previousStatus = state.status
                                                return
                                            }
                                        }
                                    }
                                }
                            }
                            // This is reached only when one of the five child views is absent from
                            // the inflated prompt layout.
                            throw NullPointerException("Missing required view with ID: ".plus(promptView.getResources().getResourceName(missingId)))
                        }
                    }
                }

                (target as MainActivity).previousStatus = state.status
                return
            }
            6 -> {
                val state = value as TunnelState
                // The sharer's handler is called statically, with the instance passed in as its
                // first argument.
                TunnelSharer.onTunnelState(target as TunnelSharer, state)
                return
            }
            7 -> {
                val state = value as TunnelState
                // The session manager's handler uses the same pattern, receiving the target
                // instance explicitly.
                SessionManager.onTunnelState(target as SessionManager, state)
                return
            }
            else -> {
                // The state cast happens before the service cast, so a wrong value type fails here
                // first.
                val state = value as TunnelState
                (target as TunnelForegroundService).onTunnelStateChanged(state)
            }
        }
    }

    companion object {
        /** The words for a tunnel state, as the header and Home's status line show them. */
        @JvmStatic
        fun statusLabel(context: android.content.Context, status: ConnectionState): String = context.getString(
            when (status) {
                // Because the when is used as an expression over the enum, adding a
                // ConnectionState value will not compile until it is given a string here.
                ConnectionState.DISCONNECTED -> R.string.status_idle
                ConnectionState.CONNECTING -> R.string.status_connecting
                ConnectionState.CONNECTED -> R.string.status_connected
                ConnectionState.RECONNECTING -> R.string.status_reconnect
                ConnectionState.FAILED -> R.string.status_failed
                ConnectionState.DISCONNECTING -> R.string.status_stopping_short
            }
        )
    }
}
