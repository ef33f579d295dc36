/*
 * Holds two helpers keyed off a kind and a target. emit, depending on the kind, either stores the
 * value in a reference and throws to end the collection, sends it into a channel, or refreshes a
 * data store's state; kinds other than 2, 3 and 4 do nothing. showConnectedSnackbar walks up from
 * a root view to a parent frame and picks a layout from two theme attributes. It then inflates the
 * content, attaches a listener to the activity's snackbarAnchor, tints the background with the
 * green color, and updates the shared snackbar manager's slots under its lock.
 */
package app.actions

import android.content.res.ColorStateList
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.SnackbarContentLayout
import com.braroro.app.MainActivity
import com.braroro.app.R
import k2.k_2
import k2.m_2
import kotlin.jvm.internal.Ref
import n0.a0_2
import n0.b0_2

/**
 * Library bodies the shrinker merged into StatusUpdater, kept aside and not built (the real
 * libraries hold them): kind 2 is the collector behind kotlinx.coroutines' Flow.first() (it stops
 * the flow with the internal AbortFlowException), kind 3 a channel flow's send collector, kind 4
 * DataStoreImpl's read of its own state. No app code builds these kinds. showConnectedSnackbar is
 * Material's Snackbar.make(...).setAnchorView(...).setBackgroundTint(...).setTextColor(...).show()
 * inlined into kind 5 (private Snackbar and SnackbarManager members); kind 5 calls Snackbar itself.
 */
internal class StatusUpdaterLibrary(val kind: Int, val target: Any) {
    suspend fun emit(value: Any?) {
        when (kind) {
            2 -> {
                // Keeps the value and stops the collection
                (target as Ref.ObjectRef<Any?>).element = value
                // Throwing after the first value ends collection, so the reference holds exactly
                // the first emitted value.
                throw n4.a_2(this)
            }
            3 -> {
                (target as l4.o_2).j.i(value)
                return
            }
            4 -> {
                val store = target as a0_2
                // The store is refreshed only when its current state is not already a b0_2, so
                // repeated emissions in that state do nothing.
                if (store.m.t() !is b0_2) {
                    a0_2.b(store, true)
                }
                return
            }
        }
    }

    fun showConnectedSnackbar(mainActivity: MainActivity, root: View, mainContent: String) {
                    // Nearest content frame (or outermost frame) hosts the snackbar
                    var view: View? = root
                    var targetParent: ViewGroup? = null
                    // Walks up the view tree. The first FrameLayout with android.R.id.content
                    // wins; otherwise the last FrameLayout met, the outermost one, is kept. For
                    // example, root inside frame A inside content frame C picks C, and with no
                    // content frame the topmost frame is chosen.
                    while (view != null) {
                        if (view is FrameLayout) {
                            if (view.id == android.R.id.content) {
                                targetParent = view
                                break
                            } else {
                                targetParent = view
                            }
                        }
                        val parent = view?.parent
                        view = if (parent is View) parent else null
                    }
                    if (targetParent == null) {
                        // With no FrameLayout ancestor there is nothing to attach the snackbar to,
                        // so this fails at once.
                        throw IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.")
                    }

                    val context = targetParent.context
                    val inflater = LayoutInflater.from(context)
                    val ta = context.obtainStyledAttributes(k_2.B)
                    // getResourceId returns -1 when the theme lacks an attribute; missing either
                    // attribute selects the design layout instead of the Material one.
                    val backgroundAttr = ta.getResourceId(0, -1)
                    val maxWidthAttr = ta.getResourceId(1, -1)
                    ta.recycle()

                    val layoutId = if (backgroundAttr == -1 || maxWidthAttr == -1) R.layout.design_layout_snackbar_include else R.layout.mtrl_layout_snackbar_include
                    val contentLayout = inflater.inflate(layoutId, targetParent, false) as SnackbarContentLayout
                    val snackbar = k_2(context, targetParent, contentLayout, contentLayout)

                    val textView = (snackbar.i.getChildAt(0) as SnackbarContentLayout).messageView
                    textView.text = mainContent
                    snackbar.k = -1

                    val anchorView = mainActivity.binding.snackbarAnchor
                    snackbar.l?.a()
                    val listener = k2.f_2(snackbar, anchorView)
                    // The global layout listener is registered only if the anchor is already
                    // attached; the attach-state listener is added in every case.
                    val anchorId = anchorView.isAttachedToWindow
                    if (anchorId) {
                        anchorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
                    }
                    anchorView.addOnAttachStateChangeListener(listener)
                    snackbar.l = listener

                    val colorList = ColorStateList.valueOf(ContextCompat.getColor(mainActivity, R.color.green))
                    snackbar.i.setBackgroundTintList(colorList)

                    val contentLayoutInner = snackbar.i.getChildAt(0) as SnackbarContentLayout
                    contentLayoutInner.messageView.setTextColor(-1)

                    // Hands the snackbar to the snackbar manager queue
                    val manager = j3.e_2.j()
                    val finalDuration = snackbar.f()
                    val callback = snackbar.u
                    val lock = manager.a
                    // The manager's c and d slots are read and changed only while holding its
                    // lock.
                    synchronized(lock) {
                        // When k(callback) holds, the current entry c takes the new duration, its
                        // Handler messages are removed and it is passed to q. Otherwise d is
                        // reused if it already holds this callback, or replaced by a new entry,
                        // and c is cleared and s() called when there is no current entry or
                        // b(current, 4) is false.
                        if (manager.k(callback)) {
                            val current = manager.c as m_2
                            current.b = finalDuration
                            (manager.b as Handler).removeCallbacksAndMessages(current)
                            manager.q(manager.c as m_2)
                        } else {
                            val next = manager.d as m_2?
                            if (next != null && next.a.get() === callback) {
                                (manager.d as m_2).b = finalDuration
                            } else {
                                manager.d = m_2(finalDuration, callback)
                            }
                            val current = manager.c as m_2?
                            if (current == null || !manager.b(current, 4)) {
                                manager.c = null
                                manager.s()
                            }
                        }
                    }
    }
}
