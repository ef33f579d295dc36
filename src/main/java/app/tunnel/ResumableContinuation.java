/*
 * Saved state for a suspended LoadBalancer2.stop call: on resumption it stores the result, sets
 * the label's top bit, and re-enters stop with itself as the continuation.
 */
package app.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumableContinuation extends ContinuationImpl {
   public Object lastValue;
   public int labelState;
   public final LoadBalancer2 owner;
   public ConnectionHandle flow;
   public Object callbackResult;

   public ResumableContinuation(LoadBalancer2 owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.lastValue = result;
      this.labelState |= Integer.MIN_VALUE;
      return this.owner.stop(this);
   }
}
