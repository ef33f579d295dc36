package app.share;

import android.view.View;

import app.AppServices;

/**
 * Refreshes the LAN sharing host's addresses on any click, whichever view was clicked.
 */
public final class StopClickListener implements View.OnClickListener {
   @Override
   public final void onClick(View v) {
      AppServices.getLanShareManager().resetShareState();
   }
}
