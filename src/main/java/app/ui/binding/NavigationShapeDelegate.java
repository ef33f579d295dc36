/*
 * Clipping strategy for a NavigationView that tries to express the shape as one rounded rectangle
 * the platform outline can clip to. The constructor installs a ClipOutlineProvider that reads this
 * delegate's bounds and cornerRadius. updateView recomputes both, then picks outline clipping or
 * the compatibility path. When the shape is not a plain round rect but has square corners on
 * exactly one side, the bounds are pushed out on that side so the remaining rounded corners fit
 * one outline.
 */
package app.ui.binding;

import android.graphics.RectF;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

public final class NavigationShapeDelegate extends ShapeDelegate {
   /**
    * True when the bounds and cornerRadius describe the shape as a single round rect.
    */
   public boolean outlineIsRect;
   public float cornerRadius;

   public NavigationShapeDelegate(NavigationView navigationView) {
      this.outlineIsRect = false;
      this.cornerRadius = 0.0F;
      this.installOutlineProvider(navigationView);
   }

   private void installOutlineProvider(View view) {
      view.setOutlineProvider(new ClipOutlineProvider(this));
   }

   @Override
   public final void updateView(NavigationView navigationView) {
      ShapeAppearanceModel model = this.shapeAppearance;
      RectF currentBounds;
      float radius;
      if (model != null && (currentBounds = this.bounds) != null) {
         // The radius defaults to the top-right corner's size, or 0 without a shape.
         radius = model.topRightCorner.getCornerSize(currentBounds);
      } else {
         radius = 0.0F;
      }

      this.cornerRadius = radius;

      boolean roundRect;
      ShapeAppearanceModel currentModel;
      if (!this.bounds.isEmpty() && (currentModel = this.shapeAppearance) != null) {
         roundRect = currentModel.isRoundRect(this.bounds);
      } else {
         roundRect = false;
      }

      boolean outlineUsable;
      if (roundRect) {
         outlineUsable = true;
      } else {
         boolean adjusted = false;
         ShapeAppearanceModel adjustableModel = this.shapeAppearance;
         // Adjusting needs non-empty bounds, the adjustable flag and rounded treatments at all
         // four corners.
         if (!this.bounds.isEmpty() && adjustableModel != null && this.isRectAdjustable && !adjustableModel.isRoundRect(this.bounds)
               && adjustableModel.topLeftTreatment instanceof RoundedCornerTreatment
               && adjustableModel.topRightTreatment instanceof RoundedCornerTreatment
               && adjustableModel.bottomLeftTreatment instanceof RoundedCornerTreatment
               && adjustableModel.bottomRightTreatment instanceof RoundedCornerTreatment) {
            float topLeft = adjustableModel.topLeftCorner.getCornerSize(this.bounds);
            float topRight = this.shapeAppearance.topRightCorner.getCornerSize(this.bounds);
            float bottomLeft = this.shapeAppearance.bottomLeftCorner.getCornerSize(this.bounds);
            float bottomRight = this.shapeAppearance.bottomRightCorner.getCornerSize(this.bounds);
            // Push the side whose corners are square outside the bounds so one round rect outline fits
            if (topLeft == 0.0F && bottomLeft == 0.0F && topRight == bottomRight) {
               this.bounds.set(this.bounds.left - topRight, this.bounds.top, this.bounds.right, this.bounds.bottom);
               this.cornerRadius = topRight;
               adjusted = true;
            } else if (topLeft == 0.0F && topRight == 0.0F && bottomLeft == bottomRight) {
               this.bounds.set(this.bounds.left, this.bounds.top - bottomLeft, this.bounds.right, this.bounds.bottom);
               this.cornerRadius = bottomLeft;
               adjusted = true;
            } else if (topRight == 0.0F && bottomRight == 0.0F && topLeft == bottomLeft) {
               this.bounds.set(this.bounds.left, this.bounds.top, this.bounds.right + topLeft, this.bounds.bottom);
               this.cornerRadius = topLeft;
               adjusted = true;
            } else if (bottomLeft == 0.0F && bottomRight == 0.0F && topLeft == topRight) {
               this.bounds.set(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom + topLeft);
               this.cornerRadius = topLeft;
               adjusted = true;
            }
         }

         // Shapes matching none of the four patterns leave outlineIsRect false and use compat
         // clipping.
         outlineUsable = adjusted;
      }

      this.outlineIsRect = outlineUsable;
      // Outline clipping is on only when compat clipping is off. Compat mode redraws the whole
      // view, while outline mode refreshes only the outline.
      navigationView.setClipToOutline(!this.usesCompatClipping());
      if (this.usesCompatClipping()) {
         navigationView.invalidate();
      } else {
         navigationView.invalidateOutline();
      }

   }

   @Override
   public final boolean usesCompatClipping() {
      // Compat clipping is used whenever the outline is not a round rect or shadows are enabled.
      return !this.outlineIsRect || this.isShadowEnabled;
   }
}
