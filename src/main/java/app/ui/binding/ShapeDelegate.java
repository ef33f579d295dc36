/*
 * Base for shape clipping delegates. It holds the shape model, its bounds, the shadow and
 * rect-adjust flags and a reusable path, and leaves outline handling and the choice of clipping to
 * subclasses.
 */
package app.ui.binding;

import android.graphics.Path;
import android.graphics.RectF;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.ShapeAppearancePathProvider;

public abstract class ShapeDelegate {
   public ShapeAppearanceModel shapeAppearance;
   public boolean isShadowEnabled;
   public boolean isRectAdjustable;
   public RectF bounds;
   public final Path path;

   public ShapeDelegate() {
      this.isShadowEnabled = false;
      this.isRectAdjustable = false;
      this.bounds = new RectF();
      this.path = new Path();
   }

   public abstract void updateView(NavigationView view);

   public abstract boolean usesCompatClipping();

   public final void updateShapePath() {
      RectF currentBounds = this.bounds;
      // The path is recomputed only for bounds that are not inverted (zero width or height still
      // passes) and a non-null shape, at full interpolation with no shadow recording. Otherwise
      // the previous path stays.
      if (currentBounds.left <= currentBounds.right && currentBounds.top <= currentBounds.bottom && this.shapeAppearance != null) {
         ShapeAppearancePathProvider.getInstance().calculatePath(this.shapeAppearance, 1.0F, currentBounds, null, this.path);
      }
   }
}
