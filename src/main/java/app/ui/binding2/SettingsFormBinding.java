/*
 * Holds typed references to the views of the SSH profile dialog layout, each looked up once by id
 * when the layout is inflated. inflate builds the view tree without a parent and hands its root to
 * the private constructor. The constructor casts that root to the ScrollView that getRoot returns,
 * then resolves every field from it. ConfigFragment fills these fields and reads them back,
 * toggles whole sections on and off, and asks isSshSlowDnsSelected which transport is checked.
 */
package app.ui.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBinding;

import com.braroro.app.R;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Views of dialog_ssh_editor, the SSH profile form. Field names are the callers': token = profile
 * name, user = host, route = port, dnsExtra = username, dns = password, mtu = payload, bypass =
 * proxy, proxy = SNI, pass = note; port, name and host hold the SlowDNS resolver, nameserver and
 * public key.
 */
public final class SettingsFormBinding implements ViewBinding {
    /**
     * The root view itself. It is kept here so getRoot can return it without another lookup.
     */
    public final ScrollView advancedScroll;
    public final TextInputLayout tokenLayout;
    public final TextInputEditText tokenInput;
    public final TextInputLayout userLayout;
    public final TextInputEditText userInput;
    public final TextInputLayout routeLayout;
    public final TextInputEditText routeInput;
    public final TextInputLayout dnsExtraLayout;
    public final TextInputEditText dnsExtraInput;
    public final TextInputLayout dnsLayout;
    public final TextInputEditText dnsInput;
    public final Button pasteAccountButton;
    public final MaterialButtonToggleGroup modeGroup;
    public final TextInputLayout proxyLayout;
    public final TextInputEditText proxyInput;
    public final MaterialSwitch autoSwitch;
    public final LinearLayout payloadSection;
    public final Button templateButton;
    public final TextInputLayout mtuLayout;
    public final TextInputEditText mtuInput;
    public final TextInputLayout bypassLayout;
    public final TextInputEditText bypassInput;
    public final LinearLayout slowDnsSection;
    public final TextInputLayout portLayout;
    public final TextInputEditText portInput;
    public final TextInputLayout nameLayout;
    public final TextInputEditText nameInput;
    public final TextInputLayout hostLayout;
    public final TextInputEditText hostInput;
    public final TextInputLayout passLayout;
    public final TextInputEditText passInput;
    public final FrameLayout notePreviewContainer;
    public final WebView notePreview;

    /**
     * The cast throws ClassCastException unless the layout's root is a ScrollView. Each
     * findViewById searches the whole inflated tree, and a field stays null when no view has that
     * id, so these ids and the layout file must change together.
     */
    private SettingsFormBinding(View root) {
        advancedScroll = (ScrollView) root;
        tokenLayout = root.findViewById(R.id.sshNameLayout);
        tokenInput = root.findViewById(R.id.sshNameInput);
        userLayout = root.findViewById(R.id.sshHostLayout);
        userInput = root.findViewById(R.id.sshHostInput);
        routeLayout = root.findViewById(R.id.sshPortLayout);
        routeInput = root.findViewById(R.id.sshPortInput);
        dnsExtraLayout = root.findViewById(R.id.sshUserLayout);
        dnsExtraInput = root.findViewById(R.id.sshUserInput);
        dnsLayout = root.findViewById(R.id.sshPasswordLayout);
        dnsInput = root.findViewById(R.id.sshPasswordInput);
        pasteAccountButton = root.findViewById(R.id.sshPasteAccountButton);
        modeGroup = root.findViewById(R.id.sshModeGroup);
        proxyLayout = root.findViewById(R.id.sshSniLayout);
        proxyInput = root.findViewById(R.id.sshSniInput);
        autoSwitch = root.findViewById(R.id.sshPayloadSwitch);
        payloadSection = root.findViewById(R.id.sshPayloadSection);
        templateButton = root.findViewById(R.id.sshTemplateButton);
        mtuLayout = root.findViewById(R.id.sshPayloadLayout);
        mtuInput = root.findViewById(R.id.sshPayloadInput);
        bypassLayout = root.findViewById(R.id.sshProxyLayout);
        bypassInput = root.findViewById(R.id.sshProxyInput);
        slowDnsSection = root.findViewById(R.id.sshSlowDnsSection);
        portLayout = root.findViewById(R.id.slowDnsResolverLayout);
        portInput = root.findViewById(R.id.slowDnsResolverInput);
        nameLayout = root.findViewById(R.id.slowDnsNameserverLayout);
        nameInput = root.findViewById(R.id.slowDnsNameserverInput);
        hostLayout = root.findViewById(R.id.slowDnsPublicKeyLayout);
        hostInput = root.findViewById(R.id.slowDnsPublicKeyInput);
        passLayout = root.findViewById(R.id.sshNoteLayout);
        passInput = root.findViewById(R.id.sshNoteInput);
        notePreviewContainer = root.findViewById(R.id.sshNotePreviewContainer);
        notePreview = root.findViewById(R.id.sshNotePreview);
    }

    /**
     * A null parent with attachToRoot false leaves the root detached; showSshEditor later hands it
     * to the dialog through setView. Without a parent, Android ignores the layout_ attributes set
     * on the root in XML.
     */
    public static SettingsFormBinding inflate(LayoutInflater inflater) {
        return new SettingsFormBinding(inflater.inflate(R.layout.dialog_ssh_editor, null, false));
    }

    /** SlowDNS is the chosen SSH transport. */
    public boolean isSshSlowDnsSelected() {
        // With no button checked, the group returns View.NO_ID (-1), so this gives false exactly
        // as it does for the other transport buttons.
        return modeGroup.getCheckedButtonId() == R.id.sshSlowDnsButton;
    }

    /**
     * This is the ViewBinding contract. showSshEditor passes this root to the dialog as its
     * content view.
     */
    @Override
    public ScrollView getRoot() {
        return advancedScroll;
    }
}
