/*
 * On click, inflates the Xray import layout, binds its input field and input layout into an
 * InputPairBinding, and builds an Apply/Cancel dialog around it. Apply gets no handler from the
 * builder; a DialogShowListener2 receives the dialog, the input binding and all captured form
 * state when the dialog is shown. A layout lacking either view ends in a NullPointerException
 * naming the missing id.
 */
package app.ui.config;

import android.view.View;
import android.widget.LinearLayout;

import app.ui.binding2.ConfigEditState;
import app.ui.binding2.InputPairBinding;
import app.ui.binding2.ProfileFormBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.braroro.app.R;
import com.braroro.app.data.model.ConfigFieldLocks;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the Xray import dialog.
 */
public final class XrayImportClickListener implements View.OnClickListener {
    public final ConfigFragment fragment;
    public final ProfileFormBinding profileBinding;
    public final boolean flag;
    public final List primaryOptions;
    public final List secondaryOptions;
    public final kotlin.jvm.internal.Ref.ObjectRef firstRef;
    public final kotlin.jvm.internal.Ref.ObjectRef secondRef;
    public final kotlin.jvm.internal.Ref.ObjectRef thirdRef;
    public final kotlin.jvm.internal.Ref.ObjectRef fourthRef;
    public final ConfigEditState editState;
    public final ArrayList optionItems;
    public final ConfigFieldLocks fieldLocks;

    public XrayImportClickListener(ConfigFragment configFragment, ProfileFormBinding profileFormBinding, boolean z, List list, List list2, kotlin.jvm.internal.Ref.ObjectRef ref1, kotlin.jvm.internal.Ref.ObjectRef ref2, kotlin.jvm.internal.Ref.ObjectRef ref3, kotlin.jvm.internal.Ref.ObjectRef ref4, ConfigEditState configEditState, ArrayList arrayList, ConfigFieldLocks configFieldLocks) {
        this.fragment = configFragment;
        this.profileBinding = profileFormBinding;
        this.flag = z;
        this.primaryOptions = list;
        this.secondaryOptions = list2;
        this.firstRef = ref1;
        this.secondRef = ref2;
        this.thirdRef = ref3;
        this.fourthRef = ref4;
        this.editState = configEditState;
        this.optionItems = arrayList;
        this.fieldLocks = configFieldLocks;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        final ConfigFragment owner = this.fragment;
        final ProfileFormBinding configRepo = this.profileBinding;
        // Inflated with no parent and not attached; setView later places the root in the dialog.
        final View inflate = owner.getLayoutInflater().inflate(R.layout.dialog_xray_import, null, false);
        // i holds the id being looked up, so the exception at the end names the first view that
        // was not found.
        int i = R.id.xrayImportInput;
        final TextInputEditText textInputEditText = (TextInputEditText) androidx.viewbinding.ViewBindings.findChildViewById(inflate, R.id.xrayImportInput);
        if (textInputEditText != null) {
            i = R.id.xrayImportInputLayout;
            final TextInputLayout textInputLayout = (TextInputLayout) androidx.viewbinding.ViewBindings.findChildViewById(inflate, R.id.xrayImportInputLayout);
            if (textInputLayout != null) {
                // The layout root must be a LinearLayout; any other root type fails this cast.
                LinearLayout root = (LinearLayout) inflate;
                InputPairBinding inputPairBinding = new InputPairBinding(root, textInputEditText, textInputLayout);
                com.google.android.material.dialog.MaterialAlertDialogBuilder dialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(owner.requireContext());
                dialogBuilder.setTitle(R.string.config_import_xray_title);
                dialogBuilder.setView(root);
                // A null listener here, so the builder adds no Apply behaviour of its own;
                // everything needed for applying is handed to the show listener below.
                dialogBuilder.setPositiveButton(R.string.action_apply, null);
                dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                // create is used instead of show so the show listener is registered before the
                // dialog appears.
                androidx.appcompat.app.AlertDialog dialog = dialogBuilder.create();
                // Argument order differs from this class's fields: locks, dialog, option items,
                // both lists, input binding, form binding, edit state, the four holders, fragment,
                // then the flag.
                dialog.setOnShowListener(new DialogShowListener2(this.fieldLocks, dialog, this.optionItems, this.primaryOptions, this.secondaryOptions, inputPairBinding, configRepo, this.editState, this.firstRef, this.secondRef, this.thirdRef, this.fourthRef, owner, this.flag));
                dialog.show();
                return;
            }
        }
        // Reached when either lookup returned null; getResourceName turns i into its resource name
        // for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i)));
    }
}
