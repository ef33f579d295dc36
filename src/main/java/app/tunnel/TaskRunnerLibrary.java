package app.tunnel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.a0_2;
import app.emoji.EmojiCompatLoader;
import app.emoji.FontCallback;
import app.emoji.FontLoader;
import app.transition.ScrollController;
import app.transition.TransitionHolder;
import app.widget.recycler.FontRequestResult;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Library runnables the shrinker merged into TaskRunner (kind 1: emoji2's font-request loader;
 * the last kind: fragment's end-of-transition runnable). They read non-public members of those
 * libraries, so they can't compile against the real artifacts; androidx.emoji2 and
 * androidx.fragment run their own. Kept aside, not built.
 */
final class TaskRunnerLibrary {
   public Object first;
   public Object second;
   public Object third;

   private void loadEmojiFont() {
      try {
         FontRequestResult request = TunnelHelpers.buildEmojiFontRequest((Context)((a0_2)this.first).h);
         if (request == null) {
            throw new RuntimeException("EmojiCompat font provider not available on this device.");
         }

         EmojiCompatLoader loader = (EmojiCompatLoader)request.loader;
         // The executor is assigned under the loader's lock before load() starts, so the loader
         // never runs without it.
         synchronized(loader.lock) {
            loader.executor = (ThreadPoolExecutor)this.third;
         }

         ((FontLoader)request.loader).load(new FontCallback((TunnelHelpers)this.second, (ThreadPoolExecutor)this.third));
      } catch (Throwable error) {
         ((TunnelHelpers)this.second).onError(error);
         ((ThreadPoolExecutor)this.third).shutdown();
      }
   }

   private void endTransition() {
      Intrinsics.checkNotNullParameter((ViewGroup)this.first, "$container");
      Intrinsics.checkNotNullParameter((TransitionHolder)this.third, "this$0");
      ((ViewGroup)this.first).endViewTransition((View)this.second);
      ((ScrollController)((TransitionHolder)this.third).effect.controller).complete((TransitionHolder)this.third);
   }
}
