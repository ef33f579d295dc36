/*
 * Two parallel arrays of the given length, holding one object and one context element per slot.
 */
package util.heap;

import coroutinecontext.CoroutineContext;
import coroutines.ContextElement;

public final class HeapSlots {
    public final Object[] objects;
    public final ContextElement[] handles;

    public HeapSlots(int slots, CoroutineContext context) {
        this.objects = new Object[slots];
        this.handles = new ContextElement[slots];
    }

}
