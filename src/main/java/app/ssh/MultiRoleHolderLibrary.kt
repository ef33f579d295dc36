/*
 * A single object plays one of several unrelated roles, chosen by the constructor used. Each
 * constructor stores its inputs in the two untyped slots, primary and secondary, and records a
 * kind number; the methods cast those slots to the types their role needs. The roles are: a span
 * collector that wraps text in a SpannableStringHolder; an int array of positions and full-span
 * items that insertItems and removeItems shift; action-mode teardown and preparation; typeface
 * results posted through a Handler; per-fragment FragmentInfo records with pre and post flags,
 * recycled through a pool; lifecycle events passed up the parent chain; form rows added to a
 * vertical LinearLayout; and child-bounds checks. A cast that does not match what a slot holds
 * throws.
 */
package app.ssh

/*
 * Roles of MultiRoleHolder that are copies of library internals the shrinker merged into it
 * (recyclerview ViewBoundsCheck/ViewInfoStore/LazySpanLookup, fragment lifecycle callbacks,
 * emoji2 editable factory and span watcher, appcompat action-mode wrapper, typeface callbacks) and
 * the config screen's form rows. Nothing in the app builds these roles; the real androidx classes
 * do this work. Kept here, out of the build, as they were.
 */

import android.animation.Animator
import android.animation.AnimatorSet
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.util.SparseIntArray
import android.view.ActionMode
import android.view.Menu
import android.view.View
import android.view.animation.Animation
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.collection.LongSparseArray
import androidx.collection.SimpleArrayMap
import androidx.core.view.ViewCompat
import app.actionmode.ActionModeHost
import app.delegate.ActionBarState
import app.delegate.FadeListener
import app.edit.GptPayloadParser
import app.edit.TextWatcherHelper
import app.emoji.SpanInfo
import app.emoji.SpanWrapper
import app.emoji.SpannableStringHolder
import app.emoji.ViewSpanWatcher
import app.fragment.FragmentHost
import app.fragment.HostedFragment
import app.menu.MenuModel
import app.menu.MenuWrapper
import app.mode.ActionModeWrapper
import app.tunnel.TunnelStatusLog
import app.tunnel2.FontCallback
import app.tunnel2.TunnelLogSink
import app.tunnel2.UdpGatewayRuntimeState
import app.tunnel2.UdpGatewayStatus
import app.ui.config.ConfigFragment
import app.view.FragmentResult
import app.widget.recycler.FragmentInfo
import app.widget.recycler.FragmentKey
import app.widget.recycler.FullSpanItem
import app.widget.recycler.LayoutHelper
import app.widget.recycler.StaggerInfo
import com.jcraft.jsch.Logger
import com.jcraft.jsch.UserInfo
import java.util.Arrays
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile

/**
 * kind is stored but no method here branches on it. The caller must pick methods that match the
 * constructor it used.
 */
@Suppress("UNCHECKED_CAST")
class MultiRoleHolder(
    var primary: Any?,
    val kind: Int,
    var secondary: Any?,
) : Flow<Any?>, ViewSpanWatcher, Logger, UserInfo, TunnelLogSink {

    /**
     * Bounds-checking role: primary is the layout helper and secondary is a new StaggerInfo with
     * its flags cleared. findFocusableChild and isViewInBounds both overwrite this one StaggerInfo
     * on every call.
     */
    constructor(supplier: LayoutHelper) : this(supplier, 3, StaggerInfo().also { it.flags = 0 })

    /**
     * Edit-text role: a TextWatcherHelper is created, kept in secondary and registered on the
     * field. The shared GptPayloadParser instance is then installed as the field's editable
     * factory.
     */
    constructor(message: EditText) : this(message, 15, null) {
        val helper = TextWatcherHelper(message)
        secondary = helper
        message.addTextChangedListener(helper)

        // This is double-checked creation. The check without the lock skips locking once the
        // instance exists. The second check inside the lock stops two threads that both saw null
        // from each building a factory.
        if (GptPayloadParser.instance == null) {
            synchronized(GptPayloadParser.lock) {
                if (GptPayloadParser.instance == null) {
                    val factory = GptPayloadParser()
                    try {
                        // With initialize set to false, Class.forName only looks the class up and
                        // does not run its static initializer. Any Throwable leaves
                        // changeWatcherClass unchanged, and the factory is still published.
                        GptPayloadParser.changeWatcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher",
                            false,
                            GptPayloadParser::class.java.classLoader,
                        )
                    } catch (e: Throwable) {
                        // The watcher class is optional; leave it unset when missing.
                    }
                    GptPayloadParser.instance = factory
                }
            }
        }
        // This runs on every construction, including when another caller created the instance, so
        // every field built this way gets the same factory object.
        message.setEditableFactory(GptPayloadParser.instance)
    }


    /**
     * Lifecycle-dispatch role: primary is the fragment host and secondary starts as an empty
     * callback list.
     */
    constructor(owner: FragmentHost) : this(owner, 17, CopyOnWriteArrayList<Any?>())

    /**
     * Form-row role: primary starts null and is replaced by a vertical LinearLayout, padded more
     * at the sides than at top and bottom. addCaption, addSectionHeader and addCheckBox append to
     * it, so rows appear in call order.
     */
    constructor(owner: ConfigFragment) : this(null, 18, owner) {
        val normalized = LinearLayout(owner.requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                owner.dp(20),
                owner.dp(4),
                owner.dp(20),
                owner.dp(4),
            )
        }
        primary = normalized
    }

    /**
     * The arguments are stored in swapped order: primary holds the ActionModeHost and secondary
     * holds the ActionBarState, which is how finishActionMode and prepareActionMode read them.
     */
    constructor(actionProvider: ActionBarState, hooks: ActionModeHost) : this(hooks, 5, actionProvider)

    /**
     * This only works on the FragmentHost role; on the other roles the cast throws.
     */
    private val fragmentManager: FragmentHost
        get() = primary as FragmentHost

    private val callbacks: CopyOnWriteArrayList<Any?>
        get() = secondary as CopyOnWriteArrayList<Any?>

    /**
     * Forwards the event to the parent fragment's dispatcher first, when a parent exists, and only
     * then inspects the local callback list. With an empty list nothing more happens. A non-null
     * first entry throws ClassCastException and a null one throws NullPointerException.
     */
    private fun dispatchLifecycle(forwardToParent: (MultiRoleHolder) -> Unit) {
        // The parent's dispatcher is another MultiRoleHolder, whose own dispatch method calls
        // dispatchLifecycle again. A nested fragment's event therefore climbs one level per call
        // until it reaches a manager without a parent.
        fragmentManager.parent?.let { parent ->
            forwardToParent(parent.requireParentManager().lifecycleDispatcher)
        }

        // No callback entries are supported here; any registered entry fails.
        val iterator = callbacks.iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            throw NullPointerException()
        }
    }

    /**
     * The body is empty, so collecting this flow completes at once without emitting anything.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
    }

    /**
     * Returns null until handleSpan has created the holder, then returns that same holder.
     */
    override fun getSpanned(): Any? = primary as SpannableStringHolder?

    override fun handleSpan(text: CharSequence, start: Int, end: Int, provider: SpanInfo): Boolean {
        // A provider whose tag has the 4 bit set is skipped. No holder is created and no span is
        // added, yet the result is still true, the same as on the normal path.
        if ((provider.tag and 4) > 0) return true

        // The holder is created on the first span. It wraps the text directly when the text is
        // already Spannable and a SpannableString copy otherwise. Later calls reuse the holder and
        // ignore their own text argument.
        if (primary == null) {
            primary = SpannableStringHolder(
                if (text is Spannable) text else SpannableString(text),
            )
        }

        val span = SpanWrapper(provider)
        (primary as SpannableStringHolder).setSpan(span, start, end, 33)
        return true
    }


    /**
     * Opens a gap of count entries at fromIndex, fills the gap with -1, and moves every full-span
     * item at or after fromIndex up by count. Example with a 10-entry array, fromIndex 2 and count
     * 3: entries 2..6 are copied to 5..9, the old 7..9 are dropped, and 2..4 become -1. A span at
     * 4 moves to 7, and one at 1 stays.
     */
    fun insertItems(fromIndex: Int, count: Int) {
        // When there is no array, or fromIndex is past its end, the method returns before touching
        // the full-span items as well.
        val src = primary as IntArray? ?: return
        if (fromIndex >= src.size) return

        val targetindex = fromIndex + count
        ensureCapacity(targetindex)
        // The array is read again after ensureCapacity instead of reusing src, so whatever array
        // ensureCapacity leaves in primary is the one shifted.
        val data = primary as IntArray
        System.arraycopy(data, fromIndex, data, targetindex, data.size - fromIndex - count)
        Arrays.fill(primary as IntArray, fromIndex, targetindex, -1)

        val spans = secondary as ArrayList<FullSpanItem>? ?: return
        for (index in spans.size - 1 downTo 0) {
            val span = (secondary as ArrayList<FullSpanItem>)[index]
            if (span.position >= fromIndex) span.position += count
        }
    }

    /**
     * Closes the gap left by count removed entries. Later entries slide left, the freed tail
     * becomes -1, spans inside the removed range are dropped, and spans after it move down by
     * count. Example with 10 entries, fromIndex 2 and count 3: entries 5..9 move to 2..6 and 7..9
     * become -1. A span at 3 is removed, one at 6 becomes 3, and one at 1 stays.
     */
    fun removeItems(fromIndex: Int, count: Int) {
        val src = primary as IntArray? ?: return
        if (fromIndex >= src.size) return

        val targetindex = fromIndex + count
        ensureCapacity(targetindex)
        val data = primary as IntArray
        System.arraycopy(data, targetindex, data, fromIndex, data.size - fromIndex - count)
        val resized = primary as IntArray
        Arrays.fill(resized, resized.size - count, resized.size, -1)

        val spans = secondary as ArrayList<FullSpanItem>? ?: return
        // The loop walks from the last index down, so removeAt never shifts an index the loop has
        // yet to visit.
        for (index in spans.size - 1 downTo 0) {
            val span = (secondary as ArrayList<FullSpanItem>)[index]
            if (span.position < fromIndex) continue
            if (span.position < targetindex) {
                (secondary as ArrayList<FullSpanItem>).removeAt(index)
            } else {
                span.position -= count
            }
        }
    }

    /**
     * Tears down in a fixed order. The app callback's onDestroyActionMode runs first. Then any
     * pending popup runnable is removed from the decor view and the bar view fades to alpha 0
     * under a new animator. Finally the active mode is cleared, insets are requested again and the
     * saved state is restored.
     */
    fun finishActionMode(mode: ActionModeWrapper) {
        val stubitem = primary as ActionModeHost
        val callback = stubitem.callback as ActionMode.Callback
        callback.onDestroyActionMode(stubitem.wrap(mode))

        val state = secondary as ActionBarState
        if (state.actionModePopup != null) {
            state.window.decorView.removeCallbacks(state.pendingRunnable)
        }
        state.animatedView?.let { animatedView ->
            state.currentAnimator?.cancel()
            val animator = ViewCompat.animate(animatedView)
            animator.alpha(0.0f)
            state.currentAnimator = animator
            animator.setListener(FadeListener(2, this))
        }

        state.activeMode = null
        ViewCompat.requestApplyInsets(state.container)
        state.restore()
    }

    /**
     * Requests insets, then calls the app's onPrepareActionMode with the wrapped mode and a
     * wrapper for the menu. Wrappers are cached in menuMap keyed by menu, so repeated prepares of
     * one menu reuse a single wrapper.
     */
    fun prepareActionMode(mode: ActionModeWrapper, menu: Menu): Boolean {
        ViewCompat.requestApplyInsets((secondary as ActionBarState).container)
        val delegate = primary as ActionModeHost
        val callback = delegate.callback as ActionMode.Callback
        val wrappedMode = delegate.wrap(mode)
        val menus = delegate.menuMap as SimpleArrayMap<Menu, Menu?>
        var widget = menus.getOrDefault(menu, null)
        if (widget == null) {
            // Every menu passed in must be a MenuModel; any other Menu throws ClassCastException
            // here.
            widget = MenuWrapper(delegate.context as Context, menu as MenuModel)
            menus.put(menu, widget)
        }

        return callback.onPrepareActionMode(wrappedMode, widget)
    }

    /**
     * Result 0 posts a ready task that carries the typeface; any other code posts a failure task
     * that carries that code. Both tasks go through the handler, so the font callback runs on the
     * handler's thread rather than the caller's.
     */
    fun onTypefaceResult(result: TypefaceResult) {
        val handler = secondary as Handler
        val callback = primary as FontCallback
        val code = result.result
        if (code == 0) {
            handler.post(TypefaceReadyTask(callback, 0, result.typeface))
            return
        }
        handler.post(TypefaceFailedTask(callback, code, 0))
    }

    /**
     * Gets or creates the pooled FragmentInfo for the key, stores the post result and sets bit 8.
     * popInfo with flag 8 later returns that result and clears the bit.
     */
    fun setPostInfo(fragment: FragmentKey, result: FragmentResult?) {
        val map = primary as SimpleArrayMap<FragmentKey, FragmentInfo?>
        var info = map.getOrDefault(fragment, null)
        if (info == null) {
            info = FragmentInfo.obtain()
            map.put(fragment, info)
        }

        info.post = result
        info.flags = info.flags or 8
    }

    fun clearPendingFlag(fragment: FragmentKey) {
        val info = (primary as SimpleArrayMap<FragmentKey, FragmentInfo?>).getOrDefault(fragment, null) ?: return
        // (1 or 0).inv() equals 1.inv(), so only the lowest bit is cleared. Example: flags 13
        // become 12, and the pre and post bits survive.
        info.flags = info.flags and (1 or 0).inv()
    }

    /**
     * Returns null when the key is absent, its entry is null, or the requested bit is not set.
     * Otherwise it clears the bit and returns pre for 4 or post for 8. Example: flags 12, pop 8
     * gives flags 4, the entry is kept and post is returned. A later pop 4 gives flags 0, and the
     * entry is removed and pooled.
     */
    fun popInfo(fragment: FragmentKey, flag: Int): FragmentResult? {
        val map = primary as SimpleArrayMap<FragmentKey, FragmentInfo?>
        val index = map.indexOfKey(fragment)
        if (index < 0) return null

        val info = map.valueAt(index) ?: return null
        if ((info.flags and flag) == 0) return null

        info.flags = info.flags and flag.inv()
        val result = when (flag) {
            4 -> info.pre
            8 -> info.post
            else -> throw IllegalArgumentException("Must provide flag PRE or POST")
        }

        // 12 is 4 or 8, so an entry stays in the map while either result is still pending.
        if ((info.flags and 12) == 0) {
            // The fields are reset before release, so a pooled object holds no results or flags
            // from its previous key.
            map.removeAt(index)
            info.flags = 0
            info.pre = null
            info.post = null
            FragmentInfo.pool.release(info)
        }

        return result
    }

    /**
     * Removes the key from the long-keyed array, dropping the first value matched by identity
     * while searching from the end. It also removes the key's FragmentInfo from the map, resetting
     * it and pooling it as popInfo does. A key found in neither place changes nothing.
     */
    fun removeInfo(fragment: FragmentKey) {
        val sparseArrayCompat = secondary as LongSparseArray<FragmentKey>
        var i = sparseArrayCompat.size() - 1
        while (i >= 0) {
            if (fragment === sparseArrayCompat.valueAt(i)) {
                sparseArrayCompat.removeAt(i)
                break
            }
            i--
        }

        val info = (primary as SimpleArrayMap<FragmentKey, FragmentInfo?>).remove(fragment)
        if (info != null) {
            info.flags = 0
            info.pre = null
            info.post = null
            FragmentInfo.pool.release(info)
        }
    }

    /**
     * Like every dispatch method here, this passes true to the parent whatever legacyMode value it
     * received.
     */
    fun dispatchActivityCreated(host: HostedFragment, legacyMode: Boolean) {
        dispatchLifecycle { parent -> parent.dispatchActivityCreated(host, true) }
    }

    fun dispatchAttached(host: HostedFragment, legacyMode: Boolean) {
        val context = fragmentManager.hostCallback.context
        dispatchLifecycle { parent -> parent.dispatchAttached(host, true) }
    }

    fun dispatchCreated(host: HostedFragment, legacyMode: Boolean) {
        dispatchLifecycle { parent -> parent.dispatchCreated(host, true) }
    }

    fun dispatchDestroyed(host: HostedFragment, legacyMode: Boolean) {
        dispatchLifecycle { parent -> parent.dispatchDestroyed(host, true) }
    }

    fun dispatchDetached(host: HostedFragment, legacyMode: Boolean) {
        dispatchLifecycle { parent -> parent.dispatchDetached(host, true) }
    }

    fun dispatchPaused(host: HostedFragment, legacyMode: Boolean) {
        dispatchLifecycle { parent -> parent.dispatchPaused(host, true) }
    }

    fun dispatchPreAttached(host: HostedFragment, legacyMode: Boolean) {
        val context = fragmentManager.hostCallback.context
        dispatchLifecycle { parent -> parent.dispatchPreAttached(host, true) }
    }

    fun dispatchPreCreated(host: HostedFragment, legacyMode: Boolean) {
        dispatchLifecycle { parent -> parent.dispatchPreCreated(host, true) }
    }

    fun dispatchResumed(host: HostedFragment, legacyMode: Boolean) {
        dispatchLifecycle { parent -> parent.dispatchResumed(host, true) }
    }

    fun dispatchSaveInstanceState(host: HostedFragment, outState: Bundle?, legacyMode: Boolean) {
        dispatchLifecycle { parent -> parent.dispatchSaveInstanceState(host, outState, true) }
    }

    fun dispatchStarted(host: HostedFragment, legacyMode: Boolean) {
        dispatchLifecycle { parent -> parent.dispatchStarted(host, true) }
    }

    fun dispatchStopped(host: HostedFragment, legacyMode: Boolean) {
        dispatchLifecycle { parent -> parent.dispatchStopped(host, true) }
    }

    fun dispatchViewCreated(host: HostedFragment, view: View, legacyMode: Boolean) {
        dispatchLifecycle { parent -> parent.dispatchViewCreated(host, view, true) }
    }

    fun dispatchViewDestroyed(host: HostedFragment, legacyMode: Boolean) {
        dispatchLifecycle { parent -> parent.dispatchViewDestroyed(host, true) }
    }

    /**
     * The caption starts GONE and is returned to the caller; nothing here makes it visible. Its
     * small text and bottom-only padding keep it tight under the row above.
     */
    fun addCaption(message: String): TextView {
        val fragment = secondary as ConfigFragment
        return ConfigFragment.createLabel(fragment, message, 2).apply {
            textSize = 12f
            visibility = View.GONE
            setPadding(0, 0, 0, fragment.dp(4))
            (primary as LinearLayout).addView(this)
        }
    }

    /**
     * The padding puts more space above the header than below it, which separates it from the
     * previous group of rows.
     */
    fun addSectionHeader(text: String) {
        val container = primary as LinearLayout
        val fragment = secondary as ConfigFragment
        ConfigFragment.createLabel(fragment, text, 4).apply {
            textSize = 15f
            setPadding(0, fragment.dp(10), 0, fragment.dp(2))
            container.addView(this)
        }
    }

    /**
     * The box starts in the state given by checked and is returned so the caller can read or
     * observe it later.
     */
    fun addCheckBox(text: String, checked: Boolean): CheckBox {
        val fragment = secondary as ConfigFragment
        return CheckBox(fragment.requireContext()).apply {
            this.text = text
            this.isChecked = checked
            minHeight = fragment.dp(48)
            (primary as LinearLayout).addView(this)
        }
    }

    /**
     * Walks child indices from start toward end, with end excluded, stepping by +1 or -1; when
     * start equals end the result is null. A child that passes the focusable test returns at once.
     * Otherwise the last child that passes the fullyVisible test is kept. A flag set of 0 skips
     * its test. Example: start 0, end 3 visits 0, 1, 2.
     */
    fun findFocusableChild(start: Int, end: Int, focusable: Int, fullyVisible: Int): View? {
        val helper = secondary as StaggerInfo
        val layoutType = primary as LayoutHelper
        val startBound = layoutType.startEdge()
        val endBound = layoutType.endEdge()
        val next = if (end > start) 1 else -1

        var result: View? = null
        var index = start
        while (index != end) {
            // Both branches fetch the child the same way, so the layout type does not change which
            // view is tested.
            val child = when (layoutType.type) {
                0 -> layoutType.layoutManager.childAt(index)
                else -> layoutType.layoutManager.childAt(index)
            }
            val childStart = layoutType.viewStart(child)
            val childEnd = layoutType.viewEnd(child)
            // All four bounds are rewritten before each check, so no values from the previous
            // child remain.
            helper.rvStart = startBound
            helper.rvEnd = endBound
            helper.childStart = childStart
            helper.childEnd = childEnd
            if (focusable != 0) {
                helper.flags = focusable
                if (helper.check()) return child
            }

            if (fullyVisible != 0) {
                helper.flags = fullyVisible
                if (helper.check()) result = child
            }

            index += next
        }

        return result
    }

    /**
     * Applies the same bound test as findFocusableChild to one view with a fixed flag set. It
     * overwrites the shared StaggerInfo, so the values left by an earlier call are lost.
     */
    fun isViewInBounds(view: View): Boolean {
        val helper = secondary as StaggerInfo
        val layoutType = primary as LayoutHelper
        val startBound = layoutType.startEdge()
        val endBound = layoutType.endEdge()
        val childStart = layoutType.viewStart(view)
        val childEnd = layoutType.viewEnd(view)
        helper.rvStart = startBound
        helper.rvEnd = endBound
        helper.childStart = childStart
        helper.childEnd = childEnd
        // Combined bound flags for a view lying fully inside the parent.
        helper.flags = 24579
        return helper.check()
    }
}
