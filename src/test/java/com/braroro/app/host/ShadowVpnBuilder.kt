package com.braroro.app.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The system's part of VpnService.Builder, which Robolectric runs as the framework has it: its
 * addAddress and addRoute parse through libcore's numeric address parser, which the JVM lacks, and
 * establish asks the system for the TUN. Here the addresses are taken as given and the TUN is a
 * file, so the VPN service's own start (the tun2socks config and the bridge's start) runs.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

/**
 * The system's protect for the VPN service (Robolectric's answers true and keeps nothing): it also
 * keeps each socket it protected, so a test can tell that the engine's socket was protected.
 */
@Implements(VpnService::class)
class ShadowProtectingVpnService : org.robolectric.shadows.ShadowVpnService() {
    @Implementation
    override fun protect(socket: java.net.Socket?): Boolean {
        if (socket != null) protectedSockets += socket
        return true
    }

    companion object {
        @JvmField val protectedSockets = java.util.concurrent.CopyOnWriteArrayList<java.net.Socket>()
    }
}
