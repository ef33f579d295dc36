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
import com.google.android.material.snackbar.SnackbarContentLayout
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.service.TunnelForegroundService
import core.ActivityAction
import app.AppServices
import dialog.DialogActionListener
import k2.k_2
import k2.m_2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import listeners.DialogClickListener
import n0.a0_2
import n0.b0_2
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
     * Each kind expects its own value and target types: kind 0 takes a List, kinds 1 and 5 to 7
     * take a TunnelState, and any other kind, negative included, is treated as the
     * foreground-service case. A mismatched value or target fails with ClassCastException.
     */
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val templates = value as List<*>
                (target as PayloadFragment).templates = templates
                return
            }
            1 -> {
                // The body is TunnelStatsFragment.render.
                (target as TunnelStatsFragment).render(value as TunnelState)
                return
            }
            2 -> {
                // Keeps the value and stops the collection
                (target as Ref.ObjectRef<Any?>).element = value
                throw n4.a_2(this)
            }
            3 -> {
                (target as l4.o_2).j.i(value)
                return
            }
            4 -> {
                val store = target as a0_2
                if (store.m.t() !is b0_2) {
                    a0_2.b(store, true)
                }
                return
            }
            5 -> {
                val state = value as TunnelState
                val mainActivity = target as MainActivity
                val binding = mainActivity.binding
                binding.statusText.text = when (state.status) {
                    ConnectionState.DISCONNECTED -> mainActivity.getString(R.string.status_idle)
                    ConnectionState.CONNECTING -> mainActivity.getString(R.string.status_connecting)
                    ConnectionState.CONNECTED -> mainActivity.getString(R.string.status_connected)
                    ConnectionState.RECONNECTING -> mainActivity.getString(R.string.status_reconnect)
                    ConnectionState.FAILED -> mainActivity.getString(R.string.status_failed)
                    ConnectionState.DISCONNECTING -> mainActivity.getString(R.string.status_stopping_short)
                }

                // Status popup snackbar logic
                val prev = mainActivity.previousStatus
                // prev is null on the first emission, so opening the screen while already
                // connected shows no popup. Only a real change into CONNECTED does.
                if (prev != null && state.status == ConnectionState.CONNECTED && prev != ConnectionState.CONNECTED) {
                    val root = mainActivity.binding.contentRoot
                    val mainContent = mainActivity.getString(R.string.main_connected_popup)

                    // Nearest content frame (or outermost frame) hosts the snackbar
                    var view: View? = root
                    var targetParent: ViewGroup? = null
                    // The walk stops at the window's content frame. Otherwise targetParent ends up
                    // as the outermost FrameLayout passed on the way up.
                    while (view != null) {
                        if (view is FrameLayout) {
                            if (view.id == android.R.id.content) {
                                targetParent = view
                                break
                            } else {
                                targetParent = view
                            }
                        }
                        val parent = view?.parent
                        view = if (parent is View) parent else null
                    }
                    // No FrameLayout among root and its ancestors means there is nothing to host
                    // the snackbar.
                    if (targetParent == null) {
                        throw IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.")
                    }

                    val context = targetParent.context
                    val inflater = LayoutInflater.from(context)
                    val ta = context.obtainStyledAttributes(k_2.B)
                    val backgroundAttr = ta.getResourceId(0, -1)
                    val maxWidthAttr = ta.getResourceId(1, -1)
                    ta.recycle()

                    // If either styled attribute is missing (-1), the older design layout is used
                    // instead of the Material one.
                    val layoutId = if (backgroundAttr == -1 || maxWidthAttr == -1) R.layout.design_layout_snackbar_include else R.layout.mtrl_layout_snackbar_include
                    val contentLayout = inflater.inflate(layoutId, targetParent, false) as SnackbarContentLayout
                    val snackbar = k_2(context, targetParent, contentLayout, contentLayout)

                    val textView = (snackbar.i.getChildAt(0) as SnackbarContentLayout).messageView
                    textView.text = mainContent
                    snackbar.k = -1

                    val anchorView = mainActivity.binding.snackbarAnchor
                    snackbar.l?.a()
                    val listener = k2.f_2(snackbar, anchorView)
                    // The global-layout listener is only added while the anchor is attached. The
                    // attach-state listener is always added so the listener can follow later
                    // attach and detach events.
                    val anchorId = anchorView.isAttachedToWindow
                    if (anchorId) {
                        anchorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
                    }
                    anchorView.addOnAttachStateChangeListener(listener)
                    snackbar.l = listener

                    val colorList = ColorStateList.valueOf(ContextCompat.getColor(mainActivity, R.color.green))
                    snackbar.i.setBackgroundTintList(colorList)

                    val contentLayoutInner = snackbar.i.getChildAt(0) as SnackbarContentLayout
                    // A colour int of -1 is 0xFFFFFFFF, which is opaque white.
                    contentLayoutInner.messageView.setTextColor(-1)

                    // Hands the snackbar to the snackbar manager queue
                    val manager = j3.e_2.j()
                    val finalDuration = snackbar.f()
                    val callback = snackbar.u
                    val lock = manager.a
                    // The manager's current and queued entries are read and replaced together
                    // under its lock.
                    synchronized(lock) {
                        if (manager.k(callback)) {
                            val current = manager.c as m_2
                            current.b = finalDuration
                            (manager.b as Handler).removeCallbacksAndMessages(current)
                            manager.q(manager.c as m_2)
                        } else {
                            val next = manager.d as m_2?
                            if (next != null && next.a.get() === callback) {
                                (manager.d as m_2).b = finalDuration
                            } else {
                                manager.d = m_2(finalDuration, callback)
                            }
                            val current = manager.c as m_2?
                            if (current == null || !manager.b(current, 4)) {
                                manager.c = null
                                manager.s()
                            }
                        }
                    }

                    // Prompt dialogue logic: asked once, only while battery optimisation applies
                    val act = target as MainActivity
                    // The flag is written before the dialog is built. The prompt is never offered
                    // again, even if it is dismissed or inflation throws below.
                    if (!AppServices.getInstance().prefs.getBoolean("battery_prompt_shown", false)) {
                        // If the check throws, the app is treated as not exempt, and the prompt is
                        // shown.
                        val isIgnoring = runCatching {
                            val powerManager = act.getSystemService("power") as PowerManager
                            powerManager.isIgnoringBatteryOptimizations(act.packageName)
                        }.getOrDefault(false)
                        if (!isIgnoring) {
                            AppServices.getInstance().prefs.edit().putBoolean("battery_prompt_shown", true).apply()
                            val title = act.getString(R.string.battery_prompt_title)
                            val msg = act.getString(R.string.battery_prompt_message)
                            val posText = act.getString(R.string.battery_prompt_allow)
                            val negText = act.getString(R.string.battery_prompt_later)
                            val posListener = ActivityAction(act, 2)

                            val promptView = LayoutInflater.from(act).inflate(R.layout.dialog_prompt, null, false)
                            // missingId names the first view not found, for the error thrown
                            // below.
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
                                                val promptLayout = promptView as LinearLayout
                                                icon.setImageResource(R.drawable.ic_battery)
                                                titleLabel.text = title
                                                message.text = msg
                                                primaryBtn.text = posText
                                                secondaryBtn.text = negText

                                                val dialogBuilder = y1.b_2(act)
                                                (dialogBuilder.c as h.d_2).q = promptLayout
                                                val dialog: Dialog = dialogBuilder.c()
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
                            throw NullPointerException("Missing required view with ID: ".plus(promptView.getResources().getResourceName(missingId)))
                        }
                    }
                }

                (target as MainActivity).previousStatus = state.status
                return
            }
            6 -> {
                val state = value as TunnelState
                TunnelSharer.onTunnelState(target as TunnelSharer, state)
                return
            }
            7 -> {
                val state = value as TunnelState
                SessionManager.onTunnelState(target as SessionManager, state)
                return
            }
            else -> {
                val state = value as TunnelState
                val status = state.status
                val connectedAtMillis = state.connectedAtMillis
                val activeConfigName = state.activeConfigName

                val service = target as TunnelForegroundService
                val scope = service.serviceScope
                // The ongoing notification is only rebuilt when something it shows has changed
                if (status != service.notifiedStatus || connectedAtMillis != service.notifiedConnectedAt || activeConfigName != service.notifiedConfigName) {
                    val notificationManager = service.getSystemService("notification") as NotificationManager
                    // When suppressed, any existing status notification is removed whatever the
                    // status.
                    if (!service.suppressStatusNotification) {
                        when (status) {
                            // Both DISCONNECTED and FAILED remove the status notification. Only
                            // the active and stopping states show it.
                            ConnectionState.DISCONNECTED -> notificationManager.cancel(1001)
                            ConnectionState.CONNECTING,
                            ConnectionState.CONNECTED,
                            ConnectionState.RECONNECTING -> {
                                notificationManager.notify(1001, service.buildStatusNotification(status, connectedAtMillis, activeConfigName))
                            }
                            ConnectionState.DISCONNECTING -> notificationManager.notify(1001, service.buildStatusNotification(status, connectedAtMillis, activeConfigName))
                            ConnectionState.FAILED -> notificationManager.cancel(1001)
                        }
                    } else {
                        notificationManager.cancel(1001)
                    }
                    // These are recorded even while notifications are suppressed. Lifting
                    // suppression therefore has no effect until status, start time or profile name
                    // changes.
                    service.notifiedStatus = status
                    service.notifiedConnectedAt = connectedAtMillis
                    service.notifiedConfigName = activeConfigName
                }

                // This fires only on the edge into CONNECTED. The alert is sent at most once per
                // pending flag, because the flag is cleared after posting.
                if (status == ConnectionState.CONNECTED && service.lastStatus != ConnectionState.CONNECTED) {
                    if (service.reconnectAlertPending) {
                        val launchIntent = Intent(service, MainActivity::class.java)
                        // With the same intent, a different request code gives a separate
                        // PendingIntent. This one uses 2.
                        val pendingIntent = PendingIntent.getActivity(
                            service, 2, launchIntent, 201326592
                        )
                        // The alert uses id 1002 so it does not replace the ongoing status
                        // notification, which uses 1001.
                        val builder = NotificationCompat.Builder(service, "braroro_reconnect_alert")
                        builder.setSmallIcon(R.drawable.ic_1ftunnel)
                        builder.setContentTitle(service.getString(R.string.notification_connected_title))
                        val profile = activeConfigName
                        builder.setContentText(
                            if (profile != null && !profile.isBlank()) {
                                service.getString(R.string.notification_reconnected_with_profile, profile) ?: service.getString(R.string.notification_reconnected)
                            } else {
                                service.getString(R.string.notification_reconnected)
                            }
                        )
                        builder.setContentIntent(pendingIntent)
                        builder.setAutoCancel(true)
                        builder.setColor(service.getColor(R.color.green))
                        builder.setPriority(1)
                        builder.setCategory("status")
                        val notification = builder.build()
                        (service.getSystemService("notification") as NotificationManager).notify(1002, notification)
                        service.reconnectAlertPending = false
                    }
                }

                val statusDetail = state.statusDetail
                // A null detail keeps the last known one instead of clearing it.
                if (statusDetail != null) {
                    service.lastStatusDetail = statusDetail
                }
                if (status != ConnectionState.CONNECTED && service.lastStatus == ConnectionState.CONNECTED) {
                    service.onConnectionLost()
                }

                // Background jobs only run while connected
                if (status != service.lastStatus) {
                    if (status == ConnectionState.CONNECTED) {
                        if (service.watchdogJob == null) {
                            service.watchdogJob = scope.launch(block = StallWatchdog(service, null))
                        }
                    } else {
                        service.watchdogJob?.cancel(null)
                        service.watchdogJob = null
                    }

                    if (status == ConnectionState.CONNECTED) {
                        if (service.monitorJob == null) {
                            service.monitorJob = scope.launch(block = SuspendActionContinuation(service, null, 14))
                        }
                    } else {
                        service.monitorJob?.cancel(null)
                        service.monitorJob = null
                    }
                }

                // Failure handling runs only when FAILED follows straight on from CONNECTED. A
                // failure during CONNECTING or RECONNECTING does not reach handleFailure.
                if (status == ConnectionState.FAILED && service.lastStatus == ConnectionState.CONNECTED && !service.suppressFailureHandling) {
                    val err = state.lastError
                    // A null error falls back to a fixed message, so handleFailure always gets
                    // text.
                    service.handleFailure(err ?: "Tunnel engine disconnected", true, 0L)
                }

                // stopPending latches and is not cleared here. A later DISCONNECTED, even several
                // emissions on, still triggers cleanup.
                if (state.isStopRequested() || status == ConnectionState.DISCONNECTING) {
                    service.stopPending = true
                }

                // A DISCONNECTED without an earlier stop request or DISCONNECTING leaves the
                // service running.
                if (service.stopPending && status == ConnectionState.DISCONNECTED) {
                    service.cleanup()
                    service.stopSelf()
                }

                // This must stay the last step. Every transition check above compares against the
                // previous status, so assigning it earlier would hide the edges into and out of
                // CONNECTED.
                service.lastStatus = status
                return
            }
        }
    }
}
