/*
 * Inflates the profile editor form and resolves every control by id into final fields, through
 * which callers read and fill the form. inflate is the only way in. It inflates dialog_xray_editor
 * with no parent, and the private constructor casts the root and looks up each view once. Most
 * inputs come as a TextInputLayout plus the field inside it. The protocol toggle, the insecure-TLS
 * switch and the note preview stand alone. ConfigEditState.bind reads the SlowDNS section out of
 * this same root.
 */
package app.ui.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBinding;

import com.braroro.app.R;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Views of dialog_xray_editor, the Xray (VMess, VLESS, Trojan) profile form. The first field
 * names are the callers': dns = profile name, secret = host, obfsKey = port, fingerprint = UUID,
 * psk = password, port = XHTTP mode, obfs = path, key = host header, path = gRPC service name,
 * sni = SNI, extra = REALITY public key, hostHeader = REALITY short ID, alpn = REALITY spider X,
 * ip = note, groupToggle = protocol, tlsSwitch = allow insecure TLS. The dropdowns carry their
 * own names.
 */
public final class ProfileFormBinding implements ViewBinding {
    /**
     * Always the inflated layout's root, cast to ScrollView.
     */
    public final ScrollView root;
    public final Button importButton;
    public final Button copyJsonButton;
    /**
     * Layout fields are named after their ids while several input fields are not, so a pair
     * doesn't share a name. For example, nameLayout wraps dnsInput, hostLayout wraps secretInput
     * and portLayout wraps obfsKeyInput.
     */
    public final TextInputLayout nameLayout;
    public final TextInputEditText dnsInput;
    public final MaterialButtonToggleGroup groupToggle;
    public final TextInputLayout hostLayout;
    public final TextInputEditText secretInput;
    public final TextInputLayout portLayout;
    public final TextInputEditText obfsKeyInput;
    /**
     * uuidLayout wraps fingerprintInput, which holds the UUID; the fingerprint choice is
     * fingerprintDropdown.
     */
    public final TextInputLayout uuidLayout;
    public final TextInputEditText fingerprintInput;
    public final TextInputLayout passwordLayout;
    public final TextInputEditText pskInput;
    public final TextInputLayout networkLayout;
    public final MaterialAutoCompleteTextView networkDropdown;
    /**
     * Here pathLayout wraps obfsInput, hostHeaderLayout wraps keyInput, serviceNameLayout wraps
     * pathInput and modeLayout wraps portInput. Reading the id at each lookup avoids mixing them
     * up.
     */
    public final TextInputLayout pathLayout;
    public final TextInputEditText obfsInput;
    public final TextInputLayout hostHeaderLayout;
    public final TextInputEditText keyInput;
    public final TextInputLayout serviceNameLayout;
    public final TextInputEditText pathInput;
    public final TextInputLayout modeLayout;
    public final TextInputEditText portInput;
    public final TextInputLayout securityLayout;
    public final MaterialAutoCompleteTextView securityDropdown;
    public final TextInputLayout sniLayout;
    public final TextInputEditText sniInput;
    /**
     * alpnDropdown is the ALPN choice, while alpnInput further down is the spider X field.
     */
    public final TextInputLayout alpnLayout;
    public final MaterialAutoCompleteTextView alpnDropdown;
    public final TextInputLayout flowLayout;
    public final MaterialAutoCompleteTextView flowDropdown;
    public final TextInputLayout fingerprintLayout;
    public final MaterialAutoCompleteTextView fingerprintDropdown;
    /**
     * tlsSwitch is the allow-insecure switch, not a TLS on/off control; security is picked in
     * securityDropdown.
     */
    public final MaterialSwitch tlsSwitch;
    /**
     * realityPublicKeyLayout wraps extraInput, shortIdLayout wraps hostHeaderInput and
     * spiderXLayout wraps alpnInput.
     */
    public final TextInputLayout realityPublicKeyLayout;
    public final TextInputEditText extraInput;
    public final TextInputLayout shortIdLayout;
    public final TextInputEditText hostHeaderInput;
    public final TextInputLayout spiderXLayout;
    public final TextInputEditText alpnInput;
    public final TextInputLayout noteLayout;
    public final TextInputEditText ipInput;
    public final FrameLayout notePreviewContainer;
    /**
     * The note preview is a WebView, separate from the note's text field.
     */
    public final WebView notePreview;

    /**
     * The root cast throws ClassCastException if the layout's root isn't a ScrollView. A missing
     * id leaves its field null, and a view of another type fails at its assignment.
     */
    private ProfileFormBinding(View view) {
        root = (ScrollView) view;
        // Both buttons are held as Button, so any Button subclass in the layout fits.
        importButton = view.findViewById(R.id.xrayImportButton);
        copyJsonButton = view.findViewById(R.id.xrayCopyJsonButton);
        nameLayout = view.findViewById(R.id.xrayNameLayout);
        dnsInput = view.findViewById(R.id.xrayNameInput);
        // The protocol toggle group has no TextInputLayout around it.
        groupToggle = view.findViewById(R.id.xrayProtocolGroup);
        hostLayout = view.findViewById(R.id.xrayHostLayout);
        secretInput = view.findViewById(R.id.xrayHostInput);
        portLayout = view.findViewById(R.id.xrayPortLayout);
        obfsKeyInput = view.findViewById(R.id.xrayPortInput);
        uuidLayout = view.findViewById(R.id.xrayUuidLayout);
        fingerprintInput = view.findViewById(R.id.xrayUuidInput);
        passwordLayout = view.findViewById(R.id.xrayPasswordLayout);
        pskInput = view.findViewById(R.id.xrayPasswordInput);
        networkLayout = view.findViewById(R.id.xrayNetworkLayout);
        networkDropdown = view.findViewById(R.id.xrayNetworkInput);
        pathLayout = view.findViewById(R.id.xrayPathLayout);
        obfsInput = view.findViewById(R.id.xrayPathInput);
        hostHeaderLayout = view.findViewById(R.id.xrayHostHeaderLayout);
        keyInput = view.findViewById(R.id.xrayHostHeaderInput);
        serviceNameLayout = view.findViewById(R.id.xrayServiceNameLayout);
        pathInput = view.findViewById(R.id.xrayServiceNameInput);
        modeLayout = view.findViewById(R.id.xrayModeLayout);
        portInput = view.findViewById(R.id.xrayModeInput);
        securityLayout = view.findViewById(R.id.xraySecurityLayout);
        securityDropdown = view.findViewById(R.id.xraySecurityInput);
        sniLayout = view.findViewById(R.id.xraySniLayout);
        sniInput = view.findViewById(R.id.xraySniInput);
        alpnLayout = view.findViewById(R.id.xrayAlpnLayout);
        alpnDropdown = view.findViewById(R.id.xrayAlpnInput);
        flowLayout = view.findViewById(R.id.xrayFlowLayout);
        flowDropdown = view.findViewById(R.id.xrayFlowInput);
        fingerprintLayout = view.findViewById(R.id.xrayFingerprintLayout);
        fingerprintDropdown = view.findViewById(R.id.xrayFingerprintInput);
        tlsSwitch = view.findViewById(R.id.xrayAllowInsecureSwitch);
        realityPublicKeyLayout = view.findViewById(R.id.xrayRealityPublicKeyLayout);
        extraInput = view.findViewById(R.id.xrayRealityPublicKeyInput);
        shortIdLayout = view.findViewById(R.id.xrayShortIdLayout);
        hostHeaderInput = view.findViewById(R.id.xrayShortIdInput);
        spiderXLayout = view.findViewById(R.id.xraySpiderXLayout);
        alpnInput = view.findViewById(R.id.xraySpiderXInput);
        noteLayout = view.findViewById(R.id.xrayNoteLayout);
        ipInput = view.findViewById(R.id.xrayNoteInput);
        notePreviewContainer = view.findViewById(R.id.xrayNotePreviewContainer);
        notePreview = view.findViewById(R.id.xrayNotePreview);
    }

    public static ProfileFormBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the form's own root comes back unattached and
        // the root's layout parameters aren't applied; the caller places the view.
        return new ProfileFormBinding(inflater.inflate(R.layout.dialog_xray_editor, null, false));
    }

    @Override
    public ScrollView getRoot() {
        return root;
    }
}
