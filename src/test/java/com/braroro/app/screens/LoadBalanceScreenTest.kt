package com.braroro.app.screens

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.AppServices
import app.tunnel.ConnectionState
import app.tunnel.LegBundle
import app.tunnel.LoadBalanceCodec
import app.tunnel.LoadBalanceLegState
import app.tunnel.SocksTunnelClient
import app.tunnel.ui.LoadBalanceFragment
import app.tunnel2.LoopbackServers
import com.braroro.app.MainActivity
import com.braroro.app.R
import com.braroro.app.data.model.ConfigFieldLocks
import com.braroro.app.data.model.ConfigLockField
import com.braroro.app.data.model.ConfigType
import com.braroro.app.data.model.InjectConfig
import com.braroro.app.data.model.InjectMode
import com.braroro.app.data.model.LoadBalanceGroup
import com.braroro.app.data.model.LoadBalanceStrategy
import com.braroro.app.data.model.SshConfig
import com.braroro.app.data.model.TunnelConfig
import com.braroro.app.nativebridge.HevSocks5Tunnel
import com.braroro.app.service.TunnelForegroundService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.sshd.server.SshServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/**
 * The load-balance screen as the drawer opens it: the group list and live panel, the group editor,
 * start and stop, export through the lock dialog and the import of a load-balance link. The start
 * test hands the screen's intents to the tunnel service (Robolectric's ServiceController for the
 * system); the others do the service's part for a running group themselves. Legs are SSH configs
 * against loopback sshd servers.
 */
@RunWith(RobolectricTestRunner::class)
class LoadBalanceScreenTest {
    /** The engines' sockets are protected by the VPN service, which the system has created. */
    @get:org.junit.Rule val vpn = com.braroro.app.host.VpnServiceUp()
    @org.junit.Before fun freshInstall() = ScreensHost.freshInstall()

    private val servers = mutableListOf<SshServer>()
    private var tunnelService: ServiceController<TunnelForegroundService>? = null

    @After
    fun tearDown() {
        tunnelService?.destroy()
        // The device has no native tun2socks library again (the stand-in counts as not loaded).
        HevSocks5Tunnel.loaded = false
        ScreensHost.offMain {
            AppServices.getLoadBalanceManager().stop()
            AppServices.getTunnelManager().disconnect()
        }
        servers.forEach { it.stop(true) }
        ShadowVpnService.reset()
    }

    private fun ssh(name: String, port: Int = 22) = TunnelConfig(
        type = ConfigType.SSH,
        name = name,
        ssh = SshConfig("127.0.0.1", port, LoopbackServers.USER, LoopbackServers.PASSWORD),
        inject = InjectConfig(InjectMode.DIRECT),
    )

    private fun add(vararg configs: TunnelConfig): List<TunnelConfig> =
        runBlocking { configs.map { AppServices.getConfigRepository().addConfig(it) } }

    private fun group(name: String, a: TunnelConfig, b: TunnelConfig, strategy: LoadBalanceStrategy = LoadBalanceStrategy.ROUND_ROBIN) =
        runBlocking { AppServices.getLoadBalanceGroupRepository().saveGroup(LoadBalanceGroup(name = name, primaryConfigId = a.id, secondaryConfigId = b.id, strategy = strategy)) }

    private fun storedGroups(): List<LoadBalanceGroup> = runBlocking { AppServices.getLoadBalanceGroupRepository().groups.first() }

    /** Starts the app and opens the screen from the drawer, once it shows the stored profiles and groups. */
    private fun openScreen(activity: MainActivity = ScreensHost.start()): Pair<MainActivity, LoadBalanceFragment> {
        val screen = ScreensHost.open(activity, R.id.drawer_load_balance) as LoadBalanceFragment
        val profiles = runBlocking { AppServices.getConfigRepository().liveConfigs.first() }
        val groups = storedGroups()
        ScreensHost.idleUntil { frame(); screen.profiles == profiles && screen.groups == groups }
        return activity to screen
    }


    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun Dialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        (this as AlertDialog).getButton(which).performClick()
        frame()
    }

    private fun Dialog.button(text: String): View = views().first { it is TextView && it.text.toString() == text }

    private fun pickFromPopup(title: String) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title.toString() == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        frame()
    }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    private fun LoadBalanceFragment.row(name: String): View {
        val list = binding!!.loadBalanceGroupList
        ScreensHost.idleUntil { frame(); (0 until list.childCount).any { list.getChildAt(it).requireViewById<TextView>(R.id.groupNameText).text == name } }
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.requireViewById<TextView>(R.id.groupNameText).text == name }
    }

    private fun View.text(id: Int): String = requireViewById<TextView>(id).text.toString()

    /** What the tunnel service does for a group's start intent: both legs and the gateway, then the tunnel state. */
    private fun runAsTheService(group: LoadBalanceGroup, a: TunnelConfig, b: TunnelConfig): Int = runBlocking {
        val started = AppServices.getLoadBalanceManager().start(group, a, b).getOrThrow()
        AppServices.getTunnelManager().connectLoadBalanceGateway("127.0.0.1", started.port, group.name, false)
        assertTrue(AppServices.getTunnelManager().confirmConnected())
        started.port
    }

    /** A web request through the gateway's SOCKS5 port to a loopback page. */
    private fun fetch(gateway: Int, page: Int): String =
        SocksTunnelClient.openSocksTunnel("127.0.0.1", gateway, "127.0.0.1", page).use { socket ->
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
            socket.getInputStream().readBytes().decodeToString()
        }

    private fun sshd(): SshServer = LoopbackServers.sshd().also { servers += it }

    @Test
    fun theListShowsEachGroupAndTheLivePanelShowsTheRunningGroupAndEachLegsTraffic() {
        val (office, home) = add(ssh("Office", sshd().port), ssh("Home", sshd().port))
        val (spare) = add(ssh("Spare"))
        val pair = group("Pair", office, home)
        group("Orphan", office, spare, LoadBalanceStrategy.FAILOVER)
        runBlocking { AppServices.getConfigRepository().deleteConfigs(listOf(spare.id)) }
        val (activity, screen) = openScreen()
        val binding = screen.binding!!
        assertEquals(View.GONE, binding.loadBalanceEmptyText.visibility)
        assertEquals("Office  +  Home\nMode: Round robin", screen.row("Pair").text(R.id.groupProfilesText))
        assertEquals("Office  +  (profile deleted)\nMode: Failover", screen.row("Orphan").text(R.id.groupProfilesText))
        assertEquals(View.GONE, binding.loadBalanceLivePanel.visibility)

        // The group runs: its row offers Stop (edit and forget wait), the panel shows the group and its legs.
        val page = LoopbackServers.http("through a leg")
        val gateway = runAsTheService(pair, office, home)
        ScreensHost.idleUntil { frame(); binding.loadBalanceLivePanel.visibility == View.VISIBLE }
        val row = screen.row("Pair")
        assertEquals(activity.getString(R.string.load_balance_stop), row.text(R.id.toggleGroupButton))
        assertFalse(row.requireViewById<View>(R.id.editGroupButton).isEnabled)
        assertFalse(row.requireViewById<View>(R.id.forgetGroupButton).isEnabled)
        assertEquals(activity.getString(R.string.load_balance_start), screen.row("Orphan").text(R.id.toggleGroupButton))
        assertEquals("Connected: both legs healthy\nMode: Round robin", binding.loadBalanceStatusText.text.toString())

        // Round robin: one request per leg; each leg's text shows it active with its own traffic.
        repeat(2) { assertTrue(fetch(gateway, page.localPort).endsWith("through a leg")) }
        val relay = AppServices.getLoadBalanceManager().balancer!!
        fun shown(leg: LoadBalanceLegState?, id: String) = leg != null && leg.downloadBytes > 0 &&
            leg.downloadBytes == relay.snapshot().perLeg.getValue(id).downloadBytes && leg.uploadBytes == relay.snapshot().perLeg.getValue(id).uploadBytes
        // The gateway reports at most every 500 ms and the health check every 8 s.
        ScreensHost.idleUntil(12_000) { frame(); shown(screen.balanceState.legA, "lb-a") && shown(screen.balanceState.legB, "lb-b") }
        val traffic = relay.snapshot().perLeg
        for ((legText, legId, name) in listOf(Triple(binding.loadBalanceLegAText, "lb-a", "Office"), Triple(binding.loadBalanceLegBText, "lb-b", "Home"))) {
            val lines = legText.text.lines()
            assertEquals(name, lines[0])
            assertEquals("Status: Active", lines[1])
            val bytes = traffic.getValue(legId)
            assertEquals("Up ${bytes.uploadBytes} B · Down ${bytes.downloadBytes} B", lines[4])
        }
    }

    @Test
    fun theEditorCreatesEditsAndForgetsAGroup() {
        add(ssh("Office"))
        val (activity, screen) = openScreen()
        val binding = screen.binding!!
        assertEquals(View.VISIBLE, binding.loadBalanceEmptyText.visibility)
        binding.openLoadBalanceGuideButton.tap()
        assertTrue(latestDialog().views().any { it is TextView && it.text.toString() == activity.getString(R.string.lb_guide_overview) })
        latestDialog().press()
        // A group needs two profiles.
        binding.createGroupButton.tap()
        latestDialog().press()
        assertEquals(activity.getString(R.string.load_balance_add_two_profiles_first), toast())

        add(ssh("Home"), ssh("Spare"))
        ScreensHost.idleUntil { frame(); screen.profiles.size == 3 }
        binding.createGroupButton.tap()
        latestDialog().press()
        val editor = latestDialog()
        // Profile B becomes Spare and the mode Failover; the name stays blank and becomes "A + B".
        editor.button("Profile B: Home").tap()
        pickFromPopup("Spare")
        editor.button("Mode: Weighted").tap()
        pickFromPopup("Failover")
        assertTrue(editor.views().any { it is TextView && it.text.toString() == activity.getString(R.string.lb_strategy_failover_hint) })
        editor.press()
        val createdToast = activity.getString(R.string.load_balance_group_created_format, "Office + Spare")
        ScreensHost.idleUntil { frame(); storedGroups().isNotEmpty() && toast() == createdToast }
        val created = storedGroups().single()
        val (office, _, spare) = screen.profiles
        assertEquals(listOf("Office + Spare", office.id, spare.id), listOf(created.name, created.primaryConfigId, created.secondaryConfigId))
        assertEquals(LoadBalanceStrategy.FAILOVER, created.strategy)
        assertEquals(createdToast, toast())

        // The same profile twice is refused.
        binding.createGroupButton.tap()
        latestDialog().press()
        val twice = latestDialog()
        twice.button("Profile B: Home").tap()
        pickFromPopup("Office")
        twice.press()
        assertEquals(activity.getString(R.string.load_balance_pick_two_different_profiles), toast())
        assertEquals(1, storedGroups().size)

        // Edit keeps the group's id and takes the new name.
        screen.row("Office + Spare").requireViewById<View>(R.id.editGroupButton).tap()
        val edit = latestDialog()
        edit.views().filterIsInstance<EditText>().single().apply { assertEquals("Office + Spare", text.toString()) }.setText("Pair")
        edit.press()
        val savedToast = activity.getString(R.string.load_balance_group_saved_format, "Pair")
        ScreensHost.idleUntil { frame(); storedGroups().single().name == "Pair" && toast() == savedToast }
        assertEquals(created.copy(name = "Pair"), storedGroups().single())
        assertEquals(savedToast, toast())

        // Forget asks first; cancel keeps the group, confirm removes it.
        screen.row("Pair").requireViewById<View>(R.id.forgetGroupButton).tap()
        latestDialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, storedGroups().size)
        screen.row("Pair").requireViewById<View>(R.id.forgetGroupButton).tap()
        latestDialog().press()
        ScreensHost.idleUntil { frame(); binding.loadBalanceEmptyText.visibility == View.VISIBLE }
        assertTrue(storedGroups().isEmpty())
        assertEquals(3, screen.profiles.size)
    }

    @Test
    fun startingAGroupAsksForVpnConsentItsGatewayUsesEitherLegAndTheOtherWhenOneFailsAndStopEndsIt() {
        val legA = sshd()
        val (office, home) = add(ssh("Office", legA.port), ssh("Home", sshd().port))
        val pair = group("Pair", office, home)
        val (activity, screen) = openScreen()
        val services = shadowOf(activity.application)

        // Start: the guide, then the VPN consent, then the service's start intent for the group.
        screen.row("Pair").requireViewById<View>(R.id.toggleGroupButton).tap()
        latestDialog().press()
        assertEquals(pair.id, activity.pendingGroupId)
        assertNull(services.peekNextStartedService())
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        ScreensHost.idleUntil { frame(); services.peekNextStartedService() != null }
        val start = services.nextStartedService
        assertEquals(TunnelForegroundService::class.java.name, start.component!!.className)
        assertEquals(util.ServiceIntents.ACTION_START_LOAD_BALANCE, start.action)
        assertEquals(pair.id, start.getStringExtra(util.ServiceIntents.EXTRA_GROUP_ID))

        // The system delivers the intent to the tunnel service: both legs come up behind the
        // gateway, and new connections reach the page through either leg.
        // The device has the native tun2socks library (its stand-in), which the service routes through.
        HevSocks5Tunnel.loaded = true
        val service = Robolectric.buildService(TunnelForegroundService::class.java, start).create().also { tunnelService = it }
        service.startCommand(0, 1)
        ScreensHost.idleUntil(15_000) { AppServices.getTunnelManager().state.value.status == ConnectionState.CONNECTED }
        val page = LoopbackServers.http("hello")
        val gateway = AppServices.getTunnelManager().state.value.socksPort!!
        val relay = AppServices.getLoadBalanceManager().balancer!!
        repeat(2) { assertTrue(fetch(gateway, page.localPort).endsWith("hello")) }
        val both = relay.snapshot().perLeg
        assertTrue(both.getValue("lb-a").downloadBytes > 0 && both.getValue("lb-b").downloadBytes > 0)

        // Leg A's server goes down: new connections still reach the page, all through leg B.
        legA.stop(true)
        ScreensHost.idleUntil { AppServices.getLoadBalanceManager().legA!!.handle!!.isOpen().not() }
        val aBefore = relay.snapshot().perLeg.getValue("lb-a").downloadBytes
        val bBefore = relay.snapshot().perLeg.getValue("lb-b").downloadBytes
        repeat(3) { assertTrue(fetch(gateway, page.localPort).endsWith("hello")) }
        assertEquals(aBefore, relay.snapshot().perLeg.getValue("lb-a").downloadBytes)
        assertTrue(relay.snapshot().perLeg.getValue("lb-b").downloadBytes > bBefore)

        // Back on the screen: the panel says a leg is down; the row's Stop and the panel's Stop
        // each send the service its disconnect intent, which stops both legs and the gateway.
        val (_, again) = openScreen(activity)
        ScreensHost.idleUntil(12_000) { frame(); again.binding!!.loadBalanceStatusText.text.startsWith("Connected: one leg down") }
        assertEquals("Connected: one leg down\nMode: Round robin", again.binding!!.loadBalanceStatusText.text.toString())
        // (The service started the VPN service too; the next intent for the tunnel service is looked for.)
        fun nextForTheTunnelService() = generateSequence { services.nextStartedService }
            .first { it.component?.className == TunnelForegroundService::class.java.name }
        again.row("Pair").requireViewById<View>(R.id.toggleGroupButton).tap()
        assertEquals(util.ServiceIntents.ACTION_DISCONNECT, nextForTheTunnelService().action)
        again.binding!!.stopLoadBalanceButton.tap()
        val stop = nextForTheTunnelService()
        assertEquals(util.ServiceIntents.ACTION_DISCONNECT, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        ScreensHost.idleUntil(10_000) { AppServices.getLoadBalanceManager().legA == null && AppServices.getTunnelManager().state.value.status == ConnectionState.DISCONNECTED }
        assertNull(AppServices.getLoadBalanceManager().balancer)
    }

    @Test
    fun startingAGroupWhileATunnelRunsAsksBeforeReplacingIt() {
        val (office, home) = add(ssh("Office", sshd().port), ssh("Home", sshd().port))
        val running = group("Running", office, home)
        val next = group("Next", home, office)
        runAsTheService(running, office, home)
        ShadowVpnService.setPrepareResult(null)
        val (activity, screen) = openScreen()
        val services = shadowOf(activity.application)
        screen.row("Next").requireViewById<View>(R.id.toggleGroupButton).tap()
        latestDialog().press()
        val replace = latestDialog()
        assertTrue(replace.views().any { it is TextView && it.text.toString() == activity.getString(R.string.load_balance_replace_active_title) })
        replace.press(DialogInterface.BUTTON_NEGATIVE)
        assertNull(services.peekNextStartedService())
        screen.row("Next").requireViewById<View>(R.id.toggleGroupButton).tap()
        latestDialog().press()
        latestDialog().press()
        ScreensHost.idleUntil { frame(); services.peekNextStartedService() != null }
        assertEquals(next.id, services.nextStartedService.getStringExtra(util.ServiceIntents.EXTRA_GROUP_ID))
    }

    @Test
    fun exportGoesThroughTheLockDialogToTheProtectionCheckAndIsRefusedForProtectedOrMissingLegs() {
        val (office, home, sealed, fenced, gone) = add(
            ssh("Office"), ssh("Home"), ssh("Sealed").copy(locked = true),
            ssh("Fenced").copy(fieldLocks = ConfigFieldLocks.from(setOf(ConfigLockField.SERVER))), ssh("Gone"),
        )
        group("Open", office, home)
        group("WithSealed", office, sealed)
        group("WithFenced", fenced, home)
        group("WithGone", office, gone)
        runBlocking { AppServices.getConfigRepository().deleteConfigs(listOf(gone.id)) }
        val (activity, screen) = openScreen()
        fun share(group: String, item: Int) {
            ShadowToast.reset()
            screen.row(group).requireViewById<View>(R.id.groupMenuButton).tap()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
            frame()
        }
        share("WithSealed", 1)
        assertEquals(activity.getString(R.string.load_balance_export_protected_format, "Sealed"), toast())
        share("WithFenced", 2)
        assertEquals(activity.getString(R.string.load_balance_export_protected_format, "Fenced"), toast())
        share("WithGone", 1)
        assertEquals(activity.getString(R.string.load_balance_profile_was_deleted), toast())

        // An open pair: the lock dialog names both profiles; its locks go to each leg's link, which
        // the protection check refuses.
        share("Open", 1)
        val dialog = latestDialog()
        assertTrue(dialog.views().any { it is TextView && it.text.toString() == activity.getString(R.string.load_balance_export_applies_to_both_format, "Office", "Home") })
        dialog.press()
        ScreensHost.idleUntil { frame(); toast() != null }
        assertEquals("Failed requirement.", toast())
        assertNull(activity.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip)
        share("Open", 2)
        latestDialog().press()
        ScreensHost.idleUntil { frame(); toast() != null }
        assertEquals("Failed requirement.", toast())
    }

    @Test
    fun aLoadBalanceLinkFromTheLaunchIntentIsImportedAsAGroup() {
        fun launch(link: String) {
            ShadowToast.reset()
            Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
            ScreensHost.idleUntil { frame(); toast() != null }
        }
        // A damaged link is refused as such; a whole one takes its legs to the config link codec,
        // which refuses these damaged legs, and no group is added.
        launch("1ftunnel://1FTlb/!!")
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.load_balance_import_invalid), toast())
        launch("1ftunnel://1FTlb/" + LoadBalanceCodec.encode(LegBundle("Pair", LoadBalanceStrategy.FASTEST, "1FTnl.!!", "1FTnl.!!")))
        assertEquals("Invalid config.", toast())
        assertTrue(storedGroups().isEmpty())
    }
}
