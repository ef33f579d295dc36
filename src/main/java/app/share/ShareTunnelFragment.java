/*
 * Hosts the screen where a device either shares its tunnel as a gateway or joins another device's
 * gateway as a LAN client. The view binding exists only between onCreateView and onDestroyView.
 * The host and port fields are filled from saved state or from the share manager's route draft.
 * Edits are written back to that draft when a target is read or when the view is destroyed. A
 * valid host and port become a PendingClient, which startLanClient sends to the foreground service
 * as a start intent. Button clicks and background sync go through listener and coroutine objects
 * that receive this fragment.
 */
package app.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.text.CharsKt;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.braroro.app.R;
import com.braroro.app.service.TunnelForegroundService;

import app.AppServices;
import app.data.store.UiStateStore;
import app.guide.GuideViews;
import app.ssh.ShareGuideBinding;
import app.tunnel.ui.ProxyRequestHandler;
import app.tunnel.ui.ResultCallbackDispatcher;
import app.tunnel.LanClientDraft;
import app.tunnel.TunnelState;
import app.tunnel.TunnelHelpers;
import app.tunnel.TunnelSharer;

import kotlin.text.StringsKt;
import kotlin.ranges.IntRange;

import java.util.Arrays;
import java.util.Locale;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

import androidx.activity.result.contract.ActivityResultContracts;
import app.ui.binding.ResultUtils;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Screen used to either host a gateway for another device or connect as a LAN client.
 */
public final class ShareTunnelFragment extends Fragment {
    /**
     * Non-null only between onCreateView and onDestroyView; getBinding throws outside that window,
     * so callbacks that may outlive the view must check this field directly.
     */
    public DialogBinding binding;
    public PendingClient lanClientTarget;
    /**
     * Registered in the constructor because AndroidX requires result launchers to be registered
     * before the fragment reaches the CREATED state.
     */
    public final ActivityResultLauncher<Intent> resultLauncher;

    public ShareTunnelFragment() {
        this.resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallbackDispatcher(1, this));
    }

    /**
     * Divides by 1024 until the value drops below 1024 or the largest unit is reached, so huge
     * sizes stay in TB instead of overrunning the array. Example: 1536 becomes 1.5 KB, 500 stays
     * "500 B" without a decimal, and a negative count is clamped to "0 B".
     */
    public static String formatSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        if (bytes < 0) {
            bytes = 0;
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024.0d && unit < 4) {
            value /= 1024.0d;
            unit++;
        }
        if (unit == 0) {
            return ((long) value) + " " + units[unit];
        }
        // Locale.US forces a dot decimal separator whatever the device locale.
        return String.format(Locale.US, "%.1f %s", Arrays.copyOf(new Object[]{Double.valueOf(value), units[unit]}, 2));
    }

    /**
     * True when the engine mode is "lan-client" in any letter case. As a fallback, it is also true
     * for a state with no active config id whose name starts with "Shared Tunnel"; that prefix
     * check is case-sensitive.
     */
    public static boolean isLanClientConfig(TunnelState tunnelState) {
        if (!StringsKt.equals(tunnelState.engineMode, "lan-client", true)) {
            if (tunnelState.activeConfigId == null) {
                String str = tunnelState.activeConfigName;
                if (str != null && StringsKt.startsWith(str, "Shared Tunnel", false)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        // The draft supplies defaults only; a saved instance state takes priority so that text
        // typed before a configuration change survives.
        LanClientDraft draft = AppServices.getLanShareManager().getRouteRequestFlow().getValue();
        TextView hostInput = (TextInputEditText) getBinding().messageText;
        String host;
        // A saved host is used even when it is blank, unlike the port below.
        if (bundle == null || (host = bundle.getString("share_client_host")) == null) {
            host = draft.host;
        }
        hostInput.setText(host);
        TextView portInput = (TextInputEditText) getBinding().detailText;
        // Port resolution order: saved non-blank value, then non-blank draft port, then the
        // literal default "8788". Example: saved "" with draft "1080" gives "1080".
        String port = bundle != null ? bundle.getString("share_client_port") : null;
        if (port != null && StringsKt.isBlank(port)) {
            port = null;
        }
        if (port == null) {
            port = draft.port;
            if (StringsKt.isBlank(port)) {
                port = null;
            }
            if (port == null) {
                port = "8788";
            }
        }
        portInput.setText(port);
        // The draft is read again rather than reusing the earlier value; the sync runs only when
        // the draft still holds nothing but the default port.
        LanClientDraft currentDraft = AppServices.getLanShareManager().getRouteRequestFlow().getValue();
        // Only the default port is set and no host was entered yet.
        if (StringsKt.isBlank(currentDraft.host) && Intrinsics.areEqual(currentDraft.port, "8788")) {
            // Launched on the view lifecycle scope so it is cancelled when the view is destroyed,
            // before binding is cleared.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ClientSettingsSync(this, null, 1));
        }
        // One listener class serves several buttons; the integer selects the action each instance
        // performs.
        getBinding().okButton.setOnClickListener(new ShareClickListener(this, 0));
        getBinding().retryButton.setOnClickListener(new StopClickListener());
        ((MaterialButton) getBinding().versionText).setOnClickListener(new ShareClickListener(this, 1));
        getBinding().cancelButton.setOnClickListener(new ShareClickListener(this, 2));
        ((MaterialButton) getBinding().statusText).setOnClickListener(new ShareClickListener(this, 3));
        getBinding().helpButton.setOnClickListener(new ShareClickListener(this, 4));
        getBinding().closeButton.setOnClickListener(new ShareClickListener(this, 5));
        // Tied to the view lifecycle like the sync above, so it stops when the view is destroyed.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TunnelSharing(this, null, 2));
    }

    public final DialogBinding getBinding() {
        DialogBinding current = this.binding;
        if (current != null) {
            return current;
        }
        throw new IllegalArgumentException("Required value was null.");
    }

    /**
     * Validates the host, then the port, and shows a toast and returns null for the first field
     * that fails. Each step is wrapped in a Result-like value so that any thrown message reaches
     * the toast. On success, the trimmed values are saved to the share manager as the route draft
     * before the target is returned.
     */
    public final PendingClient readGatewayTarget() {
        Object hostResult;
        Object portResult;
        try {
            Editable text = ((TextInputEditText) getBinding().messageText).getText();
            String rawHost = text == null ? null : text.toString();
            String host = StringsKt.trim((CharSequence) (rawHost == null ? "" : rawHost)).toString();
            if (StringsKt.isBlank(host)) {
                throw new IllegalArgumentException("Enter a valid hotspot address.");
            }
            int length = host.length();
            int index = 0;
            while (true) {
                if (index >= length) {
                    break;
                }
                if (CharsKt.isWhitespace(host.charAt(index))) {
                    throw new IllegalArgumentException("Enter a valid hotspot address.");
                }
                index++;
            }
            hostResult = host;
        } catch (Throwable hostFailure) {
            hostResult = ResultUtils.createFailure(hostFailure);
        }
        Throwable hostError = ResultUtils.exceptionOrNull(hostResult);
        if (hostError == null) {
            String str = (String) hostResult;
            try {
                Editable text2 = ((TextInputEditText) getBinding().detailText).getText();
                String rawPort = text2 == null ? null : text2.toString();
                // Trimmed text that is not a plain integer parses to null and fails. The range
                // check also rejects 0 and anything above 65535, such as "70000".
                Integer port = StringsKt.toIntOrNull(StringsKt.trim((CharSequence) (rawPort != null ? rawPort : "")).toString());
                portResult = port;
                if (port == null || !new IntRange(1, 65535).contains(port)) {
                    throw new IllegalArgumentException("Enter a valid SOCKS5 port.");
                }
            } catch (Throwable th) {
                portResult = ResultUtils.createFailure(th);
            }
            Throwable portError = ResultUtils.exceptionOrNull(portResult);
            if (portError == null) {
                int portValue = ((Number) portResult).intValue();
                // The port is stored as its normalized integer text, so an entry like "01080" is
                // saved as "1080".
                AppServices.getLanShareManager().requestRoute(str, String.valueOf(portValue));
                return new PendingClient(str, portValue);
            }
            String message = portError.getMessage();
            // Thrown validation errors always carry a message; these string resources cover
            // failures that arrive without one.
            if (message == null) {
                message = getString(R.string.share_invalid_socks_port);
            }
            showToast(message);
            return null;
        }
        String message2 = hostError.getMessage();
        if (message2 == null) {
            message2 = getString(R.string.share_invalid_hotspot_address);
        }
        showToast(message2);
        return null;
    }

    /**
     * Fills the guide's pros, cons, steps and tips lists from string arrays. The steps list gets a
     * null bullet marker.
     */
    public final void showShareGuide(boolean offerStart) {
        View view = getLayoutInflater().inflate(R.layout.dialog_share_tunnel_guide, null, false);
        MaterialButton cancelButton = (MaterialButton) requireChild(view, R.id.guideCancelButton);
        MaterialCheckBox dontShowCheck = (MaterialCheckBox) requireChild(view, R.id.guideDontShowCheck);
        LinearLayout dontShowRow = (LinearLayout) requireChild(view, R.id.guideDontShowRow);
        TextView httpConsText = (TextView) requireChild(view, R.id.guideHttpConsText);
        TextView httpProsText = (TextView) requireChild(view, R.id.guideHttpProsText);
        TextView socksConsText = (TextView) requireChild(view, R.id.guideSocksConsText);
        TextView socksProsText = (TextView) requireChild(view, R.id.guideSocksProsText);
        MaterialButton startButton = (MaterialButton) requireChild(view, R.id.guideStartButton);
        TextView stepsText = (TextView) requireChild(view, R.id.guideStepsText);
        TextView tipsText = (TextView) requireChild(view, R.id.guideTipsText);
        LinearLayout linearLayout = (LinearLayout) view;
        GuideViews.setBulletList(httpProsText, R.array.share_guide_http_pros, "✓", R.color.green);
        GuideViews.setBulletList(httpConsText, R.array.share_guide_http_cons, "✕", R.color.red);
        GuideViews.setBulletList(socksProsText, R.array.share_guide_socks_pros, "✓", R.color.green);
        GuideViews.setBulletList(socksConsText, R.array.share_guide_socks_cons, "✕", R.color.red);
        GuideViews.setBulletList(stepsText, R.array.share_guide_steps, null, R.color.teal);
        GuideViews.setBulletList(tipsText, R.array.share_guide_tips, "•", R.color.blue);
        Context context = requireContext();
        ShareGuideBinding guideBinding = new ShareGuideBinding(linearLayout, dontShowRow, dontShowCheck, cancelButton, startButton);
        // The stored dismissed flag goes to showGuide together with a handler that calls
        // UiStateStore.setShareGuideDismissed, so the don't-show choice can be saved back.
        boolean dismissed = AppServices.getUiStateStore().prefs.getBoolean("share_guide_dismissed", false);
        UiStateStore uiStateStore = AppServices.getUiStateStore();
        // The start button label is passed only when offerStart is true; otherwise null is passed.
        GuideViews.showGuide(context, guideBinding, dismissed, new ProxyRequestHandler(1, uiStateStore, UiStateStore.class, "setShareGuideDismissed", "setShareGuideDismissed(Z)V", 0, 0, 2), offerStart ? Integer.valueOf(R.string.share_start_host) : null, new ValueSupplier(0, this));
    }

    public final void showToast(String str) {
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(requireContext(), str, 0).show();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Each required child is looked up by id, so a layout missing any of them fails here with
        // the resource name instead of failing later on a null view.
        View view = layoutInflater.inflate(R.layout.fragment_share_tunnel, viewGroup, false);
        TextInputEditText hostInput = (TextInputEditText) requireChild(view, R.id.clientGatewayHostInput);
        TextInputEditText portInput = (TextInputEditText) requireChild(view, R.id.clientGatewayPortInput);
        TextView clientStatusText = (TextView) requireChild(view, R.id.clientStatusText);
        MaterialButton forgetLanClientButton = (MaterialButton) requireChild(view, R.id.forgetLanClientButton);
        TextView hostConnectionDetailsText = (TextView) requireChild(view, R.id.hostConnectionDetailsText);
        TextView hostStatusText = (TextView) requireChild(view, R.id.hostStatusText);
        MaterialButton openHotspotSettingsButton = (MaterialButton) requireChild(view, R.id.openHotspotSettingsButton);
        MaterialButton openShareGuideButton = (MaterialButton) requireChild(view, R.id.openShareGuideButton);
        MaterialButton refreshHostAddressButton = (MaterialButton) requireChild(view, R.id.refreshHostAddressButton);
        MaterialButton saveLanClientButton = (MaterialButton) requireChild(view, R.id.saveLanClientButton);
        MaterialButton toggleHostShareButton = (MaterialButton) requireChild(view, R.id.toggleHostShareButton);
        MaterialButton toggleLanClientButton = (MaterialButton) requireChild(view, R.id.toggleLanClientButton);
        // The layout root must be a ScrollView; it is also the view returned to the fragment
        // manager.
        this.binding = new DialogBinding((ScrollView) view, hostInput, portInput, clientStatusText, forgetLanClientButton,
                hostConnectionDetailsText, hostStatusText, openHotspotSettingsButton, openShareGuideButton,
                refreshHostAddressButton, saveLanClientButton, toggleHostShareButton, toggleLanClientButton);
        ScrollView scrollView = getBinding().rootScroll;
        return scrollView;
    }

    @Override
    public final void onDestroyView() {
        // Reads the field directly instead of using getBinding, which would throw if no view was
        // ever created.
        DialogBinding current = this.binding;
        if (current != null) {
            TunnelSharer sharer = AppServices.getLanShareManager();
            Editable text = ((TextInputEditText) current.messageText).getText();
            String host = text == null ? null : text.toString();
            if (host == null) {
                host = "";
            }
            Editable text2 = ((TextInputEditText) current.detailText).getText();
            String port = text2 == null ? null : text2.toString();
            // The raw text is saved as the route draft without validation, so partial or invalid
            // input is kept for the next visit. Null text is saved as an empty string.
            sharer.requestRoute(host, port != null ? port : "");
        }
        // Cleared after the draft is saved and before super, so later getBinding calls fail fast
        // instead of touching views that are gone.
        this.binding = null;
        super.onDestroyView();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Can be called when no view exists, for example while the fragment is on the back stack;
        // then nothing is written.
        if (this.binding == null) {
            return;
        }
        Editable hostText = ((TextInputEditText) getBinding().messageText).getText();
        // These keys must match the ones read in onViewCreated to restore the fields after
        // recreation.
        bundle.putString("share_client_host", hostText != null ? hostText.toString() : null);
        Editable portText = ((TextInputEditText) getBinding().detailText).getText();
        bundle.putString("share_client_port", portText != null ? portText.toString() : null);
    }

    public final void startLanClient(PendingClient pendingClient) {
        Context context = requireContext();
        Context serviceContext = requireContext();
        String host = pendingClient.host;
        int port = pendingClient.port;
        // The port is sent as an int extra; the service reads the host and port from these extras
        // when it handles the START_LAN_CLIENT action.
        Intent intent = new Intent(serviceContext, (Class<?>) TunnelForegroundService.class).setAction("com.braroro.app.action.START_LAN_CLIENT").putExtra("extra_lan_gateway_host", host).putExtra("extra_lan_gateway_port", port);
        // Delegates to a helper rather than calling startService directly; the helper receives
        // both the context and the built intent.
        TunnelHelpers.startServiceCompat(context, intent);
    }

    /** Finds a child view that the layout must contain, failing the way generated view bindings do. */
    private static View requireChild(View root, int id) {
        View child = ResultUtils.findChildViewById(root, id);
        if (child == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
        }
        return child;
    }
}
