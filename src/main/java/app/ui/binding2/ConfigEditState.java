/*
 * Resolves the SlowDNS controls of the profile editor by id inside one section view and keeps them
 * as fields. bind finds that section in an editor inflated elsewhere. The private constructor then
 * looks up each control from the section, and the class inflates nothing itself. The resolver,
 * nameserver and public key each come as a TextInputLayout with its text field, and the record
 * type as a layout with its dropdown.
 */
package app.ui.binding2;

import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.braroro.app.R;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * The SlowDNS section of the Xray editor (inside dialog_xray_editor): a switch and, while it is
 * on, the resolver, nameserver, public key and DNS record type.
 */
public final class ConfigEditState implements ViewBinding {
    public final LinearLayout root;
    public final MaterialSwitch slowDnsSwitch;
    public final LinearLayout fields;
    public final TextInputLayout resolverLayout;
    public final TextInputEditText resolverInput;
    public final TextInputLayout nameserverLayout;
    public final TextInputEditText nameserverInput;
    public final TextInputLayout publicKeyLayout;
    public final TextInputEditText publicKeyInput;
    public final TextInputLayout recordTypeLayout;
    public final MaterialAutoCompleteTextView recordTypeDropdown;

    /**
     * Lookups search only the section and its descendants; an id missing there leaves that field
     * null.
     */
    private ConfigEditState(LinearLayout section) {
        root = section;
        slowDnsSwitch = section.findViewById(R.id.xraySlowDnsSwitch);
        fields = section.findViewById(R.id.xraySlowDnsFields);
        resolverLayout = section.findViewById(R.id.xraySlowDnsResolverLayout);
        resolverInput = section.findViewById(R.id.xraySlowDnsResolverInput);
        nameserverLayout = section.findViewById(R.id.xraySlowDnsNameserverLayout);
        nameserverInput = section.findViewById(R.id.xraySlowDnsNameserverInput);
        publicKeyLayout = section.findViewById(R.id.xraySlowDnsPublicKeyLayout);
        publicKeyInput = section.findViewById(R.id.xraySlowDnsPublicKeyInput);
        recordTypeLayout = section.findViewById(R.id.xraySlowDnsRecordTypeLayout);
        // The record type is picked from a dropdown, unlike the three text fields above it.
        recordTypeDropdown = section.findViewById(R.id.xraySlowDnsRecordTypeInput);
    }

    /** Binds the section inside an inflated Xray editor. */
    public static ConfigEditState bind(View editor) {
        // The cast throws ClassCastException if xraySlowDnsSection isn't a LinearLayout. If the
        // editor has no such section, findViewById yields null and the constructor fails on its
        // first lookup.
        return new ConfigEditState((LinearLayout) editor.findViewById(R.id.xraySlowDnsSection));
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }
}
