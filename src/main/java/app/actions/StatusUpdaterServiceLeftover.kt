/*
 * Syncs the foreground service with each TunnelState the flow emits. The notified fields cache
 * what status notification 1001 last showed, and lastStatus holds the previous status, so each
 * step compares the new state with the last one. On a change the notification is rebuilt. On
 * entering CONNECTED a pending reconnect alert (1002) is posted, and the watchdog and monitor jobs
 * start or are cancelled as the status changes. A direct drop from CONNECTED to FAILED goes to
 * handleFailure, and cleanup runs once a requested stop reaches DISCONNECTED.
 */
package app.actions

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.service.TunnelForegroundService
import kotlinx.coroutines.launch
import app.tunnel.ui.SuspendActionContinuation
import app.tunnel.ConnectionState
import app.tunnel.TunnelState
import app.service.coroutine.StallWatchdog

/**
 * StatusUpdater's foreground-service kind (any kind not 0 to 7), kept aside and not built: it is
 * the body TunnelForegroundService.onTunnelStateChanged now runs, which StatusUpdater calls. It
 * read TunnelState.statusDetail and isStopRequested, which the state does not carry.
 */
class StatusUpdater(val kind: Int, val target: Any) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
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
                    // While suppressStatusNotification is set the notification is cancelled for
                    // every status; otherwise DISCONNECTED and FAILED cancel it and the other
                    // states post it.
                    if (!service.suppressStatusNotification) {
                        when (status) {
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
                    // The cache is updated even while suppressed, so lifting suppression posts
                    // nothing until one of the three values changes.
                    service.notifiedStatus = status
                    service.notifiedConnectedAt = connectedAtMillis
                    service.notifiedConfigName = activeConfigName
                }

                // Fires only on the transition into CONNECTED, not on each CONNECTED emission, and
                // the pending flag is cleared after posting so the alert appears once.
                if (status == ConnectionState.CONNECTED && service.lastStatus != ConnectionState.CONNECTED) {
                    if (service.reconnectAlertPending) {
                        val launchIntent = Intent(service, MainActivity::class.java)
                        val pendingIntent = PendingIntent.getActivity(
                            service, 2, launchIntent, 201326592
                        )
                        val builder = NotificationCompat.Builder(service, "braroro_reconnect_alert")
                        builder.setSmallIcon(R.drawable.ic_1ftunnel)
                        builder.setContentTitle(service.getString(R.string.notification_connected_title))
                        val profile = activeConfigName
                        // A non-blank profile name goes into the text; a null or blank one uses
                        // the plain reconnected text.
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
                if (statusDetail != null) {
                    // A null detail keeps the previous one instead of clearing it.
                    service.lastStatusDetail = statusDetail
                }
                // onConnectionLost runs on any move away from CONNECTED, before the jobs below are
                // cancelled.
                if (status != ConnectionState.CONNECTED && service.lastStatus == ConnectionState.CONNECTED) {
                    service.onConnectionLost()
                }

                // Background jobs only run while connected
                if (status != service.lastStatus) {
                    if (status == ConnectionState.CONNECTED) {
                        // The null check keeps a single watchdog. Leaving CONNECTED cancels it and
                        // nulls the field, so the next connection starts a fresh one; the monitor
                        // job below follows the same rule.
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

                // Only a FAILED that directly follows CONNECTED is handed to handleFailure, and
                // not while suppressFailureHandling is set; a missing error falls back to a
                // generic message.
                if (status == ConnectionState.FAILED && service.lastStatus == ConnectionState.CONNECTED && !service.suppressFailureHandling) {
                    val err = state.lastError
                    service.handleFailure(err ?: "Tunnel engine disconnected", true, 0L)
                }

                // stopPending persists across emissions, so DISCONNECTED triggers cleanup even if
                // other states arrive in between.
                if (state.isStopRequested() || status == ConnectionState.DISCONNECTING) {
                    service.stopPending = true
                }

                // cleanup runs before stopSelf, once a stop has been requested and the tunnel
                // reports DISCONNECTED.
                if (service.stopPending && status == ConnectionState.DISCONNECTED) {
                    service.cleanup()
                    service.stopSelf()
                }

                service.lastStatus = status
                return
            }
        }
    }
}
