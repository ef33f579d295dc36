/*
 * Handles clicks on the two payload screen buttons and picks the behavior by the action code it
 * was built with. Action 0 opens a naming dialog whose buttons pass the text field back to the
 * fragment's saveTemplate through TemplateSaveClickListener. Any other code shows the fragment's
 * templates in a picker. Both paths read the fragment's selectedTemplate and templates fields when
 * the button is pressed, not when the listener was created. When a path cannot go on, it shows a
 * short toast instead.
 */
package app.actions;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.braroro.app.MainActivity;
import com.braroro.app.R;
import com.braroro.app.data.model.PayloadTemplate;

import app.ActivityContext;
import app.dialog.DialogBuilder;
import kotlin.jvm.internal.Intrinsics;
import app.pickers.InputDialogHelper;
import app.session.ConfigDialogClickListener;
import kotlin.text.StringsKt;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class PayloadButtonClickListener implements android.view.View.OnClickListener {
   /**
    * Chooses the branch in onClick: 0 is the save flow and every other value is the template
    * picker. The fragment wires 0 to the save button and 1 to the manage button.
    */
   public final int action;
   public final PayloadFragment fragment;

   public PayloadButtonClickListener(PayloadFragment fragment, int action) {
      this.action = action;
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      int action = this.action;
      PayloadFragment fragment = this.fragment;
      switch (action) {
         case 0: {
            Editable text = ((EditText)fragment.getBinding().payloadEditor).getText();
            // Content made only of spaces or newlines counts as empty, so it falls through to the
            // paste-first toast instead of opening the dialog.
            if (text != null && !StringsKt.isBlank(text)) {
               Context context = fragment.requireContext();
               String hint = fragment.getString(R.string.payload_template_name_hint);
               Intrinsics.checkNotNullExpressionValue(hint, "getString(...)");
               PayloadTemplate selected = fragment.selectedTemplate;
               String name;
               // The name field is prefilled with the selected template's name, so saving again
               // suggests the same name. With nothing selected, or a null name, it uses the
               // default-name string.
               if (selected == null || (name = selected.getName()) == null) {
                  name = fragment.getString(R.string.payload_default_template_name);
                  Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
               }

               TextInputEditText input = InputDialogHelper.createTextInput(context, hint, 16385, name, null);
               DialogBuilder builder = new DialogBuilder(fragment.requireContext());
               builder.setTitleText(R.string.payload_save_template_title);
               builder.setView(InputDialogHelper.wrapInput(fragment.requireContext(), input));
               // The positive button always saves a new template. saveTemplate then gives it a
               // fresh id and makes the name unique.
               builder.setPositiveButtonText(R.string.payload_save_new, new TemplateSaveClickListener(fragment, input, 0));
               builder.setCancelButtonText();
               // Updating is only offered for a saved template, never for the built-in one
               PayloadTemplate current = fragment.selectedTemplate;
               if ((current != null ? current.getId() : null) != null) {
                  PayloadTemplate currentAgain = fragment.selectedTemplate;
                  Object currentId;
                  if (currentAgain != null) {
                     currentId = currentAgain.getId();
                  } else {
                     currentId = null;
                  }

                  if (!Intrinsics.areEqual(currentId, "built-in-http-host")) {
                     TemplateSaveClickListener updateListener = new TemplateSaveClickListener(fragment, input, 1);
                     builder.setNeutralButton(com.braroro.app.R.string.action_update, updateListener);
                  }
               }

               InputDialogHelper.focusInput(builder.create(), input);
               return;
            }

            ActivityContext activity = null;
            FragmentActivity host = fragment.getActivity();
            // The toast appears only when the host activity implements ActivityContext; otherwise
            // the click does nothing.
            if (host instanceof ActivityContext) {
               activity = (ActivityContext)host;
            }

            if (activity != null) {
               String message = fragment.getString(com.braroro.app.R.string.payload_paste_first);
               Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
               Toast.makeText((MainActivity)activity, message, 0).show();
            }
            break;
         }
         default:
            // An empty list is also the starting state, because the fragment begins with an empty
            // templates list.
            if (fragment.templates.isEmpty()) {
               ActivityContext activity = null;
               FragmentActivity host = fragment.getActivity();
               if (host instanceof ActivityContext) {
                  activity = (ActivityContext)host;
               }

               if (activity != null) {
                  String message = fragment.getString(R.string.payload_no_templates_saved);
                  Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                  Toast.makeText((MainActivity)activity, message, 0).show();
               }
            } else {
               DialogBuilder builder = new DialogBuilder(fragment.requireContext());
               builder.setTitleText(R.string.payload_templates_title);
               Iterable templates = fragment.templates;
               // Names keep the order of fragment.templates, so item i in the picker is the
               // template at index i of that list.
               Collection names = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(templates, 10));
               Iterator iterator = templates.iterator();

               while(iterator.hasNext()) {
                  names.add(((PayloadTemplate)iterator.next()).getName());
               }

               CharSequence[] items = (CharSequence[])names.toArray(new String[0]);
               // Item clicks go to a ConfigDialogClickListener built with code 2 and the fragment;
               // the picker itself only shows names.
               ConfigDialogClickListener itemsListener = new ConfigDialogClickListener(2, fragment);
               builder.setItems(items, itemsListener);
               builder.setCancelButtonText();
               builder.show();
            }
      }

   }
}
