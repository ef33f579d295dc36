/*
 * Builds and shows the diagnostics log panel. refreshLogs merges the system-info rows in messages
 * and the tunnel entries in logs into one HTML string, filtered by the spinner level. It reduces
 * server-sent markup to a small tag set and puts the rendered text into logText. After setting the
 * text it registers a one-shot pre-draw listener that either pins the log to the bottom or
 * restores the earlier scroll offset once the new layout is measured. collectSystemInfo builds
 * rows of the same type as messages from build properties and the current physical network, and
 * the expanded flag gates refreshing.
 */
package app.diagnostics2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import app.home.HomeFragment
import app.ssh.StateHolder
import kotlinx.coroutines.Job
import app.tunnel.LogLevel
import app.tunnel.LogMessages
import app.tunnel.TunnelLog
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import app.ActivityContext
import app.AppServices
import com.braroro.app.MainActivity
import com.braroro.app.R
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

class LogPanel(
  @JvmField val host: HomeFragment,
  private val anchor: LinearLayout,
  private val controlBar: LinearLayout,
  @JvmField val levelSpinner: Spinner,
  clearButton: MaterialButton,
  shareButton: MaterialButton,
  @JvmField val actionButton: MaterialButton,
  private val toggleButton: MaterialButton,
  @JvmField val autoScrollSwitch: SwitchMaterial,
  @JvmField val logScroll: NestedScrollView,
  @JvmField val logText: TextView,
  @JvmField val outerScroll: NestedScrollView,
) {
  /**
   * One SimpleDateFormat is shared by every line that refreshLogs formats; the class is not
   * thread-safe, so formatting must stay on one thread.
   */
  private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
  @JvmField var statusHolder: Runnable? = null
  @JvmField var holder: StateHolder? = null
  var coreHandle: Job? = null
  @JvmField var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
  /**
   * Entries rendered by refreshLogs, filtered by exact level match against the spinner choice.
   */
  @JvmField var logs: List<TunnelLog> = emptyList()
  /**
   * Rows shown only when the filter is All or Info, each stamped with startTime rather than its
   * own time.
   */
  @JvmField var messages: List<SystemInfoRow> = emptyList()
  var snapshotLogs: List<TunnelLog> = emptyList()
  var snapshotMessages: List<SystemInfoRow> = emptyList()
  @JvmField var startTime: Long = 0
  @JvmField var pending = false
  var selectedLevel = AdapterView.INVALID_POSITION
  /**
   * When true, refreshLogs pins the view to the bottom whatever force says; clearLogs and
   * reselecting the current level set it back to true.
   */
  @JvmField var followTail = true
  /**
   * While false, refreshLogs returns at once without touching the text or scroll position.
   */
  @JvmField var expanded = true
  @JvmField var scrolled = false

  companion object {
    /**
     * Group 1 keeps the "Ping x (y): " prefix and group 2 the digits, so "Ping x (y): 120ms"
     * yields that label and 120.
     */
    private val PING_PATTERN = Regex("^(Ping .+ \\(.+\\): )(\\d+)ms$")
    /**
     * DOT_MATCHES_ALL lets the captured body span several lines of markup.
     */
    private val SERVER_MESSAGE_PATTERN =
      Regex("^Server message:\\s*(.*)$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val HTML_COMMENT_PATTERN = Regex("(?is)<!--.*?-->")
    /**
     * Finds anything tag-like that starts with a letter; the name pattern below then splits it
     * into closing slash, name and attribute text.
     */
    private val HTML_TAG_PATTERN = Regex("<\\s*/?\\s*[A-Za-z][^>]*>")
    private val HTML_TAG_NAME_PATTERN = Regex("<\\s*(/?)\\s*([A-Za-z][A-Za-z0-9]*)\\b([^>]*)/?>")
    /**
     * No-break space, zero-width characters, byte-order mark and variation selectors, which make a
     * line look empty without being blank.
     */
    private val INVISIBLE_CHAR_PATTERN = Regex("[\\u00A0\\u200B\\u200C\\u200D\\uFEFF\\uFE0E\\uFE0F]")
    /**
     * Removes the whole element with its content; the backreference requires the closing tag to
     * have the same name, and the lazy match stops at the first such close.
     */
    private val UNSAFE_BLOCK_PATTERN =
      Regex("(?is)<\\s*(script|style|iframe|object|embed|video|audio|canvas|svg)\\b[^>]*>.*?<\\s*/\\s*\\1\\s*>")
    private val ALIGN_CENTER_PATTERN = Regex("\\balign\\s*=\\s*(['\"]?)center\\1")
    /**
     * Group 2 is the color value, and the backreference makes the closing quote match the opening
     * one.
     */
    private val COLOR_ATTR_PATTERN = Regex("\\bcolor\\s*=\\s*(['\"]?)(#[0-9A-Fa-f]{3,8}|[A-Za-z]+)\\1")
    private val COLOR_VALUE_PATTERN = Regex("#[0-9A-Fa-f]{3,8}|[A-Za-z]+")
    private val BR_TAG_PATTERN = Regex("<\\s*br\\s*/?\\s*>")

    @JvmField
    var DBG = true

    /**
     * CRLF and lone CR are normalized before the newline-to-br step, so "a\r\nb" becomes "a<br>b"
     * rather than two breaks.
     */
    fun toHtml(text: String): String =
      TextUtils.htmlEncode(text).replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<br>")

    // First non-VPN network that uses cellular, Wi-Fi or ethernet transport.
    fun findPhysicalNetwork(cm: ConnectivityManager): Network? {
      // Returns the first match in the order the system lists networks, so with Wi-Fi and cellular
      // both up the result depends on that order.
      for (net in cm.allNetworks) {
        val cap = cm.getNetworkCapabilities(net) ?: continue
        if (cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
        if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
          cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
          cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        ) {
          return net
        }
      }
      return null
    }

    /**
     * Every attribute except center alignment is dropped: openTag("p", "align='center' class=x")
     * gives <p align="center">.
     */
    @JvmStatic fun openTag(name: String, attributes: String): String =
      "<" + name + if (ALIGN_CENTER_PATTERN.containsMatchIn(attributes)) " align=\"center\">" else ">"

    // Closes the most recently opened tag with this name, or drops an unmatched closing tag.
    @JvmStatic fun closeTag(openTags: ArrayList<String>, name: String): String {
      // Searching from the end closes the innermost tag of that name: with [b, i, b], closing b
      // removes the last b and leaves [b, i].
      val index = openTags.lastIndexOf(name)
      if (index == -1) {
        return ""
      }
      openTags.removeAt(index)
      return "</$name>"
    }
  }

  /**
   * The three last-message fields are reset together under the manager's lock, and only then is
   * the published entry list emptied.
   */
  fun clearLogs() {
    followTail = true
    val logManager = AppServices.logManager
    synchronized(logManager.lock) {
      logManager.lastMessage = null
      logManager.lastLevel = null
      logManager.lastLoggedAt = 0L
    }
    logManager.entriesState.value = emptyList()
  }

  fun shareLogs() {
    // Returns quietly when the fragment has no activity of the expected type; what is copied is
    // the displayed text, already filtered and formatted.
    val ctx = host.activity as? ActivityContext ?: return
    (ctx as MainActivity).copyToClipboard("1FTunnel logs", logText.text.toString())
  }

  // A line counts as blank when only whitespace and invisible characters remain.
  private fun isVisuallyBlank(text: String): Boolean =
    INVISIBLE_CHAR_PATTERN.replace(text, "").isBlank()

  fun refreshLogs(force: Boolean) {
    if (!expanded) return
    snapshotLogs = logs
    snapshotMessages = messages
    selectedLevel = levelSpinner.selectedItemPosition
    // The offset is captured before the text changes so the pre-draw listener can restore it
    // against the new content height.
    val oldScrollY = logScroll.scrollY
    val oldForce = force || followTail
    // Positions 1 to 3 select a single level; any other position shows everything. Matching is
    // exact, so Warning hides errors.
    val filterLevel = when (levelSpinner.selectedItemPosition) {
      1 -> LogLevel.INFO
      2 -> LogLevel.WARNING
      3 -> LogLevel.ERROR
      else -> null
    }
    val filteredLogs = filterLevel?.let { lvl -> logs.filter { it.level == lvl } } ?: logs
    val outputLines = mutableListOf<String>()
    if (filterLevel == null || filterLevel == LogLevel.INFO) {
      messages.forEach { row ->
        val timestamp = TextUtils.htmlEncode("[${timeFormat.format(Date(startTime))}] ")
        var body = toHtml(row.text)
        val greenValue = row.greenValue
        // Both sides are HTML-encoded so the search runs on the escaped body, and every occurrence
        // of the value is underlined and colored.
        if (greenValue != null && !greenValue.isBlank()) {
          body = body.replace(
            TextUtils.htmlEncode(greenValue),
            "<font color=\"#168243\"><u>${TextUtils.htmlEncode(greenValue)}</u></font>",
          )
        }
        outputLines.add(timestamp + body)
      }
    }
    // Drops blank lines, host-key and fingerprint lines, and "rejected proxy/socks" lines that end
    // in EOF.
    filteredLogs.filter { entry ->
      val trimmed = entry.message.trim()
      trimmed.isNotBlank() &&
          !trimmed.startsWith("Host key:", ignoreCase = true) &&
          !trimmed.startsWith("Fingerprint:", ignoreCase = true) &&
          !trimmed.startsWith("Finger print:", ignoreCase = true) &&
          !(trimmed.contains("rejected proxy/socks", ignoreCase = true) && trimmed.endsWith("EOF", ignoreCase = true))
    }.forEach { entry ->
      val prefix = "[${timeFormat.format(Date(entry.timeMillis))}]"
      val badge = when (entry.level) {
        LogLevel.INFO -> ""
        LogLevel.WARNING -> " WARN"
        LogLevel.ERROR -> " ERR"
      }
      val head = TextUtils.htmlEncode("$prefix$badge ")
      val rawMessage = entry.message
      val serverMessageMarkup =
        SERVER_MESSAGE_PATTERN.find(rawMessage.trimEnd())?.groupValues?.getOrNull(1)?.trim()
      val line = if (serverMessageMarkup != null) {
        val label = TextUtils.htmlEncode(resString(R.string.log_server_message_label))
        // Comments go first, then unsafe blocks, then br tags become newlines; each line loses
        // invisible characters and visually blank lines are removed, so "a<br><br>b" ends as
        // "a\nb".
        val cleanHtml = HTML_COMMENT_PATTERN.replace(serverMessageMarkup, "")
          .let { UNSAFE_BLOCK_PATTERN.replace(it, "") }
          .replace(BR_TAG_PATTERN, "\n")
          .replace("\r\n", "\n")
          .replace("\r", "\n")
          .lineSequence()
          .map { it.replace(INVISIBLE_CHAR_PATTERN, "").trimEnd() }
          .filterNot(::isVisuallyBlank)
          .joinToString("\n")
          .trim()
        // Empty markup shows a fixed received notice, markup without tags is escaped as plain
        // text, and only real markup goes through the tag rebuilder.
        val body = if (cleanHtml.isBlank()) {
          toHtml(resString(R.string.log_server_message_received))
        } else if (!HTML_TAG_PATTERN.containsMatchIn(cleanHtml)) {
          toHtml(cleanHtml)
        } else {
          // Names of tags opened but not yet closed, in opening order; closeTag removes from it
          // and the end of this branch closes whatever remains.
          val incompleteTags = ArrayList<String>()
          // Rebuilds each tag without its attributes, keeping only centering and font colors.
          val safe = HTML_TAG_PATTERN.replace(cleanHtml) { tagMatch ->
            val tag = tagMatch.value
            val parts = HTML_TAG_NAME_PATTERN.matchEntire(tag)
            if (parts == null) {
              // A tag-like fragment that the name pattern cannot split is shown as escaped text
              // instead of markup.
              TextUtils.htmlEncode(tag)
            } else {
              val closing = parts.groupValues[1].isNotEmpty()
              val name = parts.groupValues[2].lowercase(Locale.US)
              val attributes = parts.groupValues[3]
              when {
                name == "br" -> "<br>"
                closing -> closeTag(incompleteTags, name)
                // A self-closing tag is emitted as an opening tag closed at once and is not
                // recorded, so its formatting covers nothing that follows.
                tag.endsWith("/>") -> openTag(name, attributes) + "</$name>"
                name == "font" -> {
                  incompleteTags.add(name)
                  val color = COLOR_ATTR_PATTERN.find(attributes)?.groupValues?.getOrNull(2)
                  // A color is kept only when it is a 3- to 8-digit hex value or a plain word;
                  // otherwise the font tag carries no attributes.
                  if (color != null && COLOR_VALUE_PATTERN.matches(color)) "<font color=\"$color\">" else "<font>"
                }
                else -> {
                  incompleteTags.add(name)
                  openTag(name, attributes)
                }
              }
            }
          }.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<br>").trim()
          // Leftover tags are closed innermost first, so a stack [b, font] appends </font></b> and
          // unclosed server markup cannot leak into later lines.
          safe + incompleteTags.asReversed().joinToString("") { "</$it>" }
        }
        "$head$label<br>$body"
      } else {
        // A few known messages are replaced by fixed text; the result keeps at most two non-blank
        // lines joined with " / " and is cut to 140 characters.
        val safeMessage = when {
          rawMessage.startsWith("ssh server version:", ignoreCase = true) -> "SSH server ready."
          rawMessage.startsWith("1FTunnel Connected", ignoreCase = true) -> "Connected."
          rawMessage.equals("ssh connected.", ignoreCase = true) -> "SSH connected."
          else -> rawMessage.trim()
        }
        .lineSequence()
        .map { it.replace(INVISIBLE_CHAR_PATTERN, "").trimEnd() }
        .filter { it.isNotBlank() }
        .take(2)
        .joinToString(" / ")
        .take(140)
        .trim()
        val safeMessage2 = LogMessages.translate(host.requireContext(), safeMessage)
        val pingMatch = PING_PATTERN.matchEntire(safeMessage2)
        val pingHtml = pingMatch?.let {
          val label = it.groupValues[1]
          val ms = it.groupValues[2].toLongOrNull() ?: return@let null
          // Colors follow the value: 120 ms falls in the first band, 200 ms in the second, and
          // anything above 300 ms in the third.
          val color = when {
            ms <= 150L -> "#168243"
            ms <= 300L -> "#9A6500"
            else -> "#C62828"
          }
          TextUtils.htmlEncode(label) + "<font color=\"$color\"><b>${ms}ms</b></font>"
        }
        when {
          // The check uses the untranslated text, so the Connected style applies whatever the
          // translation returns.
          safeMessage.equals("Connected.", ignoreCase = true) ->
            "$head<font color=\"#168243\"><b>${toHtml(safeMessage2)}</b></font>"
          pingHtml != null -> "$head$pingHtml"
          else -> "$head${toHtml(safeMessage2)}"
        }
      }
      outputLines.add(
        when (entry.level) {
          LogLevel.INFO -> line
          // Warning and error lines share one wrapping color, the same one used for slow pings.
          LogLevel.WARNING, LogLevel.ERROR -> "<font color=\"#C62828\">$line</font>"
        }
      )
    }
    val allLines: List<String> = outputLines
    val displayText = if (allLines.isEmpty()) {
      resString(R.string.log_no_logs_yet)
    } else {
      HtmlCompat.fromHtml(allLines.joinToString("<br>"), HtmlCompat.FROM_HTML_MODE_COMPACT)
        .let { spanned ->
          val editable = SpannableStringBuilder(spanned)
          // The index advances only when no character is deleted, so each run of newlines
          // collapses to one: "a\n\n\nb" becomes "a\nb".
          var i = 1
          while (i < editable.length) {
            if (editable[i] == '\n' && editable[i - 1] == '\n') {
              editable.delete(i, i + 1)
            } else {
              i++
            }
          }
          editable
        }
    }
    logText.text = displayText
    // Removing the previous listener first means only the latest refresh decides the scroll
    // position when several refreshes happen before a draw.
    val listener = preDrawListener
    if (listener != null) {
      if (logText.viewTreeObserver.isAlive) {
        logText.viewTreeObserver.removeOnPreDrawListener(listener)
      }
      preDrawListener = null
    }
    val newListener = object : ViewTreeObserver.OnPreDrawListener {
      // The listener runs once after the new text has been measured, so the child heights used
      // below reflect the new content.
      override fun onPreDraw(): Boolean {
        if (logText.viewTreeObserver.isAlive) {
          logText.viewTreeObserver.removeOnPreDrawListener(this)
        }
        preDrawListener = null
        if (oldForce) {
          scrollToBottom()
        } else {
          // The maximum offset is the content bottom minus the visible height less bottom padding.
          // With bottom 2000, height 800 and padding 20 it is 1220, so an old offset of 1500 is
          // restored as 1220.
          val maxScroll = maxOf(0, logScroll.getChildAt(0).bottom - (logScroll.height - logScroll.paddingBottom))
          if (oldScrollY.coerceIn(0, maxScroll) != logScroll.scrollY) {
            logScroll.scrollTo(0, oldScrollY.coerceIn(0, maxScroll))
          }
        }
        return true
      }
    }
    preDrawListener = newListener
    logText.viewTreeObserver.addOnPreDrawListener(newListener)
    // Requesting layout makes sure a layout and draw pass follows, so the pre-draw listener fires.
    logText.requestLayout()
  }

  fun resString(id: Int): String = host.getString(id)

  fun scrollToBottom() {
    val child = logScroll.getChildAt(0) ?: logText
    // Aims 6 dp past the content bottom so the last line is fully in view.
    val target = child.bottom + (6 * host.resources.displayMetrics.density).toInt()
    logScroll.scrollTo(0, target)
  }

  /**
   * Scrolls the outer view only when the anchor, with 12 dp added below it, is not fully visible.
   * With scrollY 0, height 1000 and an anchor spanning 900 to 1124, the target is 124, which
   * aligns the extended bottom with the viewport bottom.
   */
  fun scrollToAnchor(animate: Boolean) {
    val top = outerScroll.scrollY
    val bottom = top + outerScroll.height
    val anchorTop = anchor.top
    val anchorBottom = anchor.bottom + (12 * host.resources.displayMetrics.density).toInt()

    if (anchorTop >= top && anchorBottom <= bottom) return

    val target = when {
      anchorBottom > bottom -> anchorBottom - outerScroll.height
      anchorTop >= top -> outerScroll.scrollY
      else -> anchorTop
    }.coerceAtLeast(0)

    if (animate) {
      outerScroll.smoothScrollBy(
        0 - outerScroll.scrollX,
        target - outerScroll.scrollY,
      )
    } else {
      outerScroll.scrollTo(0, target)
    }
  }

  fun selectLevel(level: Int) {
    // Re-picking the current level forces a tail-following refresh here; a different level is only
    // set on the spinner, and the refresh is left to whatever reacts to the selection change.
    if (levelSpinner.selectedItemPosition == level) {
      followTail = true
      refreshLogs(true)
    } else {
      levelSpinner.setSelection(level)
    }
  }

  /**
   * Returns five rows in fixed order: app, device, OS, network, IP. Only the IP row carries a
   * value to highlight.
   */
  fun collectSystemInfo(): List<SystemInfoRow> {
    val cm = host.requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Any failure while reading link properties becomes null, which sends the code to the
    // interface scan below.
    val linkIp: String? = runCatching {
      cm.getLinkProperties(findPhysicalNetwork(cm))
        ?.linkAddresses
        ?.firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress }
        ?.address
        ?.hostAddress
    }.getOrNull()
    val ip: String = if (linkIp == null || linkIp.isBlank()) {
      // No address on the physical network: fall back to any non-tunnel interface.
      val fallback = runCatching {
        // Skips down, loopback, tun and ppp interfaces and takes the first non-loopback IPv4
        // address; "-" is shown when none is found.
        Collections.list(NetworkInterface.getNetworkInterfaces())
          .filter {
            it.isUp && !it.isLoopback &&
                !it.name.startsWith("tun", ignoreCase = true) &&
                !it.name.startsWith("ppp", ignoreCase = true)
          }
          .flatMap { Collections.list(it.inetAddresses) }
          .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
          ?.hostAddress ?: ""
      }.getOrDefault("")
      if (fallback.isBlank()) "-" else fallback
    } else {
      linkIp
    }
    val appRow = SystemInfoRow("1FTunnel 0.7.3 (129)", null)
    // Falls back from manufacturer to brand to a fixed word, so the name is never blank.
    var manufacturer: String = Build.MANUFACTURER
    if (manufacturer.isBlank()) {
      manufacturer = Build.BRAND
    }
    if (manufacturer.isBlank()) {
      manufacturer = "Android"
    }
    var model: String = Build.MODEL
    if (model.isBlank()) {
      model = Build.DEVICE
    }
    if (model.isBlank()) {
      model = "Device"
    }
    val upperManufacturer = manufacturer.uppercase(Locale.US)
    // The manufacturer is prefixed only when the model lacks it: "acme" with "Acme X1" gives "Acme
    // X1", and with "X1" it gives "ACME X1".
    val deviceName = if (!model.contains(manufacturer, ignoreCase = true)) "$upperManufacturer $model" else model
    val deviceRow = SystemInfoRow(deviceName, null)
    val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: ""
    val osRow = SystemInfoRow(
      "Android ${Build.VERSION.RELEASE} API-${Build.VERSION.SDK_INT} / ${if (abi.isBlank()) "unknown" else abi}",
      null,
    )
    val context = host.requireContext()
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = connectivity.getNetworkCapabilities(findPhysicalNetwork(connectivity))
    // The label follows the transport of the physical network. Cellular shows the network operator
    // name, then the SIM operator name, then a generic label, followed by " / " and the cellular
    // label.
    val networkLabel = if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
      val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
      val operator = runCatching {
        var name = telephony.networkOperatorName
        if (name.isBlank()) {
          name = telephony.simOperatorName
        }
        if (name.isBlank()) resString(R.string.net_cellular) else name
      }
      val cellularLabel = resString(R.string.net_cellular)
      operator.getOrDefault(cellularLabel) + " / " + resString(R.string.net_cellular)
    } else if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
      resString(R.string.net_wifi)
    } else if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
      resString(R.string.net_ethernet)
    } else if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
      resString(R.string.net_vpn_active)
    } else {
      resString(R.string.net_unavailable)
    }
    return listOf(
      appRow,
      deviceRow,
      osRow,
      SystemInfoRow(networkLabel, null),
      SystemInfoRow("IP $ip", ip),
    )
  }

  /**
   * Hides the control bar and switches the toggle label to match expanded; it does not refresh the
   * log itself.
   */
  fun applyExpandedState() {
    controlBar.visibility = if (expanded) View.VISIBLE else View.GONE
    toggleButton.text = resString(if (expanded) R.string.action_hide else R.string.action_show)
  }
}
