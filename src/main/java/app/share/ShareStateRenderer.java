/*
 * Flow collector that draws tunnel sharing state into the fragment's dialog binding. Kind 0
 * renders LanShareState into the host section, and any other kind renders TunnelState into the LAN
 * client section. Equality and hashing go through a Kotlin function reference to the fragment's
 * renderHostState or renderClientState, so two collectors match when they name the same method on
 * the same fragment. emit does all its work synchronously, returns Unit, and draws nothing once
 * the fragment's binding is null.
 */
package app.share;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.braroro.app.R;

import app.compat.ThemeColors;
import app.tunnel.ConnectionState;
import app.tunnel.HostState;
import app.tunnel.LanShareState;
import app.tunnel.TunnelState;

import kotlin.collections.CollectionsKt;

import kotlin.coroutines.Continuation;

import kotlin.NoWhenBranchMatchedException;

import kotlinx.coroutines.flow.FlowCollector;

import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.FunctionReferenceImpl;

import kotlin.Unit;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class ShareStateRenderer implements FlowCollector, FunctionAdapter {
   public final int kind;
   public final ShareTunnelFragment fragment;

   public ShareStateRenderer(ShareTunnelFragment fragment, int kind) {
      this.kind = kind;
      this.fragment = fragment;
   }

   @Override
   public final boolean equals(Object other) {
      // Matches only another FlowCollector that is also a FunctionAdapter whose delegate equals
      // this collector's function reference. Function references compare by bound receiver, owner,
      // name and signature.
      switch (this.kind) {
         case 0:
            if (!(other instanceof FlowCollector) || !(other instanceof FunctionAdapter)) {
               return false;
            } else {
               return this.getFunctionReference().equals(((FunctionAdapter) other).getFunctionDelegate());
            }
         default:
            if (!(other instanceof FlowCollector) || !(other instanceof FunctionAdapter)) {
               return false;
            } else {
               return this.getFunctionReference().equals(((FunctionAdapter) other).getFunctionDelegate());
            }
      }
   }

   /**
    * A fresh reference is built on each call, bound to the fragment with arity 1. Kind 0 names
    * renderHostState and every other kind names renderClientState.
    */
   public final FunctionReferenceImpl getFunctionReference() {
      switch (this.kind) {
         case 0:
            return new FunctionReferenceImpl(1, this.fragment, ShareTunnelFragment.class, "renderHostState", "renderHostState(Lapp/tunnel/LanShareState;)V", 0);
         default:
            return new FunctionReferenceImpl(1, this.fragment, ShareTunnelFragment.class, "renderClientState", "renderClientState(Lapp/tunnel/TunnelState;)V", 0);
      }
   }

   /** FunctionAdapter's accessor: the reference built above. */
   @Override
   public final kotlin.Function getFunctionDelegate() {
      return this.getFunctionReference();
   }

   /**
    * Hashes the same reference that equals compares, so equal collectors have equal hash codes.
    */
   @Override
   public final int hashCode() {
      switch (this.kind) {
         case 0:
            return this.getFunctionReference().hashCode();
         default:
            return this.getFunctionReference().hashCode();
      }
   }

   @Override
   public final Object emit(Object state, Continuation continuation) {
      // state is cast by kind, so a collector must be attached to a flow of the matching type or
      // the cast throws ClassCastException.
      int kind = this.kind;
      Unit unit = Unit.INSTANCE;
      ShareTunnelFragment fragment = this.fragment;
      switch (kind) {
         case 0: {
            LanShareState shareState = (LanShareState)state;
            DialogBinding binding = fragment.binding;
            // A null binding means there is no view to draw into, and the emission is dropped.
            if (binding != null) {
               TextView detailsText = binding.subtitleText;
               TextView statusText = binding.footerText;
               HostState hostState = shareState.state;
               int maxClients = shareState.maxClients;
               int connectedClients = shareState.connectedClients;
               String status;
               // Text is chosen by HostState ordinal, so the cases depend on the enum's
               // declaration order: 0 idle, 1 waiting for tunnel, 2 active and 3 failed.
               switch (hostState.ordinal()) {
                  case 0:
                     status = fragment.getString(R.string.share_host_idle);
                     break;
                  case 1:
                     status = fragment.getString(R.string.share_waiting_for_tunnel);
                     break;
                  case 2:
                     // The connected count is passed first, then the maximum; for example, 2
                     // connected of 5 fills the format with 2 and 5.
                     status = fragment.getString(R.string.share_sharing_active_format, connectedClients, maxClients);
                     break;
                  case 3:
                     // A failure shows the host's own error message and falls back to a generic
                     // text when that message is null.
                     status = shareState.errorMessage;
                     if (status == null) {
                        status = fragment.getString(R.string.share_tunnel_sharing_failed);
                     }
                     break;
                  default:
                     throw new NoWhenBranchMatchedException();
               }

               statusText.setText(status);
               Context context = fragment.requireContext();
               int statusColor;
               // The colour is green only for the active ordinal and red only for the failed one;
               // idle and waiting stay muted.
               switch (hostState.ordinal()) {
                  case 2:
                     statusColor = R.color.green;
                     break;
                  case 3:
                     statusColor = R.color.red;
                     break;
                  default:
                     statusColor = R.color.muted;
               }

               statusText.setTextColor(ThemeColors.getColor(context, statusColor));
               // The host button offers stop while the host is ACTIVE or WAITING_FOR_TUNNEL and
               // start otherwise, matching the running test in ShareClickListener.
               boolean hostRunning = hostState == HostState.ACTIVE || hostState == HostState.WAITING_FOR_TUNNEL;
               ((MaterialButton)binding.versionText).setText(hostRunning ? R.string.share_stop_host : R.string.share_start_host);
               boolean hostActive = hostState == HostState.ACTIVE;
               // Details and the retry button show only while ACTIVE. GONE removes them from
               // layout in every other state.
               int visibility = hostActive ? View.VISIBLE : View.GONE;
               detailsText.setVisibility(visibility);
               binding.retryButton.setVisibility(visibility);
               if (hostActive) {
                  // Only the first address is shown. An empty list yields null, and the hint to
                  // enable the hotspot then replaces the address lines.
                  String address = (String) CollectionsKt.firstOrNull(shareState.addresses);
                  StringBuilder details = new StringBuilder();
                  if (address == null) {
                	  details.append(fragment.getString(R.string.share_hotspot_address_not_detected));
                	  details.append('\n');
                	  details.append(fragment.getString(R.string.share_enable_hotspot_hint));
                	  details.append('\n');
                  } else {
                	  details.append(fragment.getString(R.string.share_hotspot_address_format, address));
                	  details.append('\n');
                	  details.append(fragment.getString(R.string.share_http_proxy_format, address + ":" + shareState.httpPort));
                	  details.append('\n');
                	  details.append(fragment.getString(R.string.share_socks5_format, address + ":" + shareState.socksPort));
                	  details.append('\n');
                  }

				  // The client count and the upload and download totals are appended in both
				  // branches, after the address or hint lines.
				  String text = details.append(fragment.getString(R.string.share_clients_format, Integer.valueOf(connectedClients), Integer.valueOf(maxClients)))
						  .append('\n')
						  .append(fragment.getString(R.string.share_traffic_format, ShareTunnelFragment.formatSize(shareState.uploadBytes), ShareTunnelFragment.formatSize(shareState.downloadBytes)))
						  .toString();
				  detailsText.setText(text);
               }
            }
            break;
         }
         default: {
            TunnelState tunnelState = (TunnelState)state;
            DialogBinding binding = fragment.binding;
            if (binding != null) {
				TextView statusText = binding.titleText;
               // Status reflects connectionState only when the tunnel config is a LAN client; any
               // other config shows the idle client text.
               boolean lanClient = ShareTunnelFragment.isLanClientConfig(tunnelState);
               ConnectionState connectionState = tunnelState.status;
               String status;
               if (lanClient) {
                  // ConnectionState ordinals 0 to 5 map to idle, connecting, connected,
                  // reconnecting, failed and disconnecting, following the enum's declaration
                  // order.
                  switch (connectionState.ordinal()) {
                     case 0:
                        status = fragment.getString(R.string.share_client_idle);
                        break;
                     case 1:
                        status = fragment.getString(R.string.share_connecting_to_shared_tunnel);
                        break;
                     case 2:
                        status = fragment.getString(R.string.share_lan_client_connected);
                        break;
                     case 3:
                        status = fragment.getString(R.string.share_reconnecting_to_shared_tunnel);
                        break;
                     case 4:
                        // A failed client shows the tunnel's last error, or a generic failure text
                        // when none was recorded.
                        status = tunnelState.lastError;
                        if (status == null) {
                           status = fragment.getString(R.string.share_lan_client_connection_failed);
                        }
                        break;
                     case 5:
                        status = fragment.getString(R.string.share_disconnecting_lan_client);
                        break;
                     default:
                        throw new NoWhenBranchMatchedException();
                  }
               } else {
                  status = fragment.getString(R.string.share_client_idle);
               }

               statusText.setText(status);
               int statusColor;
               // Green and red apply only to a LAN client that is connected or failed; every other
               // case is muted.
               if (lanClient && connectionState == ConnectionState.CONNECTED) {
                  statusColor = R.color.green;
               } else if (lanClient && connectionState == ConnectionState.FAILED) {
                  statusColor = R.color.red;
               } else {
                  statusColor = R.color.muted;
               }

               statusText.setTextColor(ThemeColors.getColor(fragment.requireContext(), statusColor));
               // Any LAN client status except DISCONNECTED counts as running. While it runs, the
               // button offers disconnect, and both text inputs and the help and close buttons are
               // disabled until the client stops.
               boolean clientRunning = lanClient && connectionState != ConnectionState.DISCONNECTED;
               ((MaterialButton)binding.statusText).setText(clientRunning ? R.string.share_disconnect_client : R.string.share_connect_client);
               View messageInput = (TextInputEditText)binding.messageText;
               boolean inputsEnabled = !clientRunning;
               messageInput.setEnabled(inputsEnabled);
               ((TextInputEditText)binding.detailText).setEnabled(inputsEnabled);
               binding.helpButton.setEnabled(inputsEnabled);
               binding.closeButton.setEnabled(inputsEnabled);
            }
         }
      }

      CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
      // Returns Unit directly, so the collecting flow resumes without suspending.
      return unit;
   }
}
