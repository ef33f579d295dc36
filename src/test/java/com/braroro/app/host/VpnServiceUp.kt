package com.braroro.app.host

import com.braroro.app.service.TunnelVpnService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController

/**
 * The system's part for tests whose engines connect without the tunnel service: the VPN service is
 * created with Robolectric's ServiceController before the test (its onCreate registers the socket
 * protectors that SshSocketFactory needs) and destroyed after it.
 */
class VpnServiceUp : ExternalResource() {
    private var service: ServiceController<TunnelVpnService>? = null

    override fun before() {
        service = Robolectric.buildService(TunnelVpnService::class.java).create()
    }

    override fun after() = stop()

    /** The VPN service goes away: its protectors with it. */
    fun stop() {
        service?.destroy()
        service = null
    }
}
