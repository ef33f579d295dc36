/*
 * Holds the views of the LAN share screen so its code can read them as fields instead of looking
 * each one up. The constructor stores every view once in a final field, and getRoot returns the
 * outer scroll view as the binding's root. No field is reassigned after construction.
 */
package app.share;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Views of fragment_share_tunnel. The share screen's code names its binding DialogBinding and
 * reads the generic field names below; the About screen's binding of the same name is
 * app.ui.binding2.DialogBinding. The constructor takes the views in the layout's id order.
 */
public final class DialogBinding implements ViewBinding {
    /**
     * The layout's outermost view, and the value getRoot returns.
     */
    public final ScrollView rootScroll;
    /** clientGatewayHostInput */
    public final TextInputEditText messageText;
    /** clientGatewayPortInput */
    public final TextInputEditText detailText;
    /** clientStatusText */
    public final TextView titleText;
    /** forgetLanClientButton */
    public final MaterialButton closeButton;
    /** hostConnectionDetailsText */
    public final TextView subtitleText;
    /** hostStatusText */
    public final TextView footerText;
    /** openHotspotSettingsButton */
    public final MaterialButton okButton;
    /** openShareGuideButton */
    public final MaterialButton cancelButton;
    /** refreshHostAddressButton */
    public final MaterialButton retryButton;
    /** saveLanClientButton */
    public final MaterialButton helpButton;
    /** toggleHostShareButton */
    public final MaterialButton versionText;
    /** toggleLanClientButton */
    public final MaterialButton statusText;

    /**
     * Each argument goes into the field whose comment names it, so callers must pass views by
     * parameter position, not by field name. Several parameters share a type, so swapping two of
     * them still compiles but binds the wrong view to a field.
     */
    public DialogBinding(ScrollView rootScroll, TextInputEditText clientGatewayHostInput,
            TextInputEditText clientGatewayPortInput, TextView clientStatusText,
            MaterialButton forgetLanClientButton, TextView hostConnectionDetailsText, TextView hostStatusText,
            MaterialButton openHotspotSettingsButton, MaterialButton openShareGuideButton,
            MaterialButton refreshHostAddressButton, MaterialButton saveLanClientButton,
            MaterialButton toggleHostShareButton, MaterialButton toggleLanClientButton) {
        this.rootScroll = rootScroll;
        this.messageText = clientGatewayHostInput;
        this.detailText = clientGatewayPortInput;
        this.titleText = clientStatusText;
        this.closeButton = forgetLanClientButton;
        this.subtitleText = hostConnectionDetailsText;
        this.footerText = hostStatusText;
        this.okButton = openHotspotSettingsButton;
        this.cancelButton = openShareGuideButton;
        this.retryButton = refreshHostAddressButton;
        this.helpButton = saveLanClientButton;
        this.versionText = toggleHostShareButton;
        this.statusText = toggleLanClientButton;
    }

    /**
     * This is the ViewBinding root accessor; it returns the scroll view passed as the first
     * constructor argument.
     */
    @Override
    public View getRoot() {
        return rootScroll;
    }
}
