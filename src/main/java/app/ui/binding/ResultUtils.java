package app.ui.binding;

import android.view.View;

import androidx.viewbinding.ViewBindings;

import java.util.Collections;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;

/**
 * Small helpers the Java files share: Kotlin Result values (a failure is a Result.Failure, a
 * success the plain value), lazy values and view lookups.
 */
public final class ResultUtils {
    private ResultUtils() {
    }

    public static Object createFailure(Throwable error) {
        return ResultKt.createFailure(error);
    }

    public static void throwOnFailure(Object result) {
        ResultKt.throwOnFailure(result);
    }

    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }

    public static <T> Lazy<T> lazy(LazyThreadSafetyMode mode, Function0<? extends T> initializer) {
        return LazyKt.lazy(mode, initializer);
    }

    public static <T> List<T> singletonList(T element) {
        return Collections.singletonList(element);
    }

    public static <T extends View> T findChildViewById(View rootView, int id) {
        return ViewBindings.findChildViewById(rootView, id);
    }
}
