/*
 * Function0 whose mode selects one of two computations backed by an IntegrityChecker. Mode 0
 * builds the app's package and signing identity from the owner's context and lets any exception
 * propagate. Every other mode asks the owner whether its native libraries are valid and turns any
 * thrown error into false.
 */
package app.config;

import android.content.Context;

import app.ui.binding.ResultUtils;

import kotlin.Result;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class LazyTask implements Function0 {
    public final int mode;
    public final IntegrityChecker owner;

    public LazyTask(IntegrityChecker integrityChecker, int i) {
        this.mode = i;
        this.owner = integrityChecker;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                Context context = owner.context;
                Intrinsics.checkNotNullExpressionValue(context, "appContext");
                return SignatureReader.getAppIdentity(context);
            default:
                IntegrityChecker integrityChecker = owner;
                Object result;
                try {
                    result = integrityChecker.isNativeLibsValid();
                } catch (Throwable th) {
                    // Wrapping the throwable as a Result failure lets the check below map it to
                    // false instead of rethrowing it.
                    result = ResultUtils.createFailure(th);
                }

                // A check that threw counts as invalid.
                Boolean isValid = Boolean.FALSE;
                return (Boolean) (result instanceof Result.Failure ? isValid : result);
        }
    }
}
