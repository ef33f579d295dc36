/*
 * Saved state for a suspended TunnelManager.failWithMessage call: resuming stores the result, sets
 * the label's top bit and re-enters the method with a null message and false, while the other
 * fields hold values kept across suspension.
 */
package app.tunnel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumableSuspendCall extends ContinuationImpl {
   public final TunnelManager owner;
   public String keyName;
   public TunnelManager sessionStore;
   public ConnectionHandle flow;
   public Object lastValue;
   public int labelState;
   public boolean isCancelled;

   public ResumableSuspendCall(TunnelManager owner, ContinuationImpl completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.lastValue = result;
      this.labelState |= Integer.MIN_VALUE;
      return this.owner.failWithMessage((String)null, false, this);
   }
}
