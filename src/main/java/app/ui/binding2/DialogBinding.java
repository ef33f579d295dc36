/*
 * Holds the about screen's views, all passed in by the caller; nothing is looked up or inflated
 * here. The fields carry dialog-style names that differ from the layout's ids, so each parameter
 * is stored under another name.
 */
package app.ui.binding2;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

/**
 * Views of fragment_about. The constructor takes them in the layout's id order (abi, android,
 * build, copy button, device, privacy, channel, group, terms, version, VPN router, Xray engine).
 * Buttons are held as TextView, their base class.
 */
public final class DialogBinding implements ViewBinding {
    public final ScrollView rootScroll;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView footerText;
    public final TextView closeButton;
    public final TextView messageText;
    public final TextView okButton;
    public final TextView cancelButton;
    public final TextView retryButton;
    public final TextView helpButton;
    public final TextView detailText;
    public final TextView versionText;
    public final TextView statusText;

    public DialogBinding(ScrollView rootScroll, TextView abiText, TextView androidText, TextView buildText,
            TextView copyAppInfoButton, TextView deviceText, TextView privacyPolicyButton,
            TextView telegramChannelButton, TextView telegramGroupButton, TextView termsButton,
            TextView versionText, TextView vpnRouterText, TextView xrayEngineText) {
        // By position, titleText takes the ABI and subtitleText the Android version. footerText
        // takes the build, closeButton copy app info, messageText the device and okButton the
        // privacy policy. cancelButton and retryButton take the channel and group links, and
        // helpButton takes terms.
        this.rootScroll = rootScroll;
        this.titleText = abiText;
        this.subtitleText = androidText;
        this.footerText = buildText;
        this.closeButton = copyAppInfoButton;
        this.messageText = deviceText;
        this.okButton = privacyPolicyButton;
        this.cancelButton = telegramChannelButton;
        this.retryButton = telegramGroupButton;
        this.helpButton = termsButton;
        // detailText holds the app version, while versionText holds the VPN router text.
        this.detailText = versionText;
        this.versionText = vpnRouterText;
        // statusText holds the engine text.
        this.statusText = xrayEngineText;
    }

    @Override
    public View getRoot() {
        return rootScroll;
    }
}
