/*
 * Hosts the payload editor screen. It binds the layout by hand, wires the save and manage buttons
 * to PayloadButtonClickListener, and starts two coroutines on the view's lifecycle scope once the
 * view exists. saveTemplate turns the dialog's name field and the editor text into a
 * PayloadTemplate whose name is unique regardless of case, and an update reuses the old id and
 * creation time. The binding exists only between onCreateView and onDestroyView. On pause, the
 * editor text is stored as a PayloadDraft, with the selected template's id only if the text still
 * matches that template.
 */
package app.actions;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.lifecycle.c0_2;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.button.MaterialButton;
import com.braroro.app.R;
import com.braroro.app.data.model.PayloadDraft;
import com.braroro.app.data.model.PayloadTemplate;

import app.AppServices;
import databinding.FragmentPayloadBinding;
import app.ui.binding.ResultUtils;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import kotlin.collections.CollectionsKt;


import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public final class PayloadFragment extends Fragment {
   /**
    * Set in onCreateView and cleared in onDestroyView. Code that may run without a view reads this
    * field directly instead of calling getBinding.
    */
   public FragmentPayloadBinding binding;
   /**
    * A raw list of PayloadTemplate, read by the click listener and by saveTemplate. It starts as
    * an empty list, and nothing in this class adds to it.
    */
   public List templates;
   /**
    * The last chosen template, or null. It decides whether Update is offered, which id and
    * creation time an update keeps, and which id goes into the draft.
    */
   public PayloadTemplate selectedTemplate;

   public PayloadFragment() {
      this.templates = CollectionsKt.emptyList();
   }

   @Override
   public final void onViewCreated(View view, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(view, "view");
      ((MaterialButton)this.getBinding().saveTemplateButton).setOnClickListener(new PayloadButtonClickListener(this, 0));
      ((MaterialButton)this.getBinding().manageTemplatesButton).setOnClickListener(new PayloadButtonClickListener(this, 1));
      // Both coroutines run on the view lifecycle's scope, so they are cancelled when the view is
      // destroyed, which matches the lifetime of the binding.
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new c0_2(this, null, 2));
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ConfigValidationContinuation(this, null, 1));
   }

   public FragmentPayloadBinding getBinding() {
      FragmentPayloadBinding current = this.binding;
      if (current == null) {
         // Thrown when called before onCreateView or after onDestroyView.
         throw new IllegalArgumentException("Required value was null.");
      } else {
         return current;
      }
   }

   public void saveTemplate(EditText input, boolean update) {
      PayloadTemplate existing = this.selectedTemplate;
      // Only an update of a selected template other than the built-in one keeps existing. A
      // save-new request or the built-in id drops it, so a new id and timestamp are made.
      if (existing == null || !update || Intrinsics.areEqual(existing.getId(), "built-in-http-host")) {
         existing = null;
      }

      Editable inputText = input.getText();
      String raw;
      String name;
      // Null input text becomes an empty name and then the default name, so an empty field still
      // saves.
      if (inputText != null && (raw = inputText.toString()) != null) {
         name = StringsKt.trim((CharSequence) raw).toString();
      } else {
         name = null;
      }

      if (name == null) {
         name = "";
      }

      if (StringsKt.isBlank(name)) {
         name = this.getString(R.string.payload_default_template_name);
         Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
      }

      // Every template except the one being overwritten
      Iterable all = this.templates;
      ArrayList others = new ArrayList();
      for (Object item : all) {
         if (!Intrinsics.areEqual(((PayloadTemplate)item).getId(), existing != null ? existing.getId() : null)) {
            others.add(item);
         }
      }

      // The name is trimmed again because the default name comes from resources. If the result is
      // still blank, it falls back to the literal "Payload Template".
      String templateName = StringsKt.trim((CharSequence) name).toString();
      if (StringsKt.isBlank(templateName)) {
         templateName = "Payload Template";
      }

      // These are the lowercased names of the other templates. During an update the template's own
      // old name is left out, so keeping the same name does not count as a clash.
      ArrayList lowerNames = new ArrayList(CollectionsKt.collectionSizeOrDefault(others, 10));
      int size = others.size();
      int index = 0;
      while (index < size) {
         Object item = others.get(index);
         index++;
         // Locale.ROOT keeps the case-insensitive comparison the same on every device locale, for
         // example around the Turkish dotted i.
         String lower = ((PayloadTemplate)item).getName().toLowerCase(Locale.ROOT);
         Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
         lowerNames.add(lower);
      }

      Set taken = CollectionsKt.toSet(lowerNames);
      String lowerName = templateName.toLowerCase(Locale.ROOT);
      Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
      // Example: taken holds "login" and "login (2)" and the name is "Login (2)". Stripping the
      // suffix gives "Login". Candidate "login (2)" is taken and "login (3)" is free, so the saved
      // name is "Login (3)".
      if (taken.contains(lowerName)) {
         // Drop an existing " (n)" suffix and append the first free number
         Pattern pattern = Pattern.compile(" \\(\\d+\\)$");
         Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
         String baseName = pattern.matcher(templateName).replaceAll("");
         Intrinsics.checkNotNullExpressionValue(baseName, "replaceAll(...)");
         // Numbering starts at 2. The loop always ends because taken is a finite set.
         int suffix = 2;
         while (true) {
            String candidate = (baseName + " (" + suffix + ")").toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(candidate, "toLowerCase(...)");
            if (!taken.contains(candidate)) {
               break;
            }

            ++suffix;
         }

         // The suffix is added to the base name with its original casing; only the lookup uses
         // lowercase.
         templateName = baseName + " (" + suffix + ")";
      }

      String id;
      // An update keeps its id so the stored template is replaced. A new save gets a random UUID
      // string.
      if (existing == null || (id = existing.getId()) == null) {
         id = UUID.randomUUID().toString();
         Intrinsics.checkNotNullExpressionValue(id, "toString(...)");
      }

      Editable payloadText = ((EditText)this.getBinding().payloadEditor).getText();
      String payload;
      if (payloadText != null) {
         payload = payloadText.toString();
      } else {
         payload = null;
      }

      String content = payload == null ? "" : payload;
      long createdAt;
      // createdAt is kept across updates; only new templates take the current time in
      // milliseconds.
      if (existing != null) {
         createdAt = existing.getCreatedAt();
      } else {
         createdAt = System.currentTimeMillis();
      }

      PayloadTemplate template = new PayloadTemplate(id, templateName, content, createdAt);
      // The new template, the fragment, the replaced template and the final name go into a
      // ConfigStep. A SaveErrorContinuation launched on the view lifecycle scope then runs that
      // step.
      ConfigStep step = new ConfigStep(template, this, existing, templateName, null);
      BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.getViewLifecycleOwner()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SaveErrorContinuation(step, true, this, null));
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // attachToRoot is false because the fragment returns the root view itself.
      View view = inflater.inflate(R.layout.fragment_payload, container, false);
      // missingId always holds the id of the view looked up next, so when a lookup returns null
      // the exception below names that exact view.
      int missingId = R.id.manageTemplatesButton;
      MaterialButton manageButton = (MaterialButton)ResultUtils.findChildViewById(view, R.id.manageTemplatesButton);
      if (manageButton != null) {
         missingId = R.id.payloadEditor;
         EditText editor = (EditText)ResultUtils.findChildViewById(view, R.id.payloadEditor);
         if (editor != null) {
            missingId = R.id.saveTemplateButton;
            MaterialButton saveButton = (MaterialButton)ResultUtils.findChildViewById(view, R.id.saveTemplateButton);
            if (saveButton != null) {
               this.binding = new FragmentPayloadBinding((ScrollView)view, manageButton, editor, saveButton);
               ScrollView root = (ScrollView)this.getBinding().root;
               Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
               return root;
            }
         }
      }

      String resourceName = view.getResources().getResourceName(missingId);
      // Lookups run in the order manage button, editor, save button, so the first missing one is
      // the one reported. No partial binding is ever stored.
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   @Override
   public final void onDestroyView() {
      // Clearing the field drops the fragment's reference to the destroyed view tree, and
      // getBinding throws from here on.
      this.binding = null;
      super.onDestroyView();
   }

   @Override
   public final void onPause() {
      // Reads the nullable field because onPause can run when no binding exists; in that case no
      // draft is saved.
      FragmentPayloadBinding current = this.binding;
      if (current != null) {
         Editable text = ((EditText)current.payloadEditor).getText();
         String payload;
         if (text != null) {
            payload = text.toString();
         } else {
            payload = null;
         }

         if (payload == null) {
            payload = "";
         }

         String templateId;
         // Keep the template id only while the editor still holds that template's payload
         resolveId: {
            PayloadTemplate selected = this.selectedTemplate;
            if (selected != null) {
               // Example: template payload "GET /" and editor text "GET /x" differ, so the draft
               // gets a null id. Identical text keeps the template id.
               if (!Intrinsics.areEqual(selected.getPayload(), payload)) {
                  selected = null;
               }

               if (selected != null) {
                  templateId = selected.getId();
                  break resolveId;
               }
            }

            templateId = null;
         }

         PayloadDraft payloadDraft = new PayloadDraft(payload, templateId);
         // Launched on AppServices.appScope rather than the view lifecycle scope, so this work is
         // not tied to the view that is about to go away.
         BuildersKt.launch(AppServices.appScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ConfigValidationContinuation(payloadDraft, null, 0));
      }

      super.onPause();
   }
}
