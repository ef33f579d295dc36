/*
 * Pairs a validity flag with a list of errors. Equality compares both. The hash is 31 times
 * Boolean.hashCode(valid) plus the list hash; for example, valid with an empty list gives 1231 *
 * 31 + 1 = 38162.
 */
package app.tunnel;

import java.util.ArrayList;

public final class ValidationResult {
    public final boolean valid;
    public final ArrayList errors;

    public ValidationResult(ArrayList errors, boolean valid) {
        this.valid = valid;
        this.errors = errors;
    }

    @Override
    public final boolean equals(Object object) {
        if (this != object) {
            if (object instanceof ValidationResult) {
                ValidationResult result = (ValidationResult) object;
                // List equality checks elements in order, so the same errors in a different order
                // are unequal.
                return this.valid == result.valid && this.errors.equals(result.errors);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.errors.hashCode() + (Boolean.hashCode(this.valid) * 31);
    }

    @Override
    public final String toString() {
        return "ValidationResult(valid=" + this.valid + ", errors=" + this.errors + ")";
    }
}
