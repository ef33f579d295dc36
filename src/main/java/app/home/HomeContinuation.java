/*
 * Holds the suspended state of HomeFragment.refreshStatus: on resume it stores the result, sets
 * the top bit of label and calls refreshStatus again with this same continuation.
 */
package app.home;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class HomeContinuation extends ContinuationImpl {
    public final HomeFragment home;
    public int label;
    public Object result;

    public HomeContinuation(HomeFragment homeFragment, ContinuationImpl continuation) {
        super(continuation);
        this.home = homeFragment;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return HomeFragment.refreshStatus(this.home, this);
    }
}
