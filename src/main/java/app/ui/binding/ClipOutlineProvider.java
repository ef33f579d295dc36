/*
 * Outline provider that gives a view the rounded rectangle its NavigationShapeDelegate currently
 * holds, reading the bounds and corner radius on each outline request.
 */
package app.ui.binding;

import android.graphics.Outline;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class ClipOutlineProvider extends ViewOutlineProvider {
   public final NavigationShapeDelegate delegate;

   public ClipOutlineProvider(NavigationShapeDelegate delegate) {
      this.delegate = delegate;
   }

   @Override
   public final void getOutline(View view, Outline outline) {
      NavigationShapeDelegate currentDelegate = this.delegate;
      // With no shape or empty bounds the outline is left untouched. Float bounds are truncated to
      // int, so 10.7 becomes 10.
      if (currentDelegate.shapeAppearance != null && !currentDelegate.bounds.isEmpty()) {
         RectF currentBounds = currentDelegate.bounds;
         outline.setRoundRect((int)currentBounds.left, (int)currentBounds.top, (int)currentBounds.right, (int)currentBounds.bottom, currentDelegate.cornerRadius);
      }

   }
}
