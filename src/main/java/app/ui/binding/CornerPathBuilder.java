/*
 * Builds a closed outline path for a rectangle from a shape model's four corner treatments and
 * sizes, optionally recording shadow operations. Corners are indexed clockwise from top-right: 0
 * top-right, 1 bottom-right, 2 bottom-left and 3 top-left. The first loop draws each corner in a
 * local frame and computes a transform placing it at its bounds corner, plus an edge transform
 * starting at that corner's end. The second loop stitches corner and edge paths in that order into
 * the output path. Scratch paths, matrices and arrays are fields reused by each call, so calls
 * must not overlap.
 */
package app.ui.binding;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.lifecycle.a0_2;

import java.util.ArrayList;

import treatment.CornerTreatment;

public final class CornerPathBuilder {
   /**
    * Per-corner local paths, with their corner and edge transforms, indexed 0 to 3 as in
    * setCornerBounds.
    */
   public final ShapePath[] cornerPaths;
   public final Matrix[] cornerTransforms;
   public final Matrix[] edgeTransforms;
   public final PointF cornerPoint;
   public final Path edgePath;
   public final Path rectPath;
   public final ShapePath edgeShapePath;
   /**
    * Two-element point buffers reused for every mapPoints call.
    */
   public final float[] tempPoints;
   public final float[] tempEdgePoints;
   public final Path tempCornerPath;
   public final Path edgeScratchPath;
   /**
    * Always true here, so each edge is always tested against its neighbouring corners.
    */
   public final boolean intersectionEnabled;

   public CornerPathBuilder() {
      this.cornerPaths = new ShapePath[4];
      this.cornerTransforms = new Matrix[4];
      this.edgeTransforms = new Matrix[4];
      this.cornerPoint = new PointF();
      this.edgePath = new Path();
      this.rectPath = new Path();
      this.edgeShapePath = new ShapePath();
      this.tempPoints = new float[2];
      this.tempEdgePoints = new float[2];
      this.tempCornerPath = new Path();
      this.edgeScratchPath = new Path();
      this.intersectionEnabled = true;

      for (int i = 0; i < 4; i++) {
         this.cornerPaths[i] = new ShapePath();
         this.cornerTransforms[i] = new Matrix();
         this.edgeTransforms[i] = new Matrix();
      }
   }

   public final void buildPath(ShapeAppearanceModel shapeAppearanceModel, float interpolation, RectF bounds, a0_2 pathShadowOp, Path path) {
      // The output and edge accumulators are cleared first; rectPath holds the plain bounds
      // rectangle used by the difference step.
      path.rewind();
      this.edgePath.rewind();
      this.rectPath.rewind();
      this.rectPath.addRect(bounds, Path.Direction.CW);

      for (int i = 0; i < 4; i++) {
         CornerSize currentCorner;
         CornerTreatment treatment;
         if (i == 1) {
            currentCorner = shapeAppearanceModel.bottomRightCorner;
            treatment = shapeAppearanceModel.bottomRightTreatment;
         } else if (i == 2) {
            currentCorner = shapeAppearanceModel.bottomLeftCorner;
            treatment = shapeAppearanceModel.bottomLeftTreatment;
         } else if (i == 3) {
            currentCorner = shapeAppearanceModel.topLeftCorner;
            treatment = shapeAppearanceModel.topLeftTreatment;
         } else {
            currentCorner = shapeAppearanceModel.topRightCorner;
            treatment = shapeAppearanceModel.topRightTreatment;
         }

         // The treatment fills this corner's local path, using the corner size resolved against
         // the bounds at the given interpolation.
         treatment.getCornerPath(this.cornerPaths[i], interpolation, currentCorner.getCornerSize(bounds));
         // Rotation per corner: i = 0 gives 90, 1 gives 180, 2 gives 270 and 3 gives 0 degrees.
         float edgeAngle = (i + 1) % 4 * 90;
         this.cornerTransforms[i].reset();
         this.setCornerBounds(i, bounds, this.cornerPoint);
         this.cornerTransforms[i].setTranslate(this.cornerPoint.x, this.cornerPoint.y);
         this.cornerTransforms[i].preRotate(edgeAngle);
         float[] tempPoint = this.tempPoints;
         ShapePath currentCornerPath = this.cornerPaths[i];
         // The corner's end point is mapped to view space, and the following edge's transform
         // starts there with the same rotation.
         tempPoint[0] = currentCornerPath.endX;
         tempPoint[1] = currentCornerPath.endY;
         this.cornerTransforms[i].mapPoints(tempPoint);
         this.edgeTransforms[i].reset();
         this.edgeTransforms[i].setTranslate(tempPoint[0], tempPoint[1]);
         this.edgeTransforms[i].preRotate(edgeAngle);
      }

      for (int i = 0; i < 4; i++) {
         float[] tempPoint = this.tempPoints;
         ShapePath cornerPath = this.cornerPaths[i];
         // Each corner starts at local (0, startY). The first one opens the path with moveTo, and
         // later ones connect from the previous edge with lineTo.
         tempPoint[0] = 0.0F;
         tempPoint[1] = cornerPath.startY;
         this.cornerTransforms[i].mapPoints(tempPoint);
         if (i == 0) {
            path.moveTo(this.tempPoints[0], this.tempPoints[1]);
         } else {
            path.lineTo(this.tempPoints[0], this.tempPoints[1]);
         }

         this.cornerPaths[i].applyToPath(this.cornerTransforms[i], path);
         // For shadows, the corner flag at index i is cleared and copies of the transform and
         // operation list are stored, because the builder's matrices are reused on the next call.
         if (pathShadowOp != null) {
            ShapePath cornerPath2 = this.cornerPaths[i];
            Matrix cornerTransform = this.cornerTransforms[i];
            ShapeShadowState shadowState = (ShapeShadowState) pathShadowOp.h;
            shadowState.shadowOpFlags.set(i, false);
            ShadowOperation[] cornerOps = shadowState.cornerShadowOperations;
            cornerPath2.addConnectingShadow(cornerPath2.endShadowAngle);
            Matrix transformCopy = new Matrix(cornerTransform);
            ArrayList op = new ArrayList<>(cornerPath2.operations);
            cornerOps[i] = new PathShadowOperation(op, transformCopy);
         }

         int nextEdge = (i + 1) % 4;
         float[] tempPoint2 = this.tempPoints;
         ShapePath currentCornerPath = this.cornerPaths[i];
         tempPoint2[0] = currentCornerPath.endX;
         tempPoint2[1] = currentCornerPath.endY;
         this.cornerTransforms[i].mapPoints(tempPoint2);
         ShapePath nextCornerPath = this.cornerPaths[nextEdge];
         float[] tempEdgePoint = this.tempEdgePoints;
         tempEdgePoint[0] = 0.0F;
         tempEdgePoint[1] = nextCornerPath.startY;
         this.cornerTransforms[nextEdge].mapPoints(tempEdgePoint);
         // Edge length is the distance from this corner's end to the next corner's start,
         // shortened by 0.001 and floored at 0. Points 100 apart give 99.999, and coincident
         // points give 0.
         float edgeX = Math.max((float)Math.hypot(tempPoint2[0] - tempEdgePoint[0], tempPoint2[1] - tempEdgePoint[1]) - 1.0E-3F, 0.0F);
         float[] tempPoint3 = this.tempPoints;
         ShapePath currentCornerPath2 = this.cornerPaths[i];
         tempPoint3[0] = currentCornerPath2.endX;
         tempPoint3[1] = currentCornerPath2.endY;
         this.cornerTransforms[i].mapPoints(tempPoint3);
         if (i != 1 && i != 3) {
            Math.abs(bounds.centerY() - this.tempPoints[1]);
         } else {
            Math.abs(bounds.centerX() - this.tempPoints[0]);
         }

         // The edge is drawn in its local frame as a straight line along x from the origin, then
         // placed by the edge transform.
         this.edgeShapePath.reset(0.0F, 270.0F, 0.0F);
         this.edgeShapePath.lineTo(edgeX, 0.0F);

         this.tempCornerPath.reset();
         this.edgeShapePath.applyToPath(this.edgeTransforms[i], this.tempCornerPath);
         // Edges overlapping a corner are collected separately and merged into the path at the end
         if (this.intersectionEnabled && (this.intersectsCorner(this.tempCornerPath, i) || this.intersectsCorner(this.tempCornerPath, nextEdge))) {
            this.tempCornerPath.op(this.tempCornerPath, this.rectPath, Path.Op.DIFFERENCE);
            this.tempPoints[0] = 0.0F;
            this.tempPoints[1] = this.edgeShapePath.startY;
            this.edgeTransforms[i].mapPoints(this.tempPoints);
            this.edgePath.moveTo(this.tempPoints[0], this.tempPoints[1]);
            this.edgeShapePath.applyToPath(this.edgeTransforms[i], this.edgePath);
         } else {
            this.edgeShapePath.applyToPath(this.edgeTransforms[i], path);
         }

         if (pathShadowOp != null) {
            ShapePath edgePathForShadow = this.edgeShapePath;
            Matrix edgeTransform = this.edgeTransforms[i];
            ShapeShadowState shadowState = (ShapeShadowState) pathShadowOp.h;
            // Edge shadow flags sit at indices 4 to 7, after the four corner flags.
            shadowState.shadowOpFlags.set(i + 4, false);
            ShadowOperation[] edgeShadowOps = shadowState.edgeShadowOperations;
            edgePathForShadow.addConnectingShadow(edgePathForShadow.endShadowAngle);
            Matrix transformCopy = new Matrix(edgeTransform);
            ArrayList edgeOps = new ArrayList<>(edgePathForShadow.operations);
            edgeShadowOps[i] = new PathShadowOperation(edgeOps, transformCopy);
         }
      }

      // Both paths are closed, and edgePath is unioned in only when it collected at least one
      // overlapping edge.
      path.close();
      this.edgePath.close();
      if (!this.edgePath.isEmpty()) {
         path.op(this.edgePath, Path.Op.UNION);
      }
   }

   /**
    * Writes the bounds corner for an index: 1 bottom-right, 2 bottom-left, 3 top-left, and any
    * other value top-right.
    */
   private void setCornerBounds(int index, RectF bounds, PointF boundsPoint) {
      if (index == 1) {
         boundsPoint.set(bounds.right, bounds.bottom);
      } else if (index == 2) {
         boundsPoint.set(bounds.left, bounds.bottom);
      } else if (index != 3) {
         boundsPoint.set(bounds.right, bounds.top);
      } else {
         boundsPoint.set(bounds.left, bounds.top);
      }

   }

   /**
    * Draws the corner into a scratch path and intersects the given edge path with it in place, so
    * the caller's path is replaced by the overlap. Returns true when that overlap has non-empty
    * bounds.
    */
   public final boolean intersectsCorner(Path edgePath, int cornerIdx) {
      this.edgeScratchPath.reset();
      this.cornerPaths[cornerIdx].applyToPath(this.cornerTransforms[cornerIdx], this.edgeScratchPath);
      RectF bounds = new RectF();
      edgePath.computeBounds(bounds, true);
      this.edgeScratchPath.computeBounds(bounds, true);
      edgePath.op(this.edgeScratchPath, Path.Op.INTERSECT);
      edgePath.computeBounds(bounds, true);
      return !bounds.isEmpty() || bounds.width() > 1.0F && bounds.height() > 1.0F;
   }
}
