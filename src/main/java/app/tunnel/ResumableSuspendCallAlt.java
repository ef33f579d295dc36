/*
 * Saved state for LoadBalancer2.monitorLoop: resuming stores the result, sets the label's top bit
 * and calls the static loop again with the owner given at construction and itself.
 */
package app.tunnel;

import app.coroutine.CoroutineImpl;
import app.sync.ConnectionHandle;

public final class ResumableSuspendCallAlt extends CoroutineImpl {
   public Object lastValue;
   public int labelState;
   public final LoadBalancer2 ownerRef;
   public ConnectionHandle flow;
   public LoadBalancer2 owner;

   public ResumableSuspendCallAlt(LoadBalancer2 ownerRef, CoroutineImpl completion) {
      super(completion);
      this.ownerRef = ownerRef;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.lastValue = result;
      this.labelState |= Integer.MIN_VALUE;
      return LoadBalancer2.monitorLoop(this.ownerRef, this);
   }
}
