/*
 * Handles a click in the template choice dialog for one PayloadFragment and one PayloadTemplate,
 * both fixed at construction. Choice 0 makes the template the fragment's selected one, copies its
 * payload into the editor, starts a background draft save and shows a short toast. Every other
 * index starts the ActionContinuation job instead. Both jobs run in the fragment's view lifecycle
 * scope, so they are cancelled when its view is destroyed.
 */
package app.actions;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.braroro.app.MainActivity;
import com.braroro.app.R;
import com.braroro.app.data.model.PayloadTemplate;

import app.ActivityContext;

/**
 * Load (index 0) or delete a payload template from the template list (kind 1 of
 * ActionDialogClickListener before).
 */
public final class TemplateChoiceClickListener implements DialogInterface.OnClickListener {
    public final PayloadFragment owner;
    public final PayloadTemplate template;

    public TemplateChoiceClickListener(PayloadFragment owner, PayloadTemplate template) {
        this.owner = owner;
        this.template = template;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PayloadFragment payloadFragment = this.owner;
        PayloadTemplate template = this.template;
        // Only index 0 takes the loading path; 1 or any other value falls through to the job at
        // the end.
        if (which == 0) {
            payloadFragment.selectedTemplate = template;
            ((EditText) payloadFragment.getBinding().payloadEditor).setText(template.getPayload());
            kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(payloadFragment.getViewLifecycleOwner()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new SaveErrorContinuation(new DraftSaveContinuation(template, null, 0), false, payloadFragment, null));
            androidx.fragment.app.FragmentActivity host = payloadFragment.getActivity();
            // The toast needs the host to be an ActivityContext; without one the template still
            // loads, just silently. Toast length 0 is Toast.LENGTH_SHORT.
            ActivityContext activityContext = host instanceof ActivityContext ? (ActivityContext) host : null;
            if (activityContext != null) {
                String string = payloadFragment.getString(R.string.payload_template_loaded);
                Toast.makeText((MainActivity) activityContext, string, 0).show();
                return;
            }
            return;
        }
        // Passes true where the load path passes false to SaveErrorContinuation, with the same
        // fragment.
        kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(payloadFragment.getViewLifecycleOwner()), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new SaveErrorContinuation(new ActionContinuation(template, payloadFragment, null, 0), true, payloadFragment, null));
        return;
    }
}
