/*
 * Robolectric tests drive the Config tab's Xray profile editor as a user would: `openEditor` opens
 * the dialog, the `text` and `pick` helpers fill its form, and the dialog's positive button saves.
 * A save is asynchronous, so each test polls `saved()`, a snapshot of the config repository's live
 * list, through `ScreensHost.idleUntil` before asserting on the stored `TunnelConfig`. The import
 * button opens a second dialog that becomes the latest dialog, while the editor's own reference
 * and form root stay valid. Tests check field visibility, filling the form from a pasted link or
 * JSON, the clipboard JSON copy, editing a stored profile again, and the error messages that keep
 * the dialog open.
 */
package com.braroro.app.screens

import android.content.ClipboardManager
import android.content.DialogInterface
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.AppServices
import app.tunnel.ConfigUtils
import app.ui.config.ConfigFragment
import com.braroro.app.R
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.TlsMode
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.data.model.XrayConfig
import com.braroro.app.data.model.XrayNetwork
import com.braroro.app.data.model.XrayProtocol
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The Xray editor of the Config tab: visibility rules, a pasted link filling the form, the JSON copy, save. */
@RunWith(RobolectricTestRunner::class)
class ConfigScreenXrayTest {
    /**
     * Runs before every test, so the repository starts empty; `saved().single()` and
     * `saved().isEmpty()` below rely on this.
     */
    @org.junit.Before fun freshInstall() = ScreensHost.freshInstall()

    /**
     * Takes only the first emission of `liveConfigs`, so the result is a one-off snapshot; callers
     * re-read it inside `idleUntil` rather than expecting a save to have landed when the button
     * click returns.
     */
    private fun saved(): List<TunnelConfig> = runBlocking { AppServices.getConfigRepository().liveConfigs.first() }

    /** Starts the app, opens the Config tab, unfolds its actions and presses "new Xray profile". */
    private fun openEditor(): Pair<ConfigFragment, AlertDialog> {
        val activity = ScreensHost.start()
        ScreensHost.click(activity.window.decorView, R.id.nav_config)
        // The cast fails the test if the last visible fragment after the tab click is not the
        // `ConfigFragment`.
        val fragment = activity.supportFragmentManager.fragments.last { it.isVisible } as ConfigFragment
        ScreensHost.click(fragment.requireView(), R.id.configActionsToggle)
        ScreensHost.click(fragment.requireView(), R.id.newXrayButton)
        // The editor is the latest dialog only at this moment; opening the import dialog later
        // replaces it as latest, so callers keep this reference.
        return fragment to ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Every field lookup in the tests goes through this scroll root; the `!!` fails the test if
     * the dialog has no such view.
     */
    private fun AlertDialog.form(): View = findViewById<View>(R.id.xrayEditorScroll)!!

    /**
     * Sets the text directly rather than typing, but any `TextWatcher` on the field still fires.
     */
    private fun View.text(id: Int, value: String) = requireViewById<EditText>(id).setText(value)

    private fun View.pick(id: Int, label: String) {
        val dropdown = requireViewById<AutoCompleteTextView>(id)
        // Finds the adapter position whose item equals the label. `first` throws if the label is
        // not offered; for example, picking "reality" only works while the security adapter lists
        // it.
        val position = (0 until dropdown.adapter.count).first { dropdown.adapter.getItem(it) == label }
        // Passing `false` sets the text without running the dropdown's filter, so the adapter
        // keeps every option.
        dropdown.setText(label, false)
        // Setting the text alone does not notify the item listener, so the click is delivered by
        // hand; the editor's visibility rules react to this callback.
        dropdown.onItemClickListener.onItemClick(null, dropdown, position, position.toLong())
    }

    /**
     * Only the view's own flag is compared, so `INVISIBLE` and `GONE` both count as hidden, and a
     * visible child inside a hidden parent still counts as shown.
     */
    private fun View.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun aPastedLinkFillsTheFormAndSaveStoresIt() {
        val (_, dialog) = openEditor()
        val root = dialog.form()
        // Opens the import dialog on top of the editor.
        ScreensHost.click(root, R.id.xrayImportButton)
        val import = ShadowDialog.getLatestDialog() as AlertDialog
        import.requireViewById<EditText>(R.id.xrayImportInput)
            .setText("vless://11111111-2222-3333-4444-555555555555@example.com:443?type=ws&security=none&path=%2Fws#Edge")
        import.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the parse of the pasted link and the form fill run on the main looper before the
        // fields are read.
        ScreensHost.idle()
        assertEquals("example.com", root.requireViewById<EditText>(R.id.xrayHostInput).text.toString())
        // WebSocket without TLS can go through SlowDNS.
        ScreensHost.click(root, R.id.xraySlowDnsSwitch)
        root.text(R.id.xraySlowDnsResolverInput, "127.0.0.1:5300")
        root.text(R.id.xraySlowDnsNameserverInput, "t.example.com")
        // 64 hex characters, the length the SlowDNS key check accepts here (compare the
        // 3-character failure in the last test).
        root.text(R.id.xraySlowDnsPublicKeyInput, "ab".repeat(32))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The save completes off the click, so the repository is polled until the link's name
        // "Edge" appears.
        ScreensHost.idleUntil { saved().any { it.name == "Edge" } }
        val config = saved().single { it.name == "Edge" }
        assertEquals(ConfigType.VLESS, config.type)
        assertEquals(XrayProtocol.VLESS, config.xray!!.protocol)
        assertEquals(XrayNetwork.WS, config.xray!!.network)
        assertEquals(TlsMode.NONE, config.xray!!.security)
        // The link's `path=%2Fws` arrives percent-decoded as "/ws".
        assertEquals("/ws", config.xray!!.path)
        assertEquals("t.example.com", config.slowDns!!.nameserver)
        // The editor closes only after a successful save; the failure tests below assert the
        // opposite.
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun fieldsFollowProtocolNetworkAndSecurity() {
        val (_, dialog) = openEditor()
        val root = dialog.form()
        // A new profile starts as VLESS over WebSocket without TLS: path and SlowDNS, no TLS fields.
        assertTrue(root.shown(R.id.xrayPathLayout))
        assertTrue(root.shown(R.id.xraySlowDnsSection))
        // The SlowDNS switch starts off: the section is offered but its fields stay hidden until
        // it is switched on.
        assertTrue(!root.shown(R.id.xraySlowDnsFields))
        assertTrue(!root.shown(R.id.xraySniLayout))
        ScreensHost.click(root, R.id.xraySlowDnsSwitch)
        assertTrue(root.shown(R.id.xraySlowDnsFields))

        // Choosing REALITY shows its key and fingerprint, hides ALPN, and removes the SlowDNS
        // section entirely.
        root.pick(R.id.xraySecurityInput, "reality")
        assertTrue(root.shown(R.id.xrayRealityPublicKeyLayout))
        assertTrue(root.shown(R.id.xrayFingerprintLayout))
        assertTrue(!root.shown(R.id.xrayAlpnLayout))
        assertTrue(!root.shown(R.id.xraySlowDnsSection))
        // XTLS Vision flow: VLESS over raw with TLS or REALITY only.
        assertTrue(!root.shown(R.id.xrayFlowLayout))
        // Raw together with REALITY is the case where the flow field appears; raw has no path.
        root.pick(R.id.xrayNetworkInput, "raw")
        assertTrue(root.shown(R.id.xrayFlowLayout))
        assertTrue(!root.shown(R.id.xrayPathLayout))

        // Under plain TLS, ALPN and the allow-insecure switch appear and the REALITY key field
        // goes away.
        root.pick(R.id.xraySecurityInput, "tls")
        assertTrue(root.shown(R.id.xrayAlpnLayout))
        assertTrue(root.shown(R.id.xrayAllowInsecureSwitch))
        assertTrue(!root.shown(R.id.xrayRealityPublicKeyLayout))

        // Switching to Trojan hides flow even on raw with TLS, and swaps the UUID field for a
        // password.
        ScreensHost.click(root, R.id.xrayTrojanButton)
        assertTrue(!root.shown(R.id.xrayFlowLayout))
        assertTrue(root.shown(R.id.xrayPasswordLayout))
        assertTrue(!root.shown(R.id.xrayUuidLayout))

        // gRPC asks for a service name; xhttp asks for a mode and a path.
        root.pick(R.id.xrayNetworkInput, "grpc")
        assertTrue(root.shown(R.id.xrayServiceNameLayout))
        root.pick(R.id.xrayNetworkInput, "xhttp")
        assertTrue(root.shown(R.id.xrayModeLayout))
        assertTrue(root.shown(R.id.xrayPathLayout))
    }

    @Test
    fun aTrojanTlsProfileWithAlpnAndFingerprintIsSavedAndEditedAgain() {
        val (fragment, dialog) = openEditor()
        val root = dialog.form()
        // The protocol is switched first so the password field is visible before it is filled.
        ScreensHost.click(root, R.id.xrayTrojanButton)
        root.text(R.id.xrayNameInput, "Trojan")
        root.text(R.id.xrayHostInput, "trojan.example.com")
        root.text(R.id.xrayPortInput, "8443")
        root.text(R.id.xrayPasswordInput, "secret")
        root.pick(R.id.xrayNetworkInput, "grpc")
        root.text(R.id.xrayServiceNameInput, "svc")
        root.pick(R.id.xraySecurityInput, "tls")
        root.text(R.id.xraySniInput, "sni.example.com")
        root.pick(R.id.xrayAlpnInput, "h2")
        root.pick(R.id.xrayFingerprintInput, "firefox")
        // "Copy Xray JSON" puts the form's config on the clipboard as JSON, fingerprinted.
        ScreensHost.click(root, R.id.xrayCopyJsonButton)
        val clipboard = fragment.requireContext().getSystemService(ClipboardManager::class.java)!!
        // The first clip item is parsed back with `ConfigUtils.decoder`; a parse failure fails the
        // test.
        val copied = ConfigUtils.decoder.decodeFromString(TunnelConfig.serializer(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("trojan.example.com", copied.xray!!.host)
        assertEquals("h2", copied.xray!!.alpn)
        assertNotNull(copied.fingerprint)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ScreensHost.idleUntil { saved().any { it.name == "Trojan" } }
        val config = saved().single { it.name == "Trojan" }
        assertEquals(ConfigType.TROJAN, config.type)
        val xray = config.xray!!
        assertEquals(XrayProtocol.TROJAN, xray.protocol)
        assertEquals(8443, xray.port)
        assertEquals("secret", xray.password)
        // A Trojan profile stores a password and no UUID, and under gRPC it stores no path
        // (asserted below).
        assertNull(xray.uuid)
        assertEquals(XrayNetwork.GRPC, xray.network)
        assertEquals("svc", xray.serviceName)
        assertNull(xray.path)
        assertEquals("sni.example.com", xray.sni)
        assertEquals("h2", xray.alpn)
        assertEquals("firefox", xray.fingerprint)

        // The row's menu, Edit: the same form filled from the stored config; the save keeps its id.
        ScreensHost.click(fragment.requireView(), R.id.configActionsToggle)
        val list = fragment.requireView().requireViewById<RecyclerView>(R.id.configList)
        // Each round idles the main looper for 20 ms until the RecyclerView has laid out exactly
        // the one stored row.
        ScreensHost.idleUntil { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); list.childCount == 1 }
        ScreensHost.click(list.getChildAt(0), R.id.configMenuButton)
        // Menu item id 1 is run directly on the row's popup menu; the test expects it to open the
        // editor form.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(1, 0)
        ScreensHost.idle()
        val edit = ShadowDialog.getLatestDialog() as AlertDialog
        val form = edit.form()
        assertEquals("trojan.example.com", form.requireViewById<EditText>(R.id.xrayHostInput).text.toString())
        assertEquals("h2", form.requireViewById<EditText>(R.id.xrayAlpnInput).text.toString())
        form.text(R.id.xrayPortInput, "9443")
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // `single()` also checks that the edit replaced the stored config instead of adding a
        // second one.
        ScreensHost.idleUntil { saved().single().xray!!.port == 9443 }
        assertEquals(config.id, saved().single().id)
    }

    @Test
    fun aRealityConfigsJsonTextFillsTheFormAndTheStoreChecksItOnSave() {
        val (_, dialog) = openEditor()
        val root = dialog.form()
        // 32 bytes (0 to 31) in URL-safe Base64 without padding give a 43-character key.
        val key = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { it.toByte() })
        // The import dialog accepts a whole config as JSON text as well as a link; this text is
        // produced by the same `ConfigUtils.json` the app uses.
        val text = ConfigUtils.json.encodeToString(
            TunnelConfig.serializer(),
            TunnelConfig(
                type = ConfigType.VLESS,
                name = "Reality",
                xray = XrayConfig(
                    protocol = XrayProtocol.VLESS, host = "vless.example.com", port = 443,
                    uuid = "11111111-2222-3333-4444-555555555555", security = TlsMode.REALITY, network = XrayNetwork.RAW,
                    sni = "www.example.com", flow = "xtls-rprx-vision", fingerprint = "chrome",
                    realityPublicKey = key, shortId = "0a1b", spiderX = "/start",
                ),
            ),
        )
        ScreensHost.click(root, R.id.xrayImportButton)
        val import = ShadowDialog.getLatestDialog() as AlertDialog
        import.requireViewById<EditText>(R.id.xrayImportInput).setText(text)
        import.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ScreensHost.idle()
        assertEquals(key, root.requireViewById<EditText>(R.id.xrayRealityPublicKeyInput).text.toString())
        assertEquals("xtls-rprx-vision", root.requireViewById<EditText>(R.id.xrayFlowInput).text.toString())
        // Flow and short ID show and path hides, since the imported config is VLESS over raw with
        // REALITY.
        assertTrue(root.shown(R.id.xrayFlowLayout) && root.shown(R.id.xrayShortIdLayout) && !root.shown(R.id.xrayPathLayout))

        // The form passes its own checks; the store's validator refuses an odd-length short ID with its message.
        root.text(R.id.xrayShortIdInput, "abc")
        // "abc" has 3 characters, which is odd-length, so the form's own checks pass and the
        // repository's validator rejects it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ScreensHost.idleUntil { ShadowToast.getTextOfLatestToast()?.contains("short ID") == true }
        assertEquals("REALITY short ID must be even-length hexadecimal with at most 16 characters.", ShadowToast.getTextOfLatestToast())
        // A refused save leaves the editor open with its fields intact, so the same dialog can be
        // saved again.
        assertTrue(dialog.isShowing)
        root.text(R.id.xrayShortIdInput, "0a1b")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ScreensHost.idleUntil { saved().isNotEmpty() }
        // Exactly one config is stored, so the failed attempt added nothing.
        val xray = saved().single().xray!!
        assertEquals(listOf(TlsMode.REALITY, XrayNetwork.RAW), listOf(xray.security, xray.network))
        assertEquals(listOf("xtls-rprx-vision", "chrome", key, "0a1b", "/start", "www.example.com"),
            listOf(xray.flow, xray.fingerprint, xray.realityPublicKey, xray.shortId, xray.spiderX, xray.sni))
    }

    @Test
    fun badFieldsKeepTheDialogOpenWithTheirMessages() {
        val (fragment, dialog) = openEditor()
        val root = dialog.form()
        // A name of only a space counts as missing.
        root.text(R.id.xrayNameInput, " ")
        // 70000 is above the TCP port maximum of 65535, so the range message is expected.
        root.text(R.id.xrayPortInput, "70000")
        ScreensHost.click(root, R.id.xraySlowDnsSwitch)
        root.text(R.id.xraySlowDnsNameserverInput, "not a domain")
        root.text(R.id.xraySlowDnsPublicKeyInput, "abc")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ScreensHost.idle()
        fun error(id: Int) = root.requireViewById<TextInputLayout>(id).error?.toString()
        assertEquals(fragment.getString(R.string.config_name_required), error(R.id.xrayNameLayout))
        // A new form has an empty host and UUID, and both report as required without being typed
        // into.
        assertEquals(fragment.getString(R.string.config_ssh_host_required), error(R.id.xrayHostLayout))
        assertEquals(fragment.getString(R.string.config_port_range_required), error(R.id.xrayPortLayout))
        assertEquals(fragment.getString(R.string.config_uuid_required), error(R.id.xrayUuidLayout))
        assertEquals(fragment.getString(R.string.slowdns_invalid_nameserver), error(R.id.xraySlowDnsNameserverLayout))
        // The format argument 3 is the length of the entered key "abc".
        assertEquals(fragment.getString(R.string.slowdns_invalid_public_key_format, 3), error(R.id.xraySlowDnsPublicKeyLayout))
        assertEquals(fragment.getString(R.string.config_toast_check_fields), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        // No config reaches the repository while any field is in error.
        assertTrue(saved().isEmpty())

        // Text that is neither a link nor a config's JSON is refused in the import dialog.
        ScreensHost.click(root, R.id.xrayImportButton)
        val import = ShadowDialog.getLatestDialog() as AlertDialog
        import.requireViewById<EditText>(R.id.xrayImportInput).setText("{not json")
        import.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ScreensHost.idle()
        // Text that parses as neither a link nor JSON sets an error on the import field and leaves
        // the import dialog open.
        assertNotNull(import.requireViewById<TextInputLayout>(R.id.xrayImportInputLayout).error)
        assertTrue(import.isShowing)
    }
}
