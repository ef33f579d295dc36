/*
 * Attaches the positive-button handler of a dialog built on ProfileFormBinding and
 * InputPairBinding, once the dialog is shown. It holds the bindings, edit state, locks, two lists,
 * an item list and four shared references captured when the dialog was built, and hands all of
 * them to XrayFormListener in one step. Nothing else is done with them here.
 */
package app.ui.config;

import android.content.DialogInterface;

import com.braroro.app.data.model.ConfigFieldLocks;
import app.ui.binding2.ConfigEditState;
import app.ui.binding2.InputPairBinding;
import app.ui.binding2.ProfileFormBinding;

import java.util.ArrayList;
import java.util.List;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final androidx.appcompat.app.AlertDialog dialog;
    public final InputPairBinding inputBinding;
    public final ConfigFragment fragment;
    public final ProfileFormBinding profileBinding;
    public final boolean editMode;
    public final List firstList;
    public final List secondList;
    /**
     * The four ObjectRef fields are mutable cells passed by reference, so whatever is stored in
     * their element before the click is what XrayFormListener reads, not the value at the time
     * this listener was built.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef firstRef;
    public final kotlin.jvm.internal.Ref.ObjectRef secondRef;
    public final kotlin.jvm.internal.Ref.ObjectRef thirdRef;
    public final kotlin.jvm.internal.Ref.ObjectRef fourthRef;
    public final ConfigEditState editState;
    /**
     * Passed on as the same list object, so changes made to it later are visible to the click
     * handler.
     */
    public final ArrayList items;
    public final ConfigFieldLocks locks;

    public DialogShowListener2(ConfigFieldLocks locks, androidx.appcompat.app.AlertDialog dialog, ArrayList items, List firstList, List secondList, InputPairBinding inputBinding, ProfileFormBinding profileBinding, ConfigEditState editState, kotlin.jvm.internal.Ref.ObjectRef firstRef, kotlin.jvm.internal.Ref.ObjectRef secondRef, kotlin.jvm.internal.Ref.ObjectRef thirdRef, kotlin.jvm.internal.Ref.ObjectRef fourthRef, ConfigFragment fragment, boolean editMode) {
        this.dialog = dialog;
        this.inputBinding = inputBinding;
        this.fragment = fragment;
        this.profileBinding = profileBinding;
        this.editMode = editMode;
        this.firstList = firstList;
        this.secondList = secondList;
        this.firstRef = firstRef;
        this.secondRef = secondRef;
        this.thirdRef = thirdRef;
        this.fourthRef = fourthRef;
        this.editState = editState;
        this.items = items;
        this.locks = locks;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Setting the button's own click listener replaces the dialog's default one, so a click
        // leaves the dialog open unless XrayFormListener, which is given the dialog, closes it.
        androidx.appcompat.app.AlertDialog shownDialog = this.dialog;
        // Every captured value is passed unchanged to XrayFormListener, which is attached to
        // shownDialog.getButton(DialogInterface.BUTTON_POSITIVE). This only happens once the dialog has been shown.
        shownDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new XrayFormListener(this.locks, shownDialog, this.items, this.firstList, this.secondList, this.inputBinding, this.profileBinding, this.editState, this.firstRef, this.secondRef, this.thirdRef, this.fourthRef, this.fragment, this.editMode));
    }
}
