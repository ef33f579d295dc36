/*
 * An immutable value that pairs a ping method with two int values, label and hint, with equality
 * and hashing over all three fields. The settings screen finds an option by its method field to
 * choose a spinner position, and reads the method back when it saves.
 */
package app.settings;

import com.braroro.app.data.model.AutoPingMethod;

import app.diagnostics.AppUtilsKt;

import kotlin.jvm.internal.Intrinsics;

public final class AutoPingMethodOption {
    public final int hint;
    public final AutoPingMethod method;
    public final int label;

    public AutoPingMethodOption(AutoPingMethod method, int label, int hint) {
        Intrinsics.checkNotNullParameter(method, "method");
        this.method = method;
        this.label = label;
        this.hint = hint;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AutoPingMethodOption)) {
            return false;
        }
        AutoPingMethodOption autoPingMethodOption = (AutoPingMethodOption) other;
        return this.method == autoPingMethodOption.method && this.label == autoPingMethodOption.label && this.hint == autoPingMethodOption.hint;
    }

    /**
     * Starts from the method's hash times 31, folds in label through hashWithInt, then adds hint's
     * hash. Because equals compares the same three fields, equal options always hash alike.
     */
    @Override
    public final int hashCode() {
        int result = this.method.hashCode() * 31;
        result = AppUtilsKt.hashWithInt(this.label, result, 31);
        return Integer.hashCode(this.hint) + result;
    }

    @Override
    public final String toString() {
        return "AutoPingMethodOption(method=" + this.method + ", label=" + this.label + ", hint=" + this.hint + ")";
    }
}
