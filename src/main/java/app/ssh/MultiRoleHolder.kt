/*
 * Packs several unrelated roles into one class: kind picks the role, and primary and secondary
 * hold that role's data, cast back to the expected type on each use. As a Flow it wraps an
 * upstream flow with an on-start action, an error handler, a drop-while filter or a take-while
 * filter. As a JSch Logger and UserInfo it writes to a TunnelStatusLog, and as a TunnelLogSink it
 * publishes UDP gateway states to a MutableStateFlow. Calling a method on a holder built for
 * another kind fails at the cast.
 */
package app.ssh

import android.animation.Animator
import android.animation.AnimatorSet
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.util.SparseIntArray
import android.view.ActionMode
import android.view.Menu
import android.view.View
import android.view.animation.Animation
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.collection.LongSparseArray
import androidx.collection.SimpleArrayMap
import androidx.core.view.ViewCompat
import app.tunnel.TunnelStatusLog
import app.tunnel2.TunnelLogSink
import app.tunnel2.UdpGatewayRuntimeState
import app.tunnel2.UdpGatewayStatus
import com.jcraft.jsch.Logger
import com.jcraft.jsch.UserInfo
import java.util.Arrays
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile

/**
 * The unchecked casts below only succeed if the constructor stored the types that kind's methods
 * expect.
 */
@Suppress("UNCHECKED_CAST")
class MultiRoleHolder(
    var primary: Any?,
    val kind: Int,
    var secondary: Any?,
) : Flow<Any?>, Logger, UserInfo, TunnelLogSink {

    constructor(animator: Animator) : this(
        null,
        16,
        AnimatorSet().also { set -> set.play(animator) },
    )

    constructor(animation: Animation) : this(animation, 16, null)

    /**
     * Copies both lists into primitive arrays sized by words, so weights must be at least as long
     * as words or the loop throws.
     */
    constructor(words: ArrayList<Int>, weights: ArrayList<Float>) : this(
        IntArray(words.size),
        14,
        FloatArray(words.size),
    ) {
        for (index in 0 until words.size) {
            (primary as IntArray)[index] = words[index]
            (secondary as FloatArray)[index] = weights[index]
        }
    }

    constructor(primaryStop: Int, secondaryStop: Int) : this(
        intArrayOf(primaryStop, secondaryStop),
        14,
        floatArrayOf(0.0f, 1.0f),
    )

    constructor(primaryStop: Int, middleStop: Int, secondaryStop: Int) : this(
        intArrayOf(primaryStop, middleStop, secondaryStop),
        14,
        floatArrayOf(0.0f, 0.5f, 1.0f),
    )

    constructor(password: String, logSink: TunnelStatusLog) : this(password, 12, logSink)

    /**
     * The empty set records each log text already forwarded.
     */
    constructor(logSink: TunnelStatusLog) : this(logSink, 11, LinkedHashSet<String>())

    constructor(
        target: Flow<Any?>,
        action: suspend FlowCollector<Any?>.(Throwable) -> Unit,
    ) : this(target, 7, action)

    /**
     * Kind 2 leaves both fields null. Kind 13 keeps the mutable state in primary for the sink
     * methods and a read-only view in secondary. Kinds other than 2, 4 and 13 get two empty
     * SparseIntArrays.
     */
    constructor(kind: Int) : this(null, kind, null) {
        when (kind) {
            2 -> Unit
            4 -> {
                primary = SimpleArrayMap<Any, Any?>()
                secondary = LongSparseArray<Any>()
            }
            13 -> {
                val delegate = MutableStateFlow(UdpGatewayRuntimeState(null, null, null, 7))
                primary = delegate
                secondary = delegate.asStateFlow()
            }
            else -> {
                primary = SparseIntArray()
                secondary = SparseIntArray()
            }
        }
    }

    /**
     * Any kind other than 6, 7 or 8 falls through to takeWhile.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (kind) {
            6 -> {
                val upstream = secondary as Flow<Any?>
                upstream.onStart(primary as suspend FlowCollector<Any?>.() -> Unit).collect(collector)
            }
            7 -> {
                val upstream = primary as Flow<Any?>
                upstream.catch(secondary as suspend FlowCollector<Any?>.(Throwable) -> Unit).collect(collector)
            }
            // Values are skipped while the predicate holds, and once one fails it, that value and
            // all later ones pass untested: with predicate x < 3, upstream 1, 2, 3, 1 emits 3 and
            // 1.
            8 -> {
                val upstream = primary as Flow<Any?>
                val predicate = secondary as suspend (Any?) -> Boolean
                var matched = false
                upstream.collect { value ->
                    if (matched) {
                        collector.emit(value)
                    } else if (!predicate(value)) {
                        matched = true
                        collector.emit(value)
                    }
                }
            }
            else -> {
                val upstream = primary as Flow<Any?>
                upstream.takeWhile(secondary as suspend (Any?) -> Boolean).collect(collector)
            }
        }
    }


    /**
     * Each sink call replaces the whole state, so a message set by logLine is gone after the next
     * connect or relay update.
     */
    override fun notifyConnect(localPort: Int, serverLabel: String) {
        val holder = primary as MutableStateFlow<UdpGatewayRuntimeState>
        holder.value = UdpGatewayRuntimeState(UdpGatewayStatus.READY, "$serverLabel:$localPort", null, 4)
    }

    override fun setEnabled(enabled: Boolean) {
        val holder = primary as MutableStateFlow<UdpGatewayRuntimeState>
        holder.value = UdpGatewayRuntimeState(if (enabled) UdpGatewayStatus.WAITING else UdpGatewayStatus.DISABLED, null, null, 6)
    }

    override fun logLine(message: String?) {
        val holder = primary as MutableStateFlow<UdpGatewayRuntimeState>
        holder.value = UdpGatewayRuntimeState(UdpGatewayStatus.UNAVAILABLE, null, if (message.isNullOrBlank()) null else message, 2)
    }

    override fun notifyRelay(remotePort: Int, targetHost: String) {
        val holder = primary as MutableStateFlow<UdpGatewayRuntimeState>
        holder.value = UdpGatewayRuntimeState(UdpGatewayStatus.ACTIVE, "$targetHost:$remotePort", null, 4)
    }

    override fun getPassphrase(): String? = null

    override fun getPassword(): String? = primary as String?

    override fun promptPassphrase(message: String?): Boolean = false

    /**
     * Returning true lets JSch go on to read the password from primary; passphrase prompts are
     * declined and yes/no questions answered yes.
     */
    override fun promptPassword(message: String?): Boolean = true

    override fun promptYesNo(message: String?): Boolean = true

    /**
     * Null or blank server text is ignored.
     */
    override fun showMessage(message: String?) {
        val text = (message ?: "").trim()
        if (!text.isBlank()) {
            (secondary as TunnelStatusLog).logInfo("Server Message:\n$text")
        }
    }

    override fun isEnabled(level: Int): Boolean = true

    override fun log(level: Int, message: String?) {
        val holder = primary as TunnelStatusLog
        val normalized = (message ?: "").trimEnd()
        if (normalized.isBlank()) return

        val lowercase = normalized.lowercase(Locale.ROOT)
        // JSch levels run DEBUG 0 to FATAL 4, so level < 2 drops debug and info; the text checks
        // drop known-hosts and getInputStream order notices at any level.
        val filtered = when {
            lowercase.contains("permanently added", false) && lowercase.contains("known hosts", false) -> null
            lowercase.contains("getinputstream() should be called before connect()", false) -> null
            level < 2 -> null
            else -> normalized
        }

        // A text already in the set is not logged again, and the set is never cleared.
        if (filtered == null || !(secondary as LinkedHashSet<String>).add(filtered)) return

        val jschException = filtered.contains("JSchException", true)
        // Both branches test level >= 3, so levels 3 and up get the error summary and level 2 the
        // warning one; the raw message is never logged.
        val summary = if ((if (jschException) level >= 3 else level >= 3)) {
            "SSH engine reported a connection error."
        } else {
            "SSH engine reported a warning."
        }

        // A level above 4 gets the error summary but is logged as info.
        when (level) {
            2 -> holder.logWarning(summary)
            3, 4 -> holder.logError(summary)
            else -> holder.logInfo(summary)
        }
    }

    fun clearSparseArray() {
        (primary as SparseIntArray).clear()
    }

    /**
     * Leaves index requiredSize valid in primary, with unused slots holding -1.
     */
    fun ensureCapacity(requiredSize: Int) {
        val src = primary as IntArray?
        if (src == null) {
            // requiredSize 3 gives max(3, 10) + 1 = 11 slots.
            val values = IntArray(maxOf(requiredSize, 10) + 1)
            primary = values
            Arrays.fill(values, -1)
            return
        }

        if (requiredSize < src.size) return

        // Grow by doubling until the index fits.
        var newSize = src.size
        // From size 11, requiredSize 11 doubles once to 22 and requiredSize 40 twice to 44.
        while (newSize <= requiredSize) {
            newSize *= 2
        }

        val values = IntArray(newSize)
        primary = values
        System.arraycopy(src, 0, values, 0, src.size)
        // Only the new tail gets -1; copied entries keep their values.
        Arrays.fill(values, src.size, values.size, -1)
    }

    companion object {
        /**
         * For columns of 1 or more, column always ends below columns, so the last check adds
         * nothing and the result counts full rows only: 7 cells in 3 columns give 2. For columns
         * of 0 or less, each cell adds a row and the last check one more, so 2 cells give 3.
         */
        @JvmStatic
        fun countWrappedRows(gridSize: Int, columns: Int): Int {
            var rows = 0
            var column = 0
            repeat(gridSize) {
                column++
                if (column == columns) {
                    rows++
                    column = 0
                } else if (column > columns) {
                    rows++
                    column = 1
                }
            }
            return if (column + 1 > columns) rows + 1 else rows
        }
    }
}
