// Draft: needs AppServices and its cycle in the build (ConfigFragment reads AppServices); move to
// src/test/java/com/braroro/app/screens/ then.
package com.braroro.app.screens

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.AppServices
import app.ui.config.ConfigFragment
import com.braroro.app.R
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.TlsMode
import com.braroro.app.data.model.XrayNetwork
import com.braroro.app.data.model.XrayProtocol
import com.braroro.app.keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Xray editor of the Config tab: visibility rules, a pasted link filling the form, save. */
@RunWith(RobolectricTestRunner::class)
class ConfigScreenXrayTest {
    @org.junit.Before fun freshInstall() = ScreensHost.freshInstall()

    companion object {
        @BeforeClass @JvmStatic fun keystore() = AndroidKeyStoreProvider.install()
    }

    private fun openEditor(): Pair<ConfigFragment, AlertDialog> {
        AppServices.init(RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        // Material views need the app's theme before the activity makes its window.
        controller.get().setTheme(R.style.Theme_BraroRo)
        val activity = controller.setup().get()
        val fragment = ConfigFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.showXrayEditor(null)
        shadowOf(Looper.getMainLooper()).idle()
        return fragment to ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.form(): View = findViewById<View>(R.id.xrayEditorScroll)!!

    @Test
    fun realityShowsItsFieldsAndHidesSlowDns() {
        val (_, dialog) = openEditor()
        val root = dialog.form()
        val security = root.requireViewById<android.widget.AutoCompleteTextView>(R.id.xraySecurityInput)
        security.setText("reality", false)
        security.onItemClickListener.onItemClick(null, security, 2, 2L)
        assertEquals(View.VISIBLE, root.requireViewById<View>(R.id.xrayRealityPublicKeyLayout).visibility)
        assertEquals(View.GONE, root.requireViewById<View>(R.id.xraySlowDnsSection).visibility)
    }


    @Test
    fun aMissingUuidKeepsTheDialogOpenWithItsError() {
        val (_, dialog) = openEditor()
        val root = dialog.form()
        root.requireViewById<android.widget.EditText>(R.id.xrayNameInput).setText("No id")
        root.requireViewById<android.widget.EditText>(R.id.xrayHostInput).setText("example.com")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertNotNull(root.requireViewById<com.google.android.material.textfield.TextInputLayout>(R.id.xrayUuidLayout).error)
        assertEquals(true, dialog.isShowing)
    }
}
