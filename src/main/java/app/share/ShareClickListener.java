/*
 * One click handler for the share screen, whose fixed action number picks the behaviour. Action 0
 * opens tethering settings, and action 2 shows the guide. Action 1 launches TunnelSharing when the
 * host is idle and the guide was dismissed, shows the guide if it was not, or launches a
 * BackgroundTask while the host runs. Action 3 connects or disconnects the LAN client, and 4 or
 * any other value launches a ClientSettingsSync coroutine. Each branch reads current state at
 * click time, and coroutine work runs in the fragment's view lifecycle scope, so it is cancelled
 * when the view is destroyed.
 */
package app.share;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;

import com.braroro.app.R;

import app.AppServices;
import app.dialog.DialogBuilder;
import app.tunnel.ConnectionState;
import app.tunnel.HostState;
import app.tunnel.LanShareState;
import app.tunnel.TunnelState;
import app.tunnel.ui.SuspendActionContinuation;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.Result.Failure;
import app.ui.binding.ResultUtils;
import kotlin.Unit;

import util.ServiceIntents;
import app.tunnel.TunnelHelpers;

public final class ShareClickListener implements View.OnClickListener {
   public final int action;
   public final ShareTunnelFragment fragment;

   public ShareClickListener(ShareTunnelFragment fragment, int action) {
      this.action = action;
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View v) {
      int action = this.action;
      ShareTunnelFragment fragment = this.fragment;
      switch(action) {
         case 0: {
            Object failure = Unit.INSTANCE;
            // Called only for its check: requireContext throws IllegalStateException when the
            // fragment is not attached, before any settings screen is launched.
            fragment.requireContext();

            // outcome holds Unit on success or a Failure wrapping the thrown exception, in the
            // manner of a Kotlin Result.
            Object outcome;
            try {
            	fragment.startActivity(new Intent("android.settings.TETHER_SETTINGS"));
            	outcome = failure;
            } catch (Throwable t) {
            	outcome = ResultUtils.createFailure(t);
            }

            // Fall back to the general wireless settings when tethering settings can't be opened
            if (outcome instanceof Failure) {
            	try {
            		fragment.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
            	} catch (Throwable t2) {
            		failure = ResultUtils.createFailure(t2);
            	}

            	// failure still holds Unit unless the wireless settings launch threw, so the toast
            	// appears only after both launches failed.
            	if (ResultUtils.exceptionOrNull(failure) != null) {
					String message = fragment.getString(R.string.share_hotspot_settings_unavailable);
					fragment.showToast(message);
				}
            }
            break;
         }
         case 1: {
            HostState hostState = AppServices.getLanShareManager().getState().getValue().state;
            // ACTIVE and WAITING_FOR_TUNNEL both count as running. Any other host state leads to a
            // start attempt or to the guide.
            if (hostState != HostState.ACTIVE && hostState != HostState.WAITING_FOR_TUNNEL) {
				// The guide appears until its dismissed flag is set in the UI state prefs; the
				// default of false means first use shows it.
				if (AppServices.getUiStateStore().prefs.getBoolean("share_guide_dismissed", false)) {
					BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TunnelSharing(fragment, null, 3));
				} else {
					fragment.showShareGuide(true);
				}
            } else {
               BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new BackgroundTask(2, null, 0));
            }
            break;
         }
         case 2:
            fragment.showShareGuide(false);
            break;
         case 3: {
            TunnelState tunnelState = AppServices.getTunnelManager().getState().getValue();
            // A running LAN client (any status but DISCONNECTED) is stopped by sending the
            // disconnect intent to the service.
            if (ShareTunnelFragment.isLanClientConfig(tunnelState) && tunnelState.status != ConnectionState.DISCONNECTED) {
				Context context = fragment.requireContext();
				TunnelHelpers.startServiceCompat(context, ServiceIntents.buildDisconnectIntent(fragment.requireContext()));
            } else {
               PendingClient target = fragment.readGatewayTarget();
				// A null target ends the click without any action.
				if (target != null) {
					// With another tunnel active, the user confirms replacing it first; Continue
					// hands the target to LanClientConsentClickListener.
					if (tunnelState.isActive()) {
						DialogBuilder builder = new DialogBuilder(fragment.requireContext());
						builder.setTitleText(R.string.load_balance_replace_active_title);
						builder.setMessageText(R.string.share_replace_active_message);
						builder.setPositiveButtonText(R.string.action_continue, new LanClientConsentClickListener(fragment, target));
						builder.setCancelButtonText();
						builder.show();
					} else {
						// VpnService.prepare returns null when VPN permission is already granted,
						// so the client starts at once. Otherwise the target is stored on the
						// fragment before the consent activity is launched, because the start has
						// to wait for the user's answer.
						Intent intent = VpnService.prepare(fragment.requireContext());
						if (intent == null) {
							fragment.startLanClient(target);
						} else {
							fragment.lanClientTarget = target;
							fragment.resultLauncher.launch(intent);
						}
					}
				}
            }
            break;
         }
         case 4: {
            PendingClient target = fragment.readGatewayTarget();
            if (target != null) {
				ClientSettingsSync continuation = new ClientSettingsSync(fragment, target);
				BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, continuation);
            }
            break;
         }
         // Any action other than 0 to 4 launches ClientSettingsSync without a target.
         default:
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ClientSettingsSync(fragment, null, 0));
      }
   }
}
