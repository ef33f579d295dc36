package com.braroro.app.screens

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
import java.time.Duration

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

    fun click(root: View, id: Int) {
        root.requireViewById<View>(id).performClick()
        idle()
    }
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
