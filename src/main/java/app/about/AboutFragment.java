/*
 * Builds the about screen: onCreateView inflates the layout and fills the binding field, and
 * onViewCreated reads device, build and Android details plus whether the Xray core and the tunnel
 * library are available. It writes these into the bound text views and wires the buttons to click
 * listeners. The same details go into a WipingByteStream, which ActionClickListener action 0 later
 * turns into clipboard text using availabilityLabel. AboutLinkClickListener calls back into
 * openLink or shows dialogs. The binding exists only between onCreateView and onDestroyView, and
 * getBinding throws outside that window, so every use of the binding must happen while the view
 * exists.
 */
package app.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.braroro.app.MainActivity;
import com.braroro.app.R;
import com.braroro.app.nativebridge.HevSocks5Tunnel;

import app.ActivityContext;
import app.io.WipingByteStream;
import app.tunnel.NativeLibrariesKt;
import app.tunnel2.XrayCore;
import app.ui.binding2.DialogBinding;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewbinding.ViewBindings;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.text.StringsKt;
import kotlinx.serialization.json.Json;

public final class AboutFragment extends Fragment {
    /**
     * Set in onCreateView and cleared in onDestroyView; read through getBinding, which turns a
     * null here into an exception.
     */
    public DialogBinding binding;

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        // Builds a display name from the trimmed manufacturer and model. The manufacturer is put
        // in front only when it is not blank and the model does not already start with it,
        // ignoring case. For example "Maker" and "X1" give "Maker X1", while "Maker" and "maker
        // X1" keep "maker X1".
        String manufacturer = Build.MANUFACTURER;
        String trimmedManufacturer = StringsKt.trim((CharSequence) manufacturer).toString();
        String model = Build.MODEL;
        String device = StringsKt.trim((CharSequence) model).toString();
        if (!StringsKt.startsWith(device, trimmedManufacturer, true) && !StringsKt.isBlank(trimmedManufacturer)) {
            device = trimmedManufacturer + " " + device;
        }
        // If manufacturer and model are both blank the result is empty, so a localized placeholder
        // is shown instead.
        if (StringsKt.isBlank(device)) {
            device = getString(R.string.about_unknown);
        }
        // The version name and code are fixed values passed into the format resource; they are not
        // read from the installed package.
        String version = getString(R.string.drawer_version_format, "0.7.3", 129);
        String channel = getString(R.string.about_build_release);
        String androidRelease = Build.VERSION.RELEASE;
        String[] abis64 = Build.SUPPORTED_64_BIT_ABIS;
        // Any reported 64-bit ABI counts as a 64-bit device; an empty array means only 32-bit ABIs
        // are supported.
        String architecture = abis64.length == 0 ? "32-bit" : "64-bit";
        // The values read here are unused; the reads only load these classes.
        Json json = XrayCore.Companion.getJson();
        boolean hasNativeLibraries = NativeLibrariesKt.hasNativeLibrary();
        HevSocks5Tunnel tunnel = HevSocks5Tunnel.INSTANCE;
        boolean vpnRoutingAvailable = HevSocks5Tunnel.isAvailable();
        // Captures the same values shown on screen, so the copy action can rebuild them as text
        // without reading the views.
        WipingByteStream appInfo = new WipingByteStream(this, version, channel, device, architecture, hasNativeLibraries, vpnRoutingAvailable);
        getBinding().detailText.setText(version);
        getBinding().footerText.setText(getString(R.string.about_channel_format, channel));
        getBinding().messageText.setText(getString(R.string.about_device_format, device));
        // The Android release is read straight from Build here and is not stored in the bundle
        // above.
        getBinding().subtitleText.setText(getString(R.string.about_system_format, androidRelease));
        getBinding().titleText.setText(getString(R.string.about_architecture_format, architecture));
        TextView xrayText = getBinding().statusText;
        String xrayLabel = getString(R.string.about_xray_connections);
        // Both status lines go through setStatusText, which colours them green when available and
        // amber otherwise.
        setStatusText(xrayText, xrayLabel, hasNativeLibraries);
        TextView vpnText = getBinding().versionText;
        String vpnLabel = getString(R.string.about_vpn_routing);
        setStatusText(vpnText, vpnLabel, vpnRoutingAvailable);
        // The close button copies the app info. The other four buttons share one listener class,
        // and the index 0 to 3 selects a link or dialog in AboutLinkClickListener.
        getBinding().closeButton.setOnClickListener(new ActionClickListener(this, 0, appInfo));
        getBinding().cancelButton.setOnClickListener(new AboutLinkClickListener(this, 0));
        getBinding().retryButton.setOnClickListener(new AboutLinkClickListener(this, 1));
        getBinding().okButton.setOnClickListener(new AboutLinkClickListener(this, 2));
        getBinding().helpButton.setOnClickListener(new AboutLinkClickListener(this, 3));
    }

    /**
     * Returns the localized word for available or unavailable. The status lines and the copied app
     * info both use it, so they read the same.
     */
    public final String availabilityLabel(boolean available) {
        String label = getString(available ? R.string.about_available : R.string.about_unavailable_on_device);
        return label;
    }

    /**
     * Throws IllegalArgumentException when called before onCreateView sets the binding or after
     * onDestroyView clears it.
     */
    public final DialogBinding getBinding() {
        DialogBinding dialogBinding = this.binding;
        if (dialogBinding != null) {
            return dialogBinding;
        }
        throw new IllegalArgumentException("Required value was null.");
    }

    /**
     * Opens url in another app through a view intent that is limited to browsable targets.
     */
    public final void openLink(String url) {
        Object result;
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url)).addCategory("android.intent.category.BROWSABLE");
        // Shows a toast instead when no app can open the link.
        try {
            startActivity(intent);
            result = Unit.INSTANCE;
        } catch (Throwable throwable) {
            result = ResultKt.createFailure(throwable);
        }
        if (result instanceof Result.Failure) {
            FragmentActivity activity = getActivity();
            // The toast appears only when the host activity implements ActivityContext; otherwise
            // the failure is dropped without a message.
            ActivityContext activityContext = activity instanceof ActivityContext ? (ActivityContext) activity : null;
            if (activityContext != null) {
                String message = getString(R.string.about_no_telegram_app);
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText((MainActivity) activityContext, message, 0).show();
            }
        }
    }

    /**
     * Sets the text to the label, a colon and the availability word, then colours it.
     * requireContext throws if the fragment is not attached.
     */
    public final void setStatusText(TextView textView, String label, boolean available) {
        textView.setText(label + ": " + availabilityLabel(available));
        textView.setTextColor(ContextCompat.getColor(requireContext(), available ? R.color.green : R.color.amber));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment manager adds the returned root to
        // container itself.
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // id always holds the id looked up last, so when a lookup returns null the exception below
        // names exactly that view. For example, a layout without buildText fails with the resource
        // name of R.id.buildText.
        int id = R.id.abiText;
        TextView abiText = (TextView) ViewBindings.findChildViewById(view, R.id.abiText);
        if (abiText != null) {
            id = R.id.androidText;
            TextView androidText = (TextView) ViewBindings.findChildViewById(view, R.id.androidText);
            if (androidText != null) {
                id = R.id.buildText;
                TextView buildText = (TextView) ViewBindings.findChildViewById(view, R.id.buildText);
                if (buildText != null) {
                    id = R.id.copyAppInfoButton;
                    MaterialButton copyAppInfoButton = (MaterialButton) ViewBindings.findChildViewById(view, R.id.copyAppInfoButton);
                    if (copyAppInfoButton != null) {
                        id = R.id.deviceText;
                        TextView deviceText = (TextView) ViewBindings.findChildViewById(view, R.id.deviceText);
                        if (deviceText != null) {
                            id = R.id.privacyPolicyButton;
                            MaterialButton privacyPolicyButton = (MaterialButton) ViewBindings.findChildViewById(view, R.id.privacyPolicyButton);
                            if (privacyPolicyButton != null) {
                                id = R.id.sshEngineText;
                                TextView sshEngineText = (TextView) ViewBindings.findChildViewById(view, R.id.sshEngineText);
                                if (sshEngineText != null) {
                                    id = R.id.telegramChannelButton;
                                    MaterialButton telegramChannelButton = (MaterialButton) ViewBindings.findChildViewById(view, R.id.telegramChannelButton);
                                    if (telegramChannelButton != null) {
                                        id = R.id.telegramGroupButton;
                                        MaterialButton telegramGroupButton = (MaterialButton) ViewBindings.findChildViewById(view, R.id.telegramGroupButton);
                                        if (telegramGroupButton != null) {
                                            id = R.id.termsButton;
                                            MaterialButton termsButton = (MaterialButton) ViewBindings.findChildViewById(view, R.id.termsButton);
                                            if (termsButton != null) {
                                                id = R.id.versionText;
                                                TextView versionText = (TextView) ViewBindings.findChildViewById(view, R.id.versionText);
                                                if (versionText != null) {
                                                    id = R.id.vpnRouterText;
                                                    TextView vpnRouterText = (TextView) ViewBindings.findChildViewById(view, R.id.vpnRouterText);
                                                    if (vpnRouterText != null) {
                                                        id = R.id.xrayEngineText;
                                                        TextView xrayEngineText = (TextView) ViewBindings.findChildViewById(view, R.id.xrayEngineText);
                                                        if (xrayEngineText != null) {
                                                            // The inflated root is cast to ScrollView, so the
                                                            // layout's root element must be one.
                                                            this.binding = new DialogBinding((ScrollView) view, abiText, androidText, buildText, copyAppInfoButton, deviceText, privacyPolicyButton, telegramChannelButton, telegramGroupButton, termsButton, versionText, vpnRouterText, xrayEngineText);
                                                            ScrollView root = getBinding().rootScroll;
                                                            return root;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the required children was not found.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public final void onDestroyView() {
        // Dropping the reference lets the view hierarchy be released while the fragment instance
        // stays alive. Later getBinding calls throw until the next onCreateView.
        this.binding = null;
        super.onDestroyView();
    }
}
