/*
 * Hosts the main screen: a drawer layout with a header, bottom tabs for Home and Config, and a
 * container in which one screen fragment at a time is primary. Tab taps, drawer items, the back
 * press and horizontal swipes caught in dispatchTouchEvent all end in switchFragment. That method
 * keeps the Home and Config fragments alive but hidden, and it removes any other screen. Config
 * links and files from deep links, shares and the picker go through importConfig or
 * importConfigFile, and showImportError reports failures. The pending config and group ids pass
 * from the start screens to the VPN consent launcher and survive recreation through the saved
 * state.
 */
package com.braroro.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Debug
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.c0_2
import androidx.lifecycle.d0_2
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.braroro.app.security.InvalidConfigException

import kotlinx.coroutines.launch

import kotlin.math.roundToInt

import app.ActivityContext
import app.AppServices
import app.DialogConfirmListener
import app.GestureState
import app.HostUtils
import app.TransitionDirection

import app.ui.binding2.ActivityMainBinding

import app.pickers.InputDialogHelper

import errors.ErrorMessages

import app.config.TunnelFormat

import app.tunnel.ConnectionState
import app.tunnel.LoadBalanceCodec
import app.tunnel.LoadBalanceGroupException
import app.tunnel.TunnelHelpers
import com.braroro.app.data.model.TunnelConfig
import util.ServiceIntents

import app.about.AboutFragment
import app.actions.StatusUpdater
import app.home.HomeFragment
import app.ui.config.ConfigFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Touch dispatch, menu listeners and lifecycleScope coroutines all run on the main thread, because
 * lifecycleScope defaults to the main dispatcher, so these fields are read and written from one
 * thread.
 */
class MainActivity : AppCompatActivity(), ActivityContext {
    /**
     * Assigned in onCreate from views looked up by hand; every listener, launcher callback and
     * posted action below reads it.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Written to the saved state in onSaveInstanceState and read back in onCreate, so a consent
     * result that reaches a recreated activity still finds it.
     */
    @JvmField var pendingConfigId: String? = null
    /**
     * Kept across recreation the same way as pendingConfigId.
     */
    @JvmField var pendingGroupId: String? = null
    /**
     * Latest tunnel status from AppServices.connectionState; it is null until the collector
     * started in onCreate receives its first emission.
     */
    var connectionState: ConnectionState? = null
    @JvmField var previousStatus: ConnectionState? = null

    /**
     * A null Uri means the picker was dismissed, so nothing happens.
     */
    val pickConfigLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            lifecycleScope.launch {
                val result = importConfigFile(uri)
                result.onSuccess { importedId ->
                    binding.bottomNavigation.selectedItemId = R.id.nav_config
                    // Selecting the tab runs the bottom navigation listener, which commits the
                    // switch to Config asynchronously. Posting the lookup lets that transaction
                    // run first, so findFragmentByTag can see the fragment.
                    binding.fragmentContainer.post {
                        val fragment = supportFragmentManager.findFragmentByTag("screen:config")
                        if (fragment is ConfigFragment) fragment.showImported(importedId)
                    }
                }.onFailure {
                    // The Uri text is passed as the raw input here, whereas a shared file that
                    // fails in handleIntent shows the Config tab's load error instead.
                    showImportError(this@MainActivity, uri.toString(), it)
                }
            }
        }
    }

    /**
     * The callback is empty, so a denial changes nothing here.
     */
    val notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * VPN consent asked for by Home and Config before a start. When granted, the pending config or
     * group is started the way those screens start it; either way the pending ids are cleared.
     */
    @JvmField
    val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val configId = pendingConfigId
            // Both ids are read and cleared before the result is checked, so a refused consent
            // also drops the pending start.
            val groupId = pendingGroupId
            pendingConfigId = null
            pendingGroupId = null
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            if (configId != null) {
                // A pending config wins over a pending group if both are set.
                lifecycleScope.launch { c0_2(configId, this@MainActivity, null, 12)(this) }
            } else if (groupId != null) {
                TunnelHelpers.startServiceCompat(this, ServiceIntents.buildLoadBalanceStartIntent(this, groupId))
            }
        }

    /**
     * Before any view is inflated, this hands the activity a context with an adjusted
     * Configuration that shrinks layouts on narrow screens and caps text scale. Width scale is
     * widthDp/360 with a floor of 0.8, so 320dp gives 0.889 and 280dp gives 0.8. A width of 360dp
     * or more, or an unknown width of 0, keeps a scale of 1.
     */
    override fun attachBaseContext(newBase: Context) {
        var base = newBase
        val configuration = newBase.resources.configuration
        val baseWidthDp = configuration.screenWidthDp
        val widthScale = when {
            baseWidthDp <= 0 || baseWidthDp >= 360 -> 1f
            else -> (baseWidthDp.toFloat() / 360f).coerceAtLeast(0.8f)
        }
        val baseFontScale = configuration.fontScale
        // Font scale is capped at 1.3: a system scale of 1.5 becomes 1.3, while 1.15 is kept.
        val fontScale = if (baseFontScale > 1.3f) 1.3f else baseFontScale
        if (widthScale != 1f || fontScale != baseFontScale) {
            val scaledConfiguration = Configuration(configuration).apply {
                this.fontScale = fontScale
                if (widthScale != 1f && densityDpi > 0) {
                    // Lowering densityDpi and raising the dp sizes by the same factor keeps pixel
                    // sizes intact. For example, 420dpi at 320dp with a scale of 0.889 becomes
                    // 373dpi and 360dp, so layouts see a 360dp-wide screen drawn slightly smaller.
                    densityDpi = (densityDpi * widthScale).roundToInt()
                    screenWidthDp = (screenWidthDp / widthScale).roundToInt()
                    // Zero marks an undefined size in Configuration and is left unchanged.
                    if (screenHeightDp > 0) {
                        screenHeightDp = (screenHeightDp / widthScale).roundToInt()
                    }
                    if (smallestScreenWidthDp > 0) {
                        smallestScreenWidthDp = (smallestScreenWidthDp / widthScale).roundToInt()
                    }
                }
            }
            // If building the scaled context throws, the activity keeps the unscaled one.
            base = runCatching { newBase.createConfigurationContext(scaledConfiguration) }.getOrDefault(newBase)
        }
        super.attachBaseContext(base)
    }

    /**
     * Pixel thresholds are set near the end of onCreate from the display density. touchSlop stays
     * 0 until then, and dispatchTouchEvent treats that as swipes being off.
     */
    var swipeMinDistance = 0f
    var minFlingVelocity = 0f
    var touchSlop = 0f
    var edgeSlop = 0f
    /**
     * Raw screen position of the ACTION_DOWN that began a candidate swipe.
     */
    var downX = 0f
    var downY = 0f
    /**
     * Obtained on a qualifying down and recycled in resetGesture, so it is non-null only while the
     * state is UNDECIDED or SWIPING.
     */
    var velocityTracker: android.view.VelocityTracker? = null
    /**
     * IGNORED passes events through. UNDECIDED watches moves until the finger has travelled
     * touchSlop. SWIPING consumes the rest of the gesture.
     */
    var gestureState = GestureState.IGNORED

    /**
     * Sees every touch before any child view does, so horizontal swipes anywhere over the screen
     * content can switch between the Home and Config tabs.
     */
    override fun dispatchTouchEvent(ev: android.view.MotionEvent): Boolean {
        when (ev.actionMasked) {
            android.view.MotionEvent.ACTION_DOWN -> {
                // Every down starts clean and drops any tracker left over from an unfinished
                // gesture.
                resetGesture()
                // A swipe is only considered when thresholds are set, no state has been saved
                // (switchFragment would refuse anyway), the drawer is closed, and Home or Config
                // is showing.
                if (touchSlop > 0f && !supportFragmentManager.isStateSaved &&
                    !binding.drawerLayout.isDrawerOpen(GravityCompat.START) &&
                    currentScreenIndex() != null
                ) {
                    val containerBounds = android.graphics.Rect()
                    // Only touches that begin inside the visible fragment container qualify; the
                    // bounds are in screen coordinates to match rawX and rawY. Touches on the
                    // header or the tabs stay IGNORED.
                    if (binding.fragmentContainer.getGlobalVisibleRect(containerBounds) &&
                        containerBounds.contains(ev.rawX.toInt(), ev.rawY.toInt())
                    ) {
                        downX = ev.rawX
                        downY = ev.rawY
                        velocityTracker = android.view.VelocityTracker.obtain()
                        gestureState = GestureState.UNDECIDED
                    }
                }
            }
            android.view.MotionEvent.ACTION_POINTER_DOWN -> {
                // Multi-touch: drop a gesture that is still undecided
                if (gestureState == GestureState.UNDECIDED) {
                    resetGesture()
                }
            }
        }

        // Every event goes into the tracker while one exists, including the down, so the velocity
        // at ACTION_UP covers the whole gesture.
        velocityTracker?.addMovement(ev)

        when (gestureState) {
            GestureState.IGNORED -> { /* pass through */ }
            GestureState.UNDECIDED -> {
                if (ev.actionMasked == android.view.MotionEvent.ACTION_MOVE) {
                    val dx = ev.rawX - downX
                    val dy = ev.rawY - downY
                    val travel = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                    // Direction is decided once, after touchSlop of travel. With dx=100 and dy=70,
                    // 70×1.25=87.5 is below 100, so the move is horizontal. With dy=90, 112.5
                    // exceeds 100, so the gesture drops back to pass-through.
                    if (travel >= touchSlop) {
                        val horizontal = Math.abs(dx) > Math.abs(dy) * 1.25f
                        // A rightward drag that starts within edgeSlop of the left screen edge is
                        // not claimed and is left to the views below, such as the start drawer's
                        // edge drag.
                        val withinEdgeSlop = dx > 0 && downX <= edgeSlop
                        if (horizontal && !withinEdgeSlop) {
                            gestureState = GestureState.SWIPING
                        } else {
                            resetGesture()
                        }
                    }
                    if (gestureState == GestureState.SWIPING) {
                        // Cancel downstream so fragments don't act on the gesture
                        val cancel = android.view.MotionEvent.obtain(ev)
                        cancel.action = android.view.MotionEvent.ACTION_CANCEL
                        super.dispatchTouchEvent(cancel)
                        cancel.recycle()
                        // From here on, every SWIPING branch returns true, so the real events
                        // never reach the children.
                        return true
                    }
                }
            }
            GestureState.SWIPING -> {
                when (ev.actionMasked) {
                    android.view.MotionEvent.ACTION_MOVE -> return true // swallow
                    android.view.MotionEvent.ACTION_UP -> {
                        velocityTracker?.let { vt ->
                            vt.computeCurrentVelocity(1000)
                            // The conditions are checked again at lift, because state saving or
                            // the drawer opening may have happened mid-gesture.
                            if (!supportFragmentManager.isStateSaved &&
                                !binding.drawerLayout.isDrawerOpen(GravityCompat.START)
                            ) {
                                val currentIndex = currentScreenIndex()
                                if (currentIndex != null) {
                                    val dx = ev.rawX - downX
                                    val dy = ev.rawY - downY
                                    val vx = vt.xVelocity
                                    val vy = vt.yVelocity
                                    // Every condition must hold. At density 2.75 that means |dx| ≥
                                    // 176px and |vx| ≥ 687.5px/s, with both distance and speed
                                    // mostly horizontal. The fling must also move the same way as
                                    // the drag (vx×dx>0), so a drag that ends with a flick back
                                    // does not count.
                                    val isSwipe = currentIndex in NAV_IDS.indices &&
                                        Math.abs(dx) >= swipeMinDistance &&
                                        Math.abs(vx) >= minFlingVelocity &&
                                        Math.abs(dx) > Math.abs(dy) * 1.25f &&
                                        Math.abs(vx) > Math.abs(vy) &&
                                        vx * dx > 0f
                                    if (isSwipe) {
                                        // A left swipe (dx<0) goes to the next tab, for example
                                        // from Home (0) to Config (1). A left swipe on Config
                                        // gives 2, which lies outside NAV_IDS and is ignored.
                                        val targetIndex = if (dx < 0) currentIndex + 1 else currentIndex - 1
                                        if (targetIndex in NAV_IDS.indices) {
                                            // Setting selectedItemId runs the bottom navigation
                                            // listener, so a swipe takes the same path as a tap,
                                            // including its animation direction.
                                            binding.bottomNavigation.selectedItemId = NAV_IDS[targetIndex]
                                        }
                                    }
                                }
                            }
                        }
                        // Lifting the finger ends the gesture whether or not the tab changed.
                        resetGesture()
                        return true
                    }
                    android.view.MotionEvent.ACTION_CANCEL -> {
                        resetGesture()
                        return true
                    }
                    else -> return true
                }
            }
        }

        // For ignored gestures, and for undecided ones that end before being classified, the end
        // of the event stream still clears the state before normal dispatch.
        if (ev.actionMasked == android.view.MotionEvent.ACTION_UP ||
            ev.actionMasked == android.view.MotionEvent.ACTION_CANCEL
        ) {
            resetGesture()
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Can be called repeatedly, since the safe call skips recycling when no tracker is held.
     */
    fun resetGesture() {
        velocityTracker?.recycle()
        velocityTracker = null
        gestureState = GestureState.IGNORED
    }

    /**
     * Only the two tab screens have an index. Drawer screens and an empty container give null,
     * which disables swipes and makes a back press go to returnToHome.
     */
    fun currentScreenIndex(): Int? = when (supportFragmentManager.primaryNavigationFragment?.tag) {
        "screen:home" -> 0
        "screen:config" -> 1
        else -> null
    }

    companion object {
        /**
         * The order matches currentScreenIndex (0 is Home, 1 is Config), so index ± 1 maps a swipe
         * to the neighbouring tab.
         */
        @JvmField
        val NAV_IDS = intArrayOf(
            R.id.nav_home,
            R.id.nav_config,
        )

        @JvmStatic
        fun navigateSilently(activity: MainActivity, screen: String, state: () -> Fragment): Boolean {
            return activity.switchFragment(screen, false, state, TransitionDirection.NONE)
        }

        @JvmStatic
        fun showImportError(activity: MainActivity, raw: String, error: Throwable) {
            if (error is LoadBalanceGroupException) {
                val message = activity.getString(
                    if (error.needsNewerVersion) R.string.load_balance_import_needs_update
                    else R.string.load_balance_import_invalid,
                )
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                return
            }
            val integrity = AppServices.getRuntimeIntegrity()
            // Protected device: integrity available, no debugger attached, and only flag bits within 0x60 set
            val protectedDevice = integrity.isCheckEnabled &&
                !Debug.isDebuggerConnected() &&
                !Debug.waitingForDebugger() &&
                integrity.environmentFlags.let { it != 0 && (it and 0x60.inv()) == 0 }
            // This branch repeats the next branch's condition plus the device check, so it must be
            // tested first, or the mismatch dialog would always win.
            if (protectedDevice && error is InvalidConfigException && TunnelFormat.startsWithTunnelPrefix(raw)) {
                val builder = MaterialAlertDialogBuilder(activity)
                builder.setTitle(R.string.config_protected_device_title)
                builder.setMessage(R.string.config_protected_device_message)
                builder.setPositiveButton(R.string.action_ok, null)
                builder.show()
                return
            }
            if (error is InvalidConfigException && TunnelFormat.startsWithTunnelPrefix(raw)) {
                val builder = MaterialAlertDialogBuilder(activity)
                builder.setTitle(R.string.config_version_mismatch_title)
                builder.setMessage(R.string.config_version_mismatch_message)
                builder.setPositiveButton(R.string.action_ok, null)
                builder.show()
                return
            }
            val fallback = activity.getString(R.string.main_import_failed)
            Toast.makeText(activity, ErrorMessages.describe(activity, error, fallback), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens Home with tab animation and returns false when switchFragment refuses. With
     * postUpdate, it scrolls Home to the top after the queued transaction has run.
     */
    fun navigateHome(postUpdate: Boolean): Boolean {
        val navigated = navigateToScreen("screen:home", 0) { HomeFragment() }
        if (navigated && postUpdate) {
            binding.fragmentContainer.post {
                (supportFragmentManager.findFragmentByTag("screen:home") as? HomeFragment)?.scrollToTop()
            }
        }
        return navigated
    }

    fun navigateToScreen(screen: String, index: Int, state: () -> Fragment): Boolean {
        // Direction follows tab order: Home (0) to Config (1) is FORWARD and Config to Home is
        // BACKWARD. From a drawer screen (null) or to the same tab, there is no animation.
        val currentIndex = currentScreenIndex()
        return switchFragment(
            screen,
            true,
            state,
            when {
                currentIndex == null || currentIndex == index -> TransitionDirection.NONE
                index > currentIndex -> TransitionDirection.FORWARD
                else -> TransitionDirection.BACKWARD
            },
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before anything below reads AppServices: the connection state, the config
        // repository used by handleIntent, and onMainScreenStarted.
        AppServices.init(applicationContext)
        pendingConfigId = savedInstanceState?.getString("pending_config_id")
        pendingGroupId = savedInstanceState?.getString("pending_load_balance_group_id")

        // The layout is inflated without a parent and bound by hand. Each required view is looked
        // up, and missingView throws a NullPointerException naming any missing resource.
        val root = layoutInflater.inflate(R.layout.activity_main, null, false)
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
        val appHeader = ViewBindings.findChildViewById<LinearLayout>(root, R.id.appHeader)
            ?: missingView(R.id.appHeader)
        val bottomNavigation = ViewBindings.findChildViewById<BottomNavigationView>(root, R.id.bottomNavigation)
            ?: missingView(R.id.bottomNavigation)
        // contentRoot is not kept, but its absence still fails creation.
        ViewBindings.findChildViewById<LinearLayout>(root, R.id.contentRoot)
            ?: missingView(R.id.contentRoot)
        val drawerNavigation = ViewBindings.findChildViewById<NavigationView>(root, R.id.drawerNavigation)
            ?: missingView(R.id.drawerNavigation)
        val fragmentContainer = ViewBindings.findChildViewById<FrameLayout>(root, R.id.fragmentContainer)
            ?: missingView(R.id.fragmentContainer)
        val headerStatusText = ViewBindings.findChildViewById<TextView>(root, R.id.headerStatusText)
            ?: missingView(R.id.headerStatusText)
        // The root view itself is the DrawerLayout.
        val drawerLayout = root as DrawerLayout
        val menuButton = ViewBindings.findChildViewById<ImageButton>(root, R.id.menuButton)
            ?: missingView(R.id.menuButton)
        val themeToggleButton = ViewBindings.findChildViewById<MaterialButton>(root, R.id.themeToggleButton)
            ?: missingView(R.id.themeToggleButton)
        binding = ActivityMainBinding(
            drawerLayout,
            appHeader,
            bottomNavigation,
            drawerNavigation,
            fragmentContainer,
            headerStatusText,
            drawerLayout,
            menuButton,
            themeToggleButton,
        )
        setContentView(drawerLayout)

        // Original paddings and the nav height are captured once, before any insets arrive. Each
        // inset pass then adds the system bars to these design values instead of piling onto the
        // previous pass.
        val headerInsets = HostUtils.snapshotPadding(binding.appHeader)
        val navInsets = HostUtils.snapshotPadding(binding.bottomNavigation)
        val navOriginalHeight = binding.bottomNavigation.layoutParams.height
        val drawerInsets = HostUtils.snapshotPadding(binding.drawerNavigation)
        ViewCompat.setOnApplyWindowInsetsListener(binding.drawerLayout) { _, insets ->
            val safe = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.appHeader.updatePadding(
                left = headerInsets.left + safe.left,
                top = headerInsets.top + safe.top,
                right = headerInsets.right + safe.right,
            )
            binding.bottomNavigation.updatePadding(
                left = navInsets.left + safe.left,
                top = navInsets.top,
                right = navInsets.right + safe.right,
                bottom = navInsets.bottom + safe.bottom,
            )
            // The tab bar grows by the bottom inset, so its items keep their height above the
            // navigation bar.
            binding.bottomNavigation.layoutParams = binding.bottomNavigation.layoutParams.apply {
                height = navOriginalHeight + safe.bottom
            }
            binding.drawerNavigation.updatePadding(
                top = drawerInsets.top + safe.top,
                bottom = drawerInsets.bottom + safe.bottom,
            )
            insets
        }
        // Forces a first dispatch, so the padding is applied even if insets were delivered before
        // the listener was set.
        ViewCompat.requestApplyInsets(binding.drawerLayout)

        // On Android 13 and later, the permission is requested on each creation while it is not
        // granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            TunnelHelpers.checkPermissionCompat(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }

        // Version in drawer header
        binding.drawerNavigation.getHeaderView(0)
            .findViewById<TextView>(R.id.drawerVersionText)!!
            .text = getString(R.string.drawer_version_format, "0.7.3", 129)

        // Menu toggle
        binding.menuButton.setOnClickListener {
            binding.drawerLayout.openDrawer(GravityCompat.START)
        }

        // Bottom navigation
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // The listener returns navigateToScreen's result, so a refused switch (state
                // already saved) leaves the previous tab selected.
                R.id.nav_home -> navigateToScreen("screen:home", 0) { HomeFragment() }
                R.id.nav_config -> navigateToScreen("screen:config", 1) { ConfigFragment() }
                else -> false
            }
        }

        // Drawer navigation
        binding.drawerNavigation.setNavigationItemSelectedListener { item ->
            // Each item opens its screen the way the tabs do, without a tab of its own, so no
            // bottom item stays checked. The drawer closes either way; returning true lets the
            // item show as selected.
            val opened = when (item.itemId) {
                R.id.drawer_about -> navigateSilently(this, "screen:about") { AboutFragment() }
                R.id.drawer_settings -> navigateSilently(this, "screen:settings") { app.settings.SettingsFragment() }
                R.id.drawer_session_history -> navigateSilently(this, "screen:session-history") { app.session.SessionHistoryFragment() }
                R.id.drawer_load_balance -> navigateSilently(this, "screen:load-balance") { app.tunnel.ui.LoadBalanceFragment() }
                R.id.drawer_payload -> navigateSilently(this, "screen:payload") { app.actions.PayloadFragment() }
                R.id.drawer_share -> navigateSilently(this, "screen:share") { app.share.ShareTunnelFragment() }
                R.id.drawer_statistics -> navigateSilently(this, "screen:statistics") { app.tunnel.worker.TunnelStatsFragment() }
                R.id.drawer_network_tools -> navigateSilently(this, "screen:network-tools") { app.nettools.NetToolsFragment() }
                R.id.drawer_diagnostics -> navigateSilently(this, "screen:diagnostics") { app.diagnostics.DiagnosticsFragment() }
                else -> false
            }
            // Only a screen that actually opened clears the tab selection.
            if (opened) uncheckAllMenuItems()
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            true
        }

        // Back press
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The drawer closes first. From any screen other than Home, including drawer
                // screens with a null index, back goes Home. On Home, back finishes the activity.
                if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    binding.drawerLayout.closeDrawer(GravityCompat.START)
                } else if (currentScreenIndex() != 0) {
                    returnToHome()
                } else {
                    finish()
                }
            }
        })

        // Theme toggle + initial label
        binding.themeToggleButton.text = getString(
            if ((resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES
            ) R.string.theme_light else R.string.theme_dark,
        )
        binding.themeToggleButton.setOnClickListener {
            val night = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
            // Sets the mode app-wide; AppCompat then recreates the activity, and onCreate computes
            // the new label.
            AppCompatDelegate.setDefaultNightMode(
                if (night) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES,
            )
        }

        // Swipe thresholds derived from the display + platform touch slop.
        val dm = resources.displayMetrics
        // At density 2.75 this gives a 176px minimum distance, a 687.5px/s minimum fling and a
        // 77px edge zone. touchSlop is set last, which turns swipe handling on.
        swipeMinDistance = 64f * dm.density
        minFlingVelocity = 250f * dm.density
        edgeSlop = 28f * dm.density
        touchSlop = android.view.ViewConfiguration.get(this).scaledTouchSlop.toFloat()

        lifecycleScope.launch {
            // The collector stops when the activity is destroyed. Each emission updates
            // connectionState before StatusUpdater receives it.
            AppServices.connectionState.collect { state ->
                connectionState = state.status
                // The header's status text and the connected popup follow the tunnel's state.
                StatusUpdater(5, this@MainActivity).emit(state)
            }
        }

        // The launch intent is handled on every creation. handleIntent clears whatever it imports
        // from the intent, so a recreated activity does not import it again.
        handleIntent(intent)

        // On recreation the fragment manager restores the screens itself, so Home is only opened
        // on first creation.
        if (savedInstanceState == null) {
            navigateHome(false)
        }

        if (savedInstanceState == null) {
            lifecycleScope.launch {
                // Runs only on first creation, not after rotation or process recreation.
                AppServices.onMainScreenStarted(this@MainActivity)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Links and shares that arrive while the activity is running are handled exactly like the
        // launch intent.
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only non-null ids are stored; an absent key reads back as null in onCreate.
        pendingConfigId?.let { outState.putString("pending_config_id", it) }
        pendingGroupId?.let { outState.putString("pending_load_balance_group_id", it) }
        super.onSaveInstanceState(outState)
    }

    /**
     * Group 0 holds items that were given no group. While the group is exclusive, setting an
     * item's checked state checks it instead, so exclusivity is turned off for unchecking and then
     * restored.
     */
    fun uncheckAllMenuItems() {
        val menu = binding.bottomNavigation.menu
        menu.setGroupCheckable(0, true, false)
        for (index in 0 until menu.size()) {
            menu.getItem(index).isChecked = false
        }
        menu.setGroupCheckable(0, true, true)
    }

    fun copyToClipboard(label: String?, text: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(this, getString(R.string.main_copied), Toast.LENGTH_SHORT).show()
    }

    /**
     * Two inputs are accepted. A 1ftunnel deep link is imported as link text. A shared Uri with a
     * content or file scheme is read as a config file. Anything else is ignored.
     */
    fun handleIntent(intent: Intent?) {
        val currentIntent = intent ?: return
        val data = currentIntent.data
        if (data != null && data.scheme.equals("1ftunnel", ignoreCase = true)) {
            // Consume the deep link so it isn't imported again
            currentIntent.data = null
            importConfig(data.toString())
            return
        }

        // Returns when HostUtils.sharedUri finds no Uri in the intent.
        val incomingConfigUri = HostUtils.sharedUri(currentIntent) ?: return
        if (!incomingConfigUri.scheme.equals("content", ignoreCase = true) &&
            !incomingConfigUri.scheme.equals("file", ignoreCase = true)
        ) return
        // Consume the config Uri so it isn't imported again
        currentIntent.data = null
        // All three places a shared Uri can travel (data, EXTRA_STREAM and clipData) are cleared.
        currentIntent.removeExtra(Intent.EXTRA_STREAM)
        currentIntent.clipData = null
        lifecycleScope.launch {
            val result = importConfigFile(incomingConfigUri)
            result.onSuccess { importedId ->
                binding.bottomNavigation.selectedItemId = R.id.nav_config
                binding.fragmentContainer.post {
                    val fragment = supportFragmentManager.findFragmentByTag("screen:config")
                    if (fragment is ConfigFragment) fragment.showImported(importedId)
                }
            }.onFailure {
                // A failure also opens Config, which shows its own load error instead of the
                // dialogs from showImportError.
                binding.bottomNavigation.selectedItemId = R.id.nav_config
                binding.fragmentContainer.post {
                    val fragment = supportFragmentManager.findFragmentByTag("screen:config")
                    if (fragment is ConfigFragment) fragment.showLoadError()
                }
            }
        }
    }

    fun returnToHome() {
        // Selecting the Home tab runs the tab listener. If the tab is already Home but another
        // screen is primary, Home is opened directly and scrolled to the top.
        if (binding.bottomNavigation.selectedItemId != R.id.nav_home) {
            binding.bottomNavigation.selectedItemId = R.id.nav_home
        } else if (supportFragmentManager.primaryNavigationFragment?.tag != "screen:home") {
            navigateHome(true)
        }
        // Posted so the hint scroll runs after any queued fragment transaction has shown Home.
        binding.fragmentContainer.post {
            (supportFragmentManager.findFragmentByTag("screen:home") as? HomeFragment)
                ?.scrollToTunnelCardTip()
        }
    }

    /** Parses a config link (with its password when locked) and adds it to the stored configs. */
    suspend fun importConfig(configData: String, password: String?): Result<TunnelConfig> = runCatching {
        // Parsing runs on the Default dispatcher; addConfig runs in the caller's context. A throw
        // from either becomes a failed Result.
        val repository = AppServices.configRepository
        repository.addConfig(withContext(Dispatchers.Default) { repository.parseConfig(configData, password?.toCharArray()) })
    }

    /** Reads a shared or picked config file and adds the config it holds; gives the new id. */
    suspend fun importConfigFile(uri: Uri): Result<String> = runCatching {
        val raw = withContext(Dispatchers.IO) {
            // The whole file is read into memory as UTF-8. A null stream from the resolver fails
            // the !!, and that becomes a failed Result like any read error.
            contentResolver.openInputStream(uri)!!.use { String(it.readBytes(), Charsets.UTF_8) }
        }
        // getOrThrow rethrows the import failure inside runCatching, so it becomes this Result's
        // failure.
        importConfig(raw, null).getOrThrow().id
    }

    fun importConfig(configData: String) {
        // Password-protected → ask for password; otherwise import immediately
        // Reading the lock can itself be refused (the protection library): that is the link's
        // import error, as on the Config tab.
        val locked = runCatching { AppServices.configRepository.isPasswordLocked(configData) }
            .getOrElse { showImportError(this, configData, it); return }
        // For a locked link, the password is asked for in a dialog, and the import happens only
        // when the positive button is tapped.
        if (locked) {
            val passwordInput = InputDialogHelper.createTextInput(
                this,
                getString(R.string.main_config_password_hint),
                android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD,
            )
            val builder = MaterialAlertDialogBuilder(this)
            builder.setTitle(R.string.main_import_locked_title)
            builder.setView(InputDialogHelper.wrapInput(this, passwordInput))
            builder.setPositiveButton(R.string.action_import) { _, _ ->
                val password = passwordInput.text?.toString().orEmpty()
                lifecycleScope.launch {
                    val result = importConfig(configData, password)
                    result.onSuccess {
                        binding.bottomNavigation.selectedItemId = R.id.nav_config
                    }.onFailure {
                        showImportError(this@MainActivity, configData, it)
                    }
                }
            }
            // A load-balance link's password goes to the group import instead (d0_2 kind 3).
            if (LoadBalanceCodec.matches(configData)) builder.setPositiveButton(R.string.action_import, DialogConfirmListener(this, configData, passwordInput))
            // Cancelling drops the link without any import or message.
            builder.setNegativeButton(android.R.string.cancel, null)
            InputDialogHelper.focusInput(builder.create(), passwordInput)
            return
        }
        // A load-balance link is imported as a group with its two legs (d0_2 kind 3).
        if (LoadBalanceCodec.matches(configData)) {
            lifecycleScope.launch(block = d0_2(configData, null, this, null, 3))
            return
        }
        // A plain unlocked link is imported directly, and Config is selected on success.
        lifecycleScope.launch {
            val result = importConfig(configData, null)
            result.onSuccess {
                binding.bottomNavigation.selectedItemId = R.id.nav_config
            }.onFailure {
                showImportError(this@MainActivity, configData, it)
            }
        }
    }

    /**
     * Shows a screen in the container. Returns false only when state is already saved, and true
     * otherwise, including when the screen is already showing.
     */
    fun switchFragment(
        screen: String,
        updateBottomNavigation: Boolean,
        arguments: () -> Fragment,
        direction: TransitionDirection,
    ): Boolean {
        val manager = supportFragmentManager
        if (manager.isStateSaved) return false

        // Uses the primary fragment if there is one, otherwise the first fragment in the container
        // that is not being removed.
        val currentFragment = manager.primaryNavigationFragment
            ?: manager.fragments.firstOrNull { it.id == R.id.fragmentContainer && !it.isRemoving }
        // Tab screens reuse the fragment already stored under their tag; silent navigation always
        // builds a new one.
        val target = if (updateBottomNavigation) manager.findFragmentByTag(screen) ?: arguments() else arguments()
        // Reselecting the screen already showing changes nothing and still reports success.
        if (currentFragment?.tag == screen) return true

        manager.beginTransaction().apply {
            setReorderingAllowed(true)
            when (direction) {
                // Only enter and exit animations are set; the pop animations are 0 because the
                // transaction is never added to the back stack.
                TransitionDirection.FORWARD -> setCustomAnimations(
                    R.anim.main_tab_enter_from_right, R.anim.main_tab_exit_to_left, 0, 0,
                )
                TransitionDirection.BACKWARD -> setCustomAnimations(
                    R.anim.main_tab_enter_from_left, R.anim.main_tab_exit_to_right, 0, 0,
                )
                TransitionDirection.NONE -> Unit
            }
            // Home and Config are hidden and capped at STARTED, so they keep their state while
            // paused. Every other screen fragment in the container is removed and rebuilt the next
            // time it opens.
            manager.fragments.forEach { fragment ->
                if (fragment.id != R.id.fragmentContainer || fragment === target) return@forEach
                if (fragment.tag == "screen:home" || fragment.tag == "screen:config") {
                    hide(fragment)
                    setMaxLifecycle(fragment, Lifecycle.State.STARTED)
                } else {
                    remove(fragment)
                }
            }
            // A reused tab fragment was hidden, so it is shown. A new fragment is added under the
            // screen string as its tag, which currentScreenIndex and findFragmentByTag depend on.
            if (target.isHidden) {
                show(target)
            } else {
                add(R.id.fragmentContainer, target, screen)
            }
            setMaxLifecycle(target, Lifecycle.State.RESUMED)
            // The primary navigation fragment is how currentScreenIndex and the next switch find
            // the current screen.
            setPrimaryNavigationFragment(target)
            // The commit is asynchronous, which is why callers post any lookup of the new fragment
            // to the container.
            commitAllowingStateLoss()
        }
        return true
    }
}
