/*
 * Connects update operations, view holder lookups and item animations to a NavigationMenuView that
 * is used as a RecyclerView. dispatchUpdate sends add, remove, update and move operations to the
 * view's updateHelper. The offset methods shift the adapter positions stored in attached children
 * and in the recycler's cached holders, then request a layout. The animate methods pass start and
 * end bounds to the view's ItemAnimator, queue a move or a fade, and run pending animations. Each
 * method reads the view's childHelper, recycler and state at call time instead of keeping copies.
 */
package app.widget.recycler;

import android.view.View;

import anim.ItemHolderInfo;

import com.google.android.material.internal.NavigationMenuView;

import java.util.ArrayList;

public final class RecyclerAdapterCallback {
   public final NavigationMenuView menuView;

   public RecyclerAdapterCallback(NavigationMenuView view) {
      this.menuView = view;
   }

   // Update types: 1 = add, 2 = remove, 4 = update, 8 = move
   public void dispatchUpdate(ItemUpdate update) {
      // Any other type value is ignored. Each handled type passes only positionStart and itemCount
      // to the helper.
      int type = update.type;
      if (type != 1) {
         if (type != 2) {
            if (type != 4) {
               if (type != 8) {
                  return;
               }

               RecyclerView moveView = this.menuView;
               moveView.updateHelper.handleMove(update.positionStart, update.itemCount);
            } else {
               RecyclerView updateView = this.menuView;
               updateView.updateHelper.handleUpdate(update.positionStart, update.itemCount);
            }
         } else {
            RecyclerView removeView = this.menuView;
            removeView.updateHelper.handleRemove(update.positionStart, update.itemCount);
         }
      } else {
         RecyclerView addView = this.menuView;
         addView.updateHelper.handleAdd(update.positionStart, update.itemCount);
      }
   }

   /**
    * Searches only attached children, not the cache, and skips removed holders. A holder whose
    * view is visible is returned at once, while a hidden one is only remembered, so a visible
    * match wins over a hidden one.
    */
   public ViewHolder findViewHolderForPosition(int position) {
      RecyclerView view = this.menuView;
      int childCount = view.childHelper.getChildCount();
      ViewHolder candidate = null;

      int i;
      for(i = 0; i < childCount; ++i) {
         ViewHolder holder = RecyclerView.getChildViewHolderInt(view.childHelper.getChildAt(i));
         if (holder != null && !holder.isRemoved() && holder.position == position) {
            candidate = holder;
            if (!((ArrayList)view.childHelper.hiddenViews).contains(holder.itemView)) {
               return holder;
            }
         }
      }

      if (candidate != null) {
         RecyclerView current = this.menuView;
         if (!((ArrayList)current.childHelper.hiddenViews).contains(candidate.itemView)) {
            return candidate;
         }
      }

      return null;
   }

   public void markItemsChanged(int positionStart, int itemCount) {
      RecyclerView view = this.menuView;
      int childCount = view.childHelper.getChildCount();
      // The range is half-open: positionStart 3 with itemCount 2 marks holders at 3 and 4 but not
      // 5.
      int positionEnd = positionStart + itemCount;

      LayoutParams params;
      for(int i = 0; i < childCount; ++i) {
         View child = view.childHelper.getChildAt(i);
         ViewHolder holder = RecyclerView.getChildViewHolderInt(child);
         if (holder != null && !holder.isInvalid()) {
            int position = holder.position;
            if (position >= positionStart && position < positionEnd) {
               holder.addFlags(2);
               holder.addFlags(1024);
               params = (LayoutParams)child.getLayoutParams();
               params.itemChanged = true;
            }
         }
      }

      Recycler recycler = view.recycler;
      ArrayList cachedViews = recycler.cachedViews;

      // Walks the cache from the end because removeCachedViewAt shifts later entries left; a
      // forward walk would skip the entry after each removal.
      for(int i = cachedViews.size() - 1; i >= 0; --i) {
         ViewHolder holder = (ViewHolder)cachedViews.get(i);
         // Unlike attached children, cached holders are not checked with isInvalid. Matching ones
         // are dropped from the cache instead of being kept.
         if (holder != null) {
            int position = holder.position;
            if (position >= positionStart && position < positionEnd) {
               holder.addFlags(2);
               recycler.removeCachedViewAt(i);
            }
         }
      }

      // Set even when no holder matched.
      view.itemsChanged = true;
   }

   public void onItemRangeInserted(int positionStart, int itemCount) {
      RecyclerView view = this.menuView;
      int childCount = view.childHelper.getChildCount();
      int index = 0;

      int i;
      ViewHolder holder;
      ArrayList cachedViews;
      for(i = 0; i < childCount; ++i) {
         holder = RecyclerView.getChildViewHolderInt(view.childHelper.getChildAt(i));
         // Holders at or after positionStart move by itemCount: inserting 2 at 5 turns 5 into 7
         // and leaves 4 alone. structureChanged is set only when an attached holder actually
         // shifts.
         if (holder != null && !holder.isInvalid() && holder.position >= positionStart) {
            holder.offsetPosition(itemCount, false);
            view.state.structureChanged = true;
         }
      }

      cachedViews = view.recycler.cachedViews;

      for(int size = cachedViews.size(); index < size; ++index) {
         holder = (ViewHolder)cachedViews.get(index);
         if (holder != null && holder.position >= positionStart) {
            // Cached holders pass true as the second argument, where attached ones pass false.
            holder.offsetPosition(itemCount, true);
         }
      }

      // A layout is requested in every case, even when nothing shifted.
      view.requestLayout();
      view.needsRelayout = true;
   }

   public void onItemRangeMoved(int from, int to) {
      RecyclerView view = this.menuView;
      int childCount = view.childHelper.getChildCount();
      int cachedInBetweenOffset = -1;
      int start;
      int end;
      int inBetweenOffset;
      // Example, from 2 to 5: the range 2..5 is walked with offset -1. The holder at 2 moves by +3
      // to 5, and those at 3, 4 and 5 become 2, 3 and 4. A move from 5 to 2 uses offset +1 and
      // works the other way round.
      if (from < to) {
         start = from;
         end = to;
         inBetweenOffset = -1;
      } else {
         end = from;
         start = to;
         inBetweenOffset = 1;
      }

      for(int i = 0; i < childCount; ++i) {
         ViewHolder holder = RecyclerView.getChildViewHolderInt(view.childHelper.getChildAt(i));
         if (holder != null) {
            int position = holder.position;
            if (position >= start && position <= end) {
               if (position == from) {
                  holder.offsetPosition(to - from, false);
               } else {
                  holder.offsetPosition(inBetweenOffset, false);
               }

               view.state.structureChanged = true;
            }
         }
      }

      // The cache pass walks the same range. Its in-between offset keeps its -1 starting value for
      // a forward move and is set to 1 for a backward one.
      ArrayList cachedViews = view.recycler.cachedViews;
      int cachedStart;
      int cachedEnd;
      if (from < to) {
         cachedStart = from;
         cachedEnd = to;
      } else {
         cachedEnd = from;
         cachedStart = to;
         cachedInBetweenOffset = 1;
      }

      int size = cachedViews.size();
      for(int i = 0; i < size; ++i) {
         ViewHolder holder = (ViewHolder)cachedViews.get(i);
         if (holder != null) {
            int position = holder.position;
            if (position >= cachedStart && position <= cachedEnd) {
               // Cached holders pass false here too, unlike in the insert pass.
               if (position == from) {
                  holder.offsetPosition(to - from, false);
               } else {
                  holder.offsetPosition(cachedInBetweenOffset, false);
               }
            }
         }
      }

      view.requestLayout();
      view.needsRelayout = true;
   }

   public void animateAppearance(ViewHolder holder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
      // The holder is made non-recyclable before any animation is queued.
      holder.setIsRecyclable(false);
      RecyclerView view = this.menuView;
      ItemAnimator animator = (ItemAnimator)view.itemAnimator;
      boolean started;
      // A null preInfo, or the same left and top as postInfo, means there is no earlier position
      // to move from. The item then fades in: its alpha is set to 0 and it is queued in
      // pendingAppearances.
      if (preInfo != null) {
         int oldLeft = preInfo.left;
         int newLeft = postInfo.left;
         if (oldLeft != newLeft || preInfo.top != postInfo.top) {
            // Only a move that started triggers runPendingAnimations; if it returns false the
            // method ends with nothing run.
            started = animator.animateMove(holder, oldLeft, preInfo.top, newLeft, postInfo.top);
            if (started) {
               view.runPendingAnimations();
            }

            return;
         }
      }

      animator.endAnimation(holder);
      holder.itemView.setAlpha(0.0F);
      animator.pendingAppearances.add(holder);
      started = true;
      if (started) {
         view.runPendingAnimations();
      }

   }

   public void animateDisappearance(ViewHolder holder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
      RecyclerView view = this.menuView;
      Recycler recycler = view.recycler;
      // Before any animation, the holder is taken out of the recycler's scrap and out of the
      // view's animating views, then made non-recyclable.
      recycler.unscrapView(holder);
      view.removeAnimatingView(holder);
      holder.setIsRecyclable(false);
      ItemAnimator animator = (ItemAnimator)view.itemAnimator;
      int oldLeft = preInfo.left;
      int oldTop = preInfo.top;
      View itemView = holder.itemView;
      int newLeft;
      // Without postInfo the end bounds are the view's current left and top, so a move happens
      // only if preInfo differs from where the view is laid out now.
      if (postInfo == null) {
         newLeft = itemView.getLeft();
      } else {
         newLeft = postInfo.left;
      }

      int newTop;
      if (postInfo == null) {
         newTop = itemView.getTop();
      } else {
         newTop = postInfo.top;
      }

      boolean started;
      // A removed holder always takes the disappearance path, even if its bounds changed. A
      // surviving holder that moved is first laid out at its new bounds with the same size, then
      // animated from the old bounds. Example: preInfo top 100, postInfo top 40, height 50 gives
      // top 40 and bottom 90, animated from 100 to 40.
      if (!holder.isRemoved() && (oldLeft != newLeft || oldTop != newTop)) {
         itemView.layout(newLeft, newTop, itemView.getWidth() + newLeft, itemView.getHeight() + newTop);
         started = animator.animateMove(holder, oldLeft, oldTop, newLeft, newTop);
         if (started) {
            view.runPendingAnimations();
         }

      } else {
         animator.endAnimation(holder);
         animator.pendingDisappearances.add(holder);
         started = true;
         if (started) {
            view.runPendingAnimations();
         }

      }
   }

   public void removeItemView(int index) {
      NavigationMenuView view = this.menuView;
      View child = view.getChildAt(index);
      if (child != null) {
         RecyclerView.getChildViewHolderInt(child);
         ViewHolderFactory factory = view.factory;
         // Any running animation on the child is cleared before the view at that index is removed.
         child.clearAnimation();
      }

      view.removeViewAt(index);
   }
}
