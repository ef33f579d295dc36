/*
 * Called with the password the user entered. It reads the value in valueRef and both check boxes
 * at that moment, not at construction, and passes them with the locks and the password to
 * ConfigExporter.exportOrSave.
 */
package app.ui.config;

import android.widget.CheckBox;

import com.braroro.app.data.model.ConfigFieldLocks;

public final class PasswordCallback implements kotlin.jvm.functions.Function1 {
    public final CheckBox firstCheck;
    public final ConfigExporter handler;
    public final ConfigFieldLocks locks;
    public final CheckBox secondCheck;
    public final kotlin.jvm.internal.Ref.ObjectRef valueRef;

    public PasswordCallback(ConfigExporter configExporter, ConfigFieldLocks configFieldLocks, kotlin.jvm.internal.Ref.ObjectRef valueRef, CheckBox checkBox, CheckBox checkBox2) {
        this.handler = configExporter;
        this.locks = configFieldLocks;
        this.valueRef = valueRef;
        this.firstCheck = checkBox;
        this.secondCheck = checkBox2;
    }

    @Override
    public final Object invoke(Object obj) {
        char[] password = (char[]) obj;
        // A null password is rejected before any export work begins.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(password, "password");
        Object value = this.valueRef.element;
        Boolean first = this.firstCheck.isChecked();
        Boolean second = this.secondCheck.isChecked();
        this.handler.exportOrSave(this.locks, value, first, second, password);
        // Returns Unit, as Function1 callers expect.
        return kotlin.Unit.INSTANCE;
    }
}
