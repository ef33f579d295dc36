/*
 * Dialog button handler that copies the text field's current contents into a char array. It then
 * launches a coroutine in the activity's lifecycle scope, passing the dialog title, that array and
 * the activity.
 */
package app;

import android.content.DialogInterface;
import android.text.Editable;

import androidx.lifecycle.d0_2;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.textfield.TextInputEditText;
import com.braroro.app.MainActivity;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String title;
    public final TextInputEditText input;

    public DialogConfirmListener(MainActivity context, String dialogTitle, TextInputEditText textInput) {
        this.activity = context;
        this.title = dialogTitle;
        this.input = textInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int[] navIds = MainActivity.NAV_IDS;
        // The which argument is not checked, so every button wired to this listener starts the
        // same work.
        Editable text = this.input.getText();
        // passphrase stays null when the field has no text object, and the coroutine is still
        // launched, with null.
        char[] passphrase = null;
        if (text != null) {
            CharSequence chars = (CharSequence) text;
            String value = chars.toString();
            if (value != null) {
                passphrase = value.toCharArray();
            }
        }

        MainActivity owner = this.activity;
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(owner), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new d0_2(this.title, passphrase, owner, null, 3));
    }
}
