package app.ui.config;

import android.content.DialogInterface;

import com.braroro.app.data.model.ConfigFieldLocks;
import app.ui.binding2.ConfigEditState;
import app.ui.binding2.InputPairBinding;
import app.ui.binding2.ProfileFormBinding;

import java.util.ArrayList;
import java.util.List;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final h.h_2 dialog;
    public final InputPairBinding inputBinding;
    public final ConfigFragment fragment;
    public final ProfileFormBinding profileBinding;
    public final boolean editMode;
    public final List firstList;
    public final List secondList;
    public final y3.s_2 firstRef;
    public final y3.s_2 secondRef;
    public final y3.s_2 thirdRef;
    public final y3.s_2 fourthRef;
    public final ConfigEditState editState;
    public final ArrayList items;
    public final ConfigFieldLocks locks;

    public DialogShowListener2(ConfigFieldLocks locks, h.h_2 dialog, ArrayList items, List firstList, List secondList, InputPairBinding inputBinding, ProfileFormBinding profileBinding, ConfigEditState editState, y3.s_2 firstRef, y3.s_2 secondRef, y3.s_2 thirdRef, y3.s_2 fourthRef, ConfigFragment fragment, boolean editMode) {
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
        h.h_2 shownDialog = this.dialog;
        // Every captured value is passed unchanged to XrayFormListener, which is attached to
        // shownDialog.l.i. This only happens once the dialog has been shown.
        shownDialog.l.i.setOnClickListener(new XrayFormListener(this.locks, shownDialog, this.items, this.firstList, this.secondList, this.inputBinding, this.profileBinding, this.editState, this.firstRef, this.secondRef, this.thirdRef, this.fourthRef, this.fragment, this.editMode));
    }
}
