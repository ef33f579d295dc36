package app.actions

import n0.a0_2
import n0.d0_2
import n0.k0_2

/**
 * DataStore's own read of its state (DataStoreImpl.readState with its ReadException fallback), which
 * the shrinker merged into ActionContinuation; kept aside and not built, the real library holds it.
 * No app code calls it.
 */
internal class ActionContinuationLibrary {
    internal suspend fun guardedResult(dataStore: a0_2): Pair<k0_2, Boolean> {
        // Any Throwable from the read is wrapped in a d0_2 with the store's current data, so a
        // state is always returned and the flag is always true.
        val state: k0_2 = try {
            a0_2.c(dataStore, true)
        } catch (e: Throwable) {
            d0_2(e, dataStore.e().a())
        }
        return Pair(state, true)
    }
}
