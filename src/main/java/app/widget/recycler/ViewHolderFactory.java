/*
 * An abstract base whose subclasses map positions to view types and build MenuViewHolder objects
 * for a NavigationMenuView. Each instance owns a ViewCache and an enabled flag that starts false.
 */
package app.widget.recycler;

import com.google.android.material.internal.NavigationMenuView;

import menu.MenuViewHolder;

public abstract class ViewHolderFactory {
   public final ViewCache helper;
   public boolean enabled;

   public ViewHolderFactory() {
      this.helper = new ViewCache();
      this.enabled = false;
   }

   public abstract int getItemViewType(int position);

   public abstract MenuViewHolder createViewHolder(NavigationMenuView parent, int viewType);
}
