package app.ui.binding;

import android.content.Context;
import android.view.View;

import androidx.datastore.preferences.PreferenceDataStoreFile;

import androidx.viewbinding.ViewBindings;

import java.io.File;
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

    /**
     * The file of the app's preferences store (DataStores.NAME, "app_data"). AppServices keeps it in
     * AppPaths.baseDir, where the store's corruption handler finds it.
     */
    public static File baseDirFor(Context context) {
        return PreferenceDataStoreFile.preferencesDataStoreFile(context, "app_data");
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
