package app.share;

import androidx.lifecycle.m0_2;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import app.serial2.GeneratedDescriptor;

import functions.Action;

import runtime.Unit;

import serialization.DescriptorUtils;

/**
 * With kind 0, target must be a ShareTunnelFragment. With any other kind, it must be a
 * GeneratedDescriptor, or the cast throws ClassCastException.
 */
public final class ValueSupplier implements Action {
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
            // Nothing is launched while binding is null.
            if (fragment.binding != null) {
               BuildersKt.launch(m0_2.e(fragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TunnelSharing(fragment, null, 3));
            }

            return Unit.INSTANCE;
         }
         default: {
            GeneratedDescriptor descriptor = (GeneratedDescriptor)this.target;
            return DescriptorUtils.compute(descriptor, descriptor.typeParameters);
         }
      }
   }
}
