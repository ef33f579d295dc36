package com.braroro.app.screens

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.AppServices
import app.ui.config.ConfigFragment
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.InjectMode
import com.braroro.app.data.model.PayloadTemplate
import com.braroro.app.data.model.TunnelConfig
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The SSH profile editor of the Config tab: new and edit, validation, account paste, templates, SlowDNS, save. */
@RunWith(RobolectricTestRunner::class)
class ConfigScreenSshTest {
    @org.junit.Before fun freshInstall() = ScreensHost.freshInstall()

    private val key = "0123456789abcdef".repeat(4)

    private fun saved(): List<TunnelConfig> = runBlocking { AppServices.getConfigRepository().liveConfigs.first() }

    private fun openConfigTab(activity: MainActivity = ScreensHost.start()): ConfigFragment {
        ScreensHost.click(activity.window.decorView, R.id.nav_config)
        return activity.supportFragmentManager.fragments.last { it.isVisible } as ConfigFragment
    }

    /** Unfolds the Config tab's actions and presses "new SSH profile". */
    private fun newProfile(fragment: ConfigFragment): Pair<AlertDialog, View> {
        ScreensHost.click(fragment.requireView(), R.id.configActionsToggle)
        ScreensHost.click(fragment.requireView(), R.id.newSshButton)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return dialog to dialog.findViewById<View>(R.id.sshAdvancedScroll)!!
    }

    private fun View.text(id: Int, value: String) = requireViewById<EditText>(id).setText(value)

    private fun View.textOf(id: Int) = requireViewById<EditText>(id).text.toString()

    private fun View.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE

    private fun View.error(id: Int) = requireViewById<TextInputLayout>(id).error?.toString()

    private fun View.account(name: String, host: String, port: String, user: String, password: String) {
        text(R.id.sshNameInput, name)
        text(R.id.sshHostInput, host)
        text(R.id.sshPortInput, port)
        text(R.id.sshUserInput, user)
        text(R.id.sshPasswordInput, password)
    }

    private fun AlertDialog.save() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ScreensHost.idle()
    }

    @Test
    fun aNewProfileWithPayloadIsSavedThenEditedFromItsRowMenu() {
        val fragment = openConfigTab()
        val (dialog, form) = newProfile(fragment)
        form.account("Office", "ssh.example.com", "2222", "alice", "secret")
        ScreensHost.click(form, R.id.sshPayloadSwitch)
        form.text(R.id.sshPayloadInput, "GET / HTTP/1.1[crlf]Host: example.com[crlf][crlf]")
        form.text(R.id.sshProxyInput, "proxy.example.com:8080")
        dialog.save()
        // Stored first, then the screen confirms and closes the editor.
        ScreensHost.idleUntil { saved().isNotEmpty() && ShadowToast.getTextOfLatestToast() == fragment.getString(R.string.config_toast_saved) }
        val config = saved().single()
        assertEquals(ConfigType.SSH, config.type)
        assertEquals("Office", config.name)
        assertEquals(listOf("ssh.example.com", 2222, "alice", "secret"), config.ssh!!.let { listOf(it.host, it.port, it.username, it.password) })
        assertEquals(InjectMode.PROXY, config.inject!!.mode)
        assertEquals("GET / HTTP/1.1[crlf]Host: example.com[crlf][crlf]", config.inject!!.payload)
        assertEquals("proxy.example.com", config.inject!!.proxyHost)
        assertEquals(8080, config.inject!!.proxyPort)
        assertEquals(fragment.getString(R.string.config_toast_saved), ShadowToast.getTextOfLatestToast())
        assertTrue(!dialog.isShowing)

        // The row's menu, Edit: the form comes back filled; SSL mode with an SNI replaces the plain proxy mode.
        val list = fragment.requireView().requireViewById<RecyclerView>(R.id.configList)
        // With the actions folded away the list has room; it lays its rows out on the next frame.
        ScreensHost.click(fragment.requireView(), R.id.configActionsToggle)
        ScreensHost.idleUntil { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); list.childCount == 1 }
        ScreensHost.click(list.getChildAt(0), R.id.configMenuButton)
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(1, 0)
        ScreensHost.idle()
        val edit = ShadowDialog.getLatestDialog() as AlertDialog
        val editForm = edit.findViewById<View>(R.id.sshAdvancedScroll)!!
        assertEquals("ssh.example.com", editForm.textOf(R.id.sshHostInput))
        assertEquals("proxy.example.com:8080", editForm.textOf(R.id.sshProxyInput))
        assertTrue(!editForm.shown(R.id.sshSniLayout))
        ScreensHost.click(editForm, R.id.sshSslButton)
        assertTrue(editForm.shown(R.id.sshSniLayout))
        editForm.text(R.id.sshSniInput, "https://sni.example.com:443/path")
        edit.save()
        ScreensHost.idleUntil { saved().single().inject!!.mode == InjectMode.PROXY_SNI }
        val edited = saved().single()
        assertEquals(config.id, edited.id)
        assertEquals("sni.example.com", edited.inject!!.sni)
        assertEquals("proxy.example.com", edited.inject!!.proxyHost)
    }

    @Test
    fun badFieldsShowTheirMessagesAndNothingIsSaved() {
        val fragment = openConfigTab()
        val (dialog, form) = newProfile(fragment)
        form.account(" ", "", "70000", "", "")
        ScreensHost.click(form, R.id.sshSslButton)
        form.text(R.id.sshSniInput, " ")
        ScreensHost.click(form, R.id.sshPayloadSwitch)
        form.text(R.id.sshPayloadInput, " ")
        form.text(R.id.sshProxyInput, "proxy.example.com:0")
        dialog.save()
        assertEquals(fragment.getString(R.string.config_name_required), form.error(R.id.sshNameLayout))
        assertEquals(fragment.getString(R.string.config_ssh_host_required), form.error(R.id.sshHostLayout))
        assertEquals(fragment.getString(R.string.config_port_range_required), form.error(R.id.sshPortLayout))
        assertEquals(fragment.getString(R.string.config_username_required), form.error(R.id.sshUserLayout))
        assertEquals(fragment.getString(R.string.config_password_required), form.error(R.id.sshPasswordLayout))
        assertEquals("SNI is required.", form.error(R.id.sshSniLayout))
        assertEquals(fragment.getString(R.string.config_payload_required), form.error(R.id.sshPayloadLayout))
        assertEquals("Proxy port must be between 1 and 65535.", form.error(R.id.sshProxyLayout))
        assertEquals(fragment.getString(R.string.config_toast_check_fields), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        // Mended fields lose their errors on the next try; with the payload switch off its fields are not checked.
        form.account("Home", "ssh.example.com", "22", "bob", "pw")
        form.text(R.id.sshSniInput, "sni.example.com")
        ScreensHost.click(form, R.id.sshPayloadSwitch)
        assertTrue(!form.shown(R.id.sshPayloadSection))
        dialog.save()
        assertNull(form.error(R.id.sshNameLayout))
        assertNull(form.error(R.id.sshPayloadLayout))
        ScreensHost.idleUntil { saved().isNotEmpty() }
        val config = saved().single()
        assertEquals(InjectMode.PROXY_SNI, config.inject!!.mode)
        assertNull(config.inject!!.payload)
        assertEquals("sni.example.com", config.inject!!.sni)
    }

    @Test
    fun aPastedAccountFillsTheFormInBothForms() {
        val (_, form) = newProfile(openConfigTab())
        fun paste(account: String): AlertDialog {
            ScreensHost.click(form, R.id.sshPasteAccountButton)
            val paste = ShadowDialog.getLatestDialog() as AlertDialog
            paste.requireViewById<EditText>(R.id.sshAccountInput).setText(account)
            paste.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ScreensHost.idle()
            return paste
        }
        assertTrue(!paste("ssh://one.example.com:2200@alice:pa:ss").isShowing)
        assertEquals(listOf("one.example.com", "2200", "alice", "pa:ss"), listOf(R.id.sshHostInput, R.id.sshPortInput, R.id.sshUserInput, R.id.sshPasswordInput).map { form.textOf(it) })
        assertTrue(!paste("two.example.com:443:bob:secret").isShowing)
        assertEquals(listOf("two.example.com", "443", "bob", "secret"), listOf(R.id.sshHostInput, R.id.sshPortInput, R.id.sshUserInput, R.id.sshPasswordInput).map { form.textOf(it) })

        // A bad account keeps its dialog open with the parser's message and leaves the form as it was.
        val bad = paste("three.example.com:0@carol:pw")
        assertTrue(bad.isShowing)
        assertEquals("SSH port must be between 1 and 65535.", bad.requireViewById<TextInputLayout>(R.id.sshAccountInputLayout).error)
        val noPassword = paste("three.example.com:22@carol")
        assertEquals("SSH account format must be host:port@username:password.", noPassword.requireViewById<TextInputLayout>(R.id.sshAccountInputLayout).error)
        assertEquals("two.example.com", form.textOf(R.id.sshHostInput))
    }

    @Test
    fun aTemplateSavedInThePayloadEditorFillsThePayload() {
        val activity = ScreensHost.start()
        // The drawer's Payload editor saves a template under a name.
        val payload = ScreensHost.open(activity, R.id.drawer_payload) as app.actions.PayloadFragment
        ScreensHost.idleUntil { payload.templates.isNotEmpty() }
        payload.binding!!.payloadEditor.setText("CONNECT [host_port] HTTP/1.1[crlf][crlf]")
        ScreensHost.click(payload.binding!!.root, R.id.saveTemplateButton)
        val name = ShadowDialog.getLatestDialog() as AlertDialog
        firstEditText(name.window!!.decorView)!!.setText("Tunnel")
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ScreensHost.idleUntil {
            @Suppress("UNCHECKED_CAST")
            runBlocking { AppServices.getPayloadTemplateRepository().templatesFlow.first() as List<PayloadTemplate> }.any { it.name == "Tunnel" }
        }

        val fragment = openConfigTab(activity)
        val (dialog, form) = newProfile(fragment)
        ScreensHost.click(form, R.id.sshPayloadSwitch)
        ScreensHost.idleUntil { fragment.templates.any { it.name == "Tunnel" } }
        ScreensHost.click(form, R.id.sshTemplateButton)
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        val index = fragment.templates.indexOfFirst { it.name == "Tunnel" }
        picker.listView.performItemClick(null, index, index.toLong())
        ScreensHost.idle()
        assertEquals("CONNECT [host_port] HTTP/1.1[crlf][crlf]", form.textOf(R.id.sshPayloadInput))
        val button = form.requireViewById<Button>(R.id.sshTemplateButton)
        assertEquals(fragment.getString(R.string.config_payload_template_format, "Tunnel"), button.text.toString())
        assertTrue(!picker.isShowing)
        // Once the payload is changed by hand it is a custom payload again.
        form.text(R.id.sshPayloadInput, "GET / HTTP/1.1[crlf][crlf]")
        assertEquals(fragment.getString(R.string.config_payload_custom), button.text.toString())
        assertTrue(dialog.isShowing)
    }

    @Test
    fun slowDnsShowsItsOwnFieldsChecksThemAndSaves() {
        val fragment = openConfigTab()
        val (dialog, form) = newProfile(fragment)
        form.account("Dns", "ssh.example.com", "22", "dave", "pw")
        ScreensHost.click(form, R.id.sshSlowDnsButton)
        assertTrue(form.shown(R.id.sshSlowDnsSection))
        assertTrue(!form.shown(R.id.sshPayloadSwitch))
        assertTrue(!form.shown(R.id.sshPayloadSection))
        assertTrue(!form.shown(R.id.sshSniLayout))
        form.text(R.id.slowDnsResolverInput, "ftp://127.0.0.1")
        form.text(R.id.slowDnsNameserverInput, "-bad-")
        form.text(R.id.slowDnsPublicKeyInput, "0".repeat(64))
        dialog.save()
        assertEquals(fragment.getString(R.string.slowdns_invalid_resolver), form.error(R.id.slowDnsResolverLayout))
        assertEquals(fragment.getString(R.string.slowdns_invalid_nameserver), form.error(R.id.slowDnsNameserverLayout))
        // An all-zero key is no key.
        assertEquals(fragment.getString(R.string.slowdns_invalid_public_key_format, 64), form.error(R.id.slowDnsPublicKeyLayout))
        assertTrue(dialog.isShowing)

        form.text(R.id.slowDnsResolverInput, "udp://127.0.0.1:5300")
        form.text(R.id.slowDnsNameserverInput, "t.example.com")
        form.text(R.id.slowDnsPublicKeyInput, key)
        dialog.save()
        ScreensHost.idleUntil { saved().isNotEmpty() }
        val config = saved().single()
        assertEquals(InjectMode.SLOWDNS, config.inject!!.mode)
        assertEquals("udp://127.0.0.1:5300", config.slowDns!!.resolver)
        assertEquals("t.example.com", config.slowDns!!.nameserver)
        assertEquals(key, config.slowDns!!.publicKey)
    }

    private fun firstEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstEditText(view.getChildAt(it)) }
        else -> null
    }
}
