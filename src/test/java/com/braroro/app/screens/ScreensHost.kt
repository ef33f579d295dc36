package com.braroro.app.screens

import com.braroro.app.service.TunnelVpnService
import android.app.Dialog
import android.view.View
import androidx.fragment.app.Fragment
import com.braroro.app.MainActivity
import com.braroro.app.R
import androidx.datastore.preferences.core.edit
import app.data.store.dataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import app.AppServices
import app.tunnel.ConfigUtils
import com.braroro.app.data.model.TunnelConfig
import kotlinx.coroutines.runBlocking
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/** Starts the app the way the launcher does and opens a screen from the drawer. */
object ScreensHost {
    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Tests share one JVM and so one DataStore; each starts from an empty one, like a new install.
     * The stores encrypt through the Android keystore, which the stand-in provider supplies here.
     */
    fun freshInstall() {
        com.braroro.app.keystore.AndroidKeyStoreProvider.install()
        // Cleared off the main thread while the main looper runs: DataStore runs an edit's body in
        // its caller's context, so an edit a screen launched on the main thread must get to run.
        offMain { RuntimeEnvironment.getApplication().dataStore.edit { it.clear() } }
    }

    /**
     * Runs a suspending step (a store edit, a tunnel stop) off the main thread while the main looper
     * runs, as on a phone: the step may wait for work the app left on the main thread, which a
     * runBlocking there would never let run.
     */
    fun <T> offMain(step: suspend () -> T): T {
        val done = CoroutineScope(Dispatchers.IO).async { step() }
        idleUntil(15_000) { done.isCompleted }
        check(done.isCompleted) { "a step waiting on the app did not finish" }
        @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
        return done.getCompleted()
    }

    fun open(activity: MainActivity, drawerItem: Int): Fragment {
        activity.binding.drawerNavigation.menu.performIdentifierAction(drawerItem, 0)
        idle()
        return activity.supportFragmentManager.fragments.last { it.isVisible }
    }

    /** Runs the main looper until the condition holds (stores write on Dispatchers.IO). */
    fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition() || System.currentTimeMillis() > end) return
            Thread.sleep(20)
        }
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Runs the step while the app's tunnel manager keeps a tunnel connecting: a loopback server
     * takes the SSH connection and never answers. save stores the config to connect, given the
     * server's port.
     */
    fun whileATunnelConnects(save: (port: Int) -> TunnelConfig, step: () -> Unit) {
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val accepted = CopyOnWriteArrayList<Socket>()
        thread(isDaemon = true) { runCatching { while (true) accepted += server.accept() } }
        val config = save(server.localPort)
        val manager = AppServices.getTunnelManager()
        // The VPN service is up, as the tunnel service brings it up, so the engine's socket is protected.
        val vpn = Robolectric.buildService(TunnelVpnService::class.java).create()
        thread(isDaemon = true) { runBlocking { manager.connectWithConfig(config, false) } }
        try {
            idleUntil { manager.state.value.isActive() }
            step()
        } finally {
            offMain { manager.disconnect() }
            server.close()
            accepted.forEach { it.close() }
            vpn.destroy()
        }
    }

    fun click(root: View, id: Int) {
        root.requireViewById<View>(id).performClick()
        idle()
    }
}

/** The app's open link form: the config's JSON in URL-safe Base64 after the scheme. */
fun openLink(config: TunnelConfig) =
    "1ftunnel://" + Base64.getUrlEncoder().encodeToString(ConfigUtils.decoder.encodeToString(TunnelConfig.serializer(), config).toByteArray())

/** The password-locked link form: version 2, salt, nonce, then AES-GCM under a PBKDF2 key of the password. */
fun passwordLink(config: TunnelConfig, password: String): String {
    val salt = ByteArray(16) { 3 }
    val nonce = ByteArray(12) { 4 }
    val key = SecretKeySpec(
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(PBEKeySpec(password.toCharArray(), salt, 150000, 256)).encoded,
        "AES",
    )
    val json = ConfigUtils.decoder.encodeToString(TunnelConfig.serializer(), config).toByteArray()
    val sealed = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce)) }.doFinal(json)
    return "1ftunnel://locked-v2/" + Base64.getUrlEncoder().encodeToString(byteArrayOf(2) + salt + nonce + sealed)
}

/** Runs the main looper for a frame of its clock, so lists lay out their new rows. */
fun frame() = ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50))

/** A tap on the view, then a frame. */
fun View.tap() {
    performClick()
    frame()
}

/** Every view of the dialog's window. */
fun Dialog.views(): List<View> {
    val found = mutableListOf<View>()
    fun walk(view: View) {
        found += view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(window!!.decorView)
    return found
}
