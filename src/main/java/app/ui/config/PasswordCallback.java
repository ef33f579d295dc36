package app.ui.config;

import android.widget.CheckBox;

import com.braroro.app.data.model.ConfigFieldLocks;

/**
 * Once a password is given, hands it to exportOrSave together with the current choice and both
 * checkbox states.
 */
public final class PasswordCallback implements x3.l_2 {
    public final CheckBox firstCheck;
    public final ConfigExporter handler;
    public final ConfigFieldLocks locks;
    public final CheckBox secondCheck;
    public final y3.s_2 valueRef;

    public PasswordCallback(ConfigExporter configExporter, ConfigFieldLocks configFieldLocks, y3.s_2 valueRef, CheckBox checkBox, CheckBox checkBox2) {
        this.handler = configExporter;
        this.locks = configFieldLocks;
        this.valueRef = valueRef;
        this.firstCheck = checkBox;
        this.secondCheck = checkBox2;
    }

    @Override
    public final Object i(Object obj) {
        char[] password = (char[]) obj;
        y3.j.e(password, "password");
        // These values are read when the password arrives, not when the callback was built.
        Object value = this.valueRef.b;
        Boolean first = this.firstCheck.isChecked();
        Boolean second = this.secondCheck.isChecked();
        this.handler.exportOrSave(this.locks, value, first, second, password);
        return k3.u_2.a;
    }
}
