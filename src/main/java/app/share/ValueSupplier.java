/*
 * Zero-argument function whose kind picks its job. Kind 0 launches TunnelSharing for the fragment
 * and returns Unit, and any other kind returns an Integer hash of a GeneratedDescriptor.
 */
package app.share;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import app.serial2.GeneratedDescriptor;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

import java.util.Arrays;

public final class ValueSupplier implements Function0 {
   public final int kind;
   public final Object target;

   public ValueSupplier(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0: {
            ShareTunnelFragment fragment = (ShareTunnelFragment)this.target;
            // Launches only while the fragment still holds its binding; otherwise the call just
            // returns Unit.
            if (fragment.binding != null) {
               BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TunnelSharing(fragment, null, 3));
            }

            return Unit.INSTANCE;
         }
         default: {
            // The hash folds three parts as (31 * a + b) * 31 + c; with a = 1, b = 0 and c = 0 it
            // gives 961.
            GeneratedDescriptor descriptor = (GeneratedDescriptor)this.target;
            // The descriptor's hash code: its serial name, type parameters and element names.
            return Integer.valueOf((31 * descriptor.serialName.hashCode() + Arrays.hashCode(descriptor.typeParameterDescriptors)) * 31 + Arrays.hashCode(descriptor.elementNames));
         }
      }
   }
}
