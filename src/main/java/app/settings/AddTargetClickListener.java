/*
 * Validates and adds a ping target from the add-target dialog. The text is trimmed and then
 * checked in two steps: first by parseAutoPingTarget, then against the fragment's pingTargets list
 * ignoring case. Either failure shows an error, moves focus back to the field and returns, so the
 * dialog stays open. On success the target is appended to the list, the spinner is refreshed if
 * the view still exists, a toast confirms the add and the dialog is dismissed.
 */
package app.settings;

import android.text.Editable;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.braroro.app.R;


import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * Save button of the add-ping-target dialog (kind 1 of app.tunnel.ui.ActionMenuClickListener,
 * which hands this case over). On any rejection the dialog stays open with an error on the field.
 */
public final class AddTargetClickListener implements View.OnClickListener {
    public final TextInputEditText editText;
    public final SettingsFragment fragment;
    public final AlertDialog dialog;

    public AddTargetClickListener(TextInputEditText editText, SettingsFragment fragment, AlertDialog dialog) {
        this.editText = editText;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        int index = 0;
        boolean targetExists = false;
            TextInputEditText textInputEditText = this.editText;
            SettingsFragment settingsFragment = this.fragment;
            ArrayList<String> arrayList = settingsFragment.pingTargets;
            androidx.appcompat.app.AlertDialog appDialog_1 = this.dialog;
                            // A null Editable or a null string becomes "", and it goes through the
                            // same parse check as any other text.
                            Editable text = textInputEditText.getText();
            String target = null;
            if (text != null) {
                String textValue = text.toString();
                if (textValue != null) {
                    target = kotlin.text.StringsKt.trim((CharSequence) textValue).toString();
                }
            }
            if (target == null) {
                target = "";
            }
            // A null result from the parser is the invalid case.
            if (util.AutoPingTargets.parseAutoPingTarget(target) == null) {
                String pingTargetInvalidText = settingsFragment.getString(R.string.settings_auto_ping_target_invalid);
                Intrinsics.checkNotNullExpressionValue(pingTargetInvalidText, "getString(...)");
                // A TextInputEditText usually sits inside an inner frame of its TextInputLayout,
                // not directly in it. So ancestors are walked upward until a TextInputLayout is
                // found or the chain ends at null.
                ViewParent parent = textInputEditText.getParent();
                while (true) {
                    if (parent == null) {
                        break;
                    } else if (parent instanceof TextInputLayout) {
                        break;
                    } else {
                        parent = parent.getParent();
                    }
                }
                TextInputLayout textInputLayout = parent instanceof TextInputLayout ? (TextInputLayout) parent : null;
                // The error goes on the layout when one was found. Otherwise the edit text shows
                // it itself.
                if (textInputLayout != null) {
                    textInputLayout.setError(pingTargetInvalidText);
                } else {
                    textInputEditText.setError(pingTargetInvalidText);
                }
                textInputEditText.requestFocus();
                // Returning without dismiss keeps the dialog open so the user can correct the
                // entry.
                return;
            }
            if (arrayList == null || !arrayList.isEmpty()) {
                int size = arrayList.size();
                while (true) {
                    if (index >= size) {
                        break;
                    } else if (kotlin.text.StringsKt.equals(arrayList.get(index), target, true)) {
                        targetExists = true;
                        break;
                    } else {
                        index++;
                    }
                }
            }
            if (targetExists) {
                String pingTargetExistsText = settingsFragment.getString(R.string.settings_auto_ping_target_exists);
                Intrinsics.checkNotNullExpressionValue(pingTargetExistsText, "getString(...)");
                // Same ancestor search as for the invalid case, this time showing the
                // already-exists message.
                ViewParent parent2 = textInputEditText.getParent();
                while (true) {
                    if (parent2 == null) {
                        break;
                    } else if (parent2 instanceof TextInputLayout) {
                        break;
                    } else {
                        parent2 = parent2.getParent();
                    }
                }
                TextInputLayout textInputLayout2 = parent2 instanceof TextInputLayout ? (TextInputLayout) parent2 : null;
                if (textInputLayout2 != null) {
                    textInputLayout2.setError(pingTargetExistsText);
                } else {
                    textInputEditText.setError(pingTargetExistsText);
                }
                textInputEditText.requestFocus();
                return;
            }
            // The list is changed before the spinner update, so the refreshed spinner can include
            // and select the new target.
            arrayList.add(target);
            // A null binding means the view is gone. The target is still kept in the list, but no
            // views are touched.
            if (settingsFragment.binding != null) {
                settingsFragment.updatePingTargetSpinner(target);
            }
            final String pingTargetAddedText = settingsFragment.getString(R.string.settings_auto_ping_target_added);
            Intrinsics.checkNotNullExpressionValue(pingTargetAddedText, "getString(...)");
            settingsFragment.showToast(pingTargetAddedText);
            // The dialog is dismissed only after a target passes both checks and has been added.
            appDialog_1.dismiss();
            return;
    }
}
