package util.heap;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.ThreadContextElement;

/**
 * Two arrays of the same length, slots, indexed together.
 */
public final class HeapSlots {
    public final Object[] objects;
    public final ThreadContextElement[] handles;

    public HeapSlots(int slots, CoroutineContext context) {
        this.objects = new Object[slots];
        this.handles = new ThreadContextElement[slots];
    }

}
