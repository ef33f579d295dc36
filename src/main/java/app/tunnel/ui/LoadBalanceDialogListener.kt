/*
 * Turns the load balance dialog's confirm click into a saved group. The listener reads the two
 * picked profiles and the strategy from shared refs, checks the pick, and builds the group name.
 * It then edits the existing group or creates a new one, and launches saveLoadBalanceGroup on the
 * view's lifecycle scope. saveLoadBalanceGroup stores the group and shows one toast, either the
 * error or a success message.
 */
package app.tunnel.ui

import android.content.DialogInterface
import com.google.android.material.textfield.TextInputEditText
import com.braroro.app.R
import com.braroro.app.data.model.LoadBalanceGroup
import com.braroro.app.data.model.LoadBalanceStrategy
import com.braroro.app.data.model.TunnelConfig
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import app.AppServices
import kotlinx.coroutines.CancellationException

/**
 * The refs are read only on click, so picks made after the dialog was built are still seen.
 */
class LoadBalanceDialogListener(
    private val firstConfigRef: Ref.ObjectRef<TunnelConfig?>,
    private val secondConfigRef: Ref.ObjectRef<TunnelConfig?>,
    private val fragment: LoadBalanceFragment,
    private val nameInput: TextInputEditText,
    private val existingGroup: LoadBalanceGroup?,
    private val strategyRef: Ref.ObjectRef<LoadBalanceStrategy>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val first = firstConfigRef.element
        val second = secondConfigRef.element
        // A null ref means no profile was picked; equal ids mean the same profile was picked
        // twice.
        if (first == null || second == null || first.id == second.id) {
            fragment.showToast(
                fragment.getString(R.string.load_balance_pick_two_different_profiles)
            )
            return
        }
        // A null text becomes "", so it falls through to the default name below.
        val nameInputVal = nameInput.text?.toString()?.let { it.trim().toString() } ?: ""
        val finalName = if (nameInputVal.isBlank()) {
            // For example, profiles "Home" and "Work" with an empty input give "Home + Work".
            first.name + " + " + second.name
        } else {
            nameInputVal
        }
        val selectedStrategy = strategyRef.element
        // copy keeps the existing group's id and any other fields, so saving edits that group
        // instead of adding a new one.
        val newGroup = existingGroup?.copy(
            name = finalName,
            primaryConfigId = first.id,
            secondaryConfigId = second.id,
            strategy = selectedStrategy
        ) ?: LoadBalanceGroup(
            name = finalName,
            primaryConfigId = first.id,
            secondaryConfigId = second.id,
            strategy = selectedStrategy
        )

        // Cancelled when the view is destroyed; the save function rethrows that cancellation
        // instead of toasting it.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            saveLoadBalanceGroup(newGroup, fragment, existingGroup)
        }
    }
}

/**
 * Stores the group, a new one or [existing] edited (same id), and says so. The repository refuses a
 * blank name or one profile twice; that message, or the storage error, is shown instead.
 */
suspend fun saveLoadBalanceGroup(group: LoadBalanceGroup, fragment: LoadBalanceFragment, existing: LoadBalanceGroup?) {
    try {
        AppServices.getLoadBalanceGroupRepository().saveGroup(group)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The fragment may have left its activity meanwhile; getString needs an attached context.
        if (fragment.context != null) {
            fragment.showToast(e.message ?: fragment.getString(R.string.storage_save_failed))
        }
        return
    }
    if (fragment.context != null) {
        // A null existing group means this save created the group, so the "created" text is used.
        val messageRes = if (existing == null) R.string.load_balance_group_created_format else R.string.load_balance_group_saved_format
        fragment.showToast(fragment.getString(messageRes, group.name))
    }
}
