/*
 * Sends the naming dialog's buttons to PayloadFragment.saveTemplate with the dialog's text field.
 * Action 0 saves a new template, and any other action updates the selected one.
 */
package app.actions;

import android.content.DialogInterface;

import com.google.android.material.textfield.TextInputEditText;

public final class TemplateSaveClickListener implements android.content.DialogInterface.OnClickListener {
   public final int action;
   public final PayloadFragment fragment;
   public final TextInputEditText editText;

   public TemplateSaveClickListener(PayloadFragment fragment, TextInputEditText editText, int action) {
      this.action = action;
      this.fragment = fragment;
      this.editText = editText;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int which) {
      // The which argument is ignored; the action given to the constructor decides.
      switch (this.action) {
         case 0:
            TextInputEditText newInput = this.editText;
            PayloadFragment newTarget = this.fragment;
            newTarget.saveTemplate(newInput, false);
            break;
         default:
            TextInputEditText updateInput = this.editText;
            PayloadFragment updateTarget = this.fragment;
            updateTarget.saveTemplate(updateInput, true);
            break;
      }

   }
}
