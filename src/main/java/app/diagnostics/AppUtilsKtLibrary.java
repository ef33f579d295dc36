/*
 * Stand-alone static helpers with no shared state: view state changes against a container, int
 * sums, a map insert of a converted value, a null-parameter exception that names its caller, and
 * release of resources chosen by runtime type. None of them calls another, so each can be changed
 * on its own.
 */
package app.diagnostics;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.datastore.preferences.protobuf.m_2;

import com.google.android.material.textfield.TextInputLayout;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import q0.i;

import x4.b0_2;

import y0.i0_2;

import y3.Intrinsics;

import app.ui.config.ConfigFragment;

/**
 * Library bodies the shrinker merged into AppUtilsKt (fragment's special-effects view state,
 * protobuf size sums, kotlinx.serialization's JsonObject builder put, Intrinsics' null-parameter
 * throw, kotlin's closeFinally). Nothing in the app calls them; they stay out of the build.
 */
public abstract class AppUtilsKtLibrary {
    // Ordinal 0 detaches the view, 1 attaches and shows it, 2 sets it GONE, 3 sets it INVISIBLE
    public static final void applyVisibility(int state, View view, ViewGroup viewGroup) {
        Intrinsics.e(view, "view");
        Intrinsics.e(viewGroup, "container");
        // The ordinal comes from i.a; an ordinal outside 0 to 3 changes nothing.
        int ordinal = i.a(state);
        ViewGroup parentGroup = null;
        if (ordinal != 0) {
            if (ordinal == 1) {
                if (i0_2.I(2)) {
                    view.toString();
                }
                ViewParent parent = view.getParent();
                // The view is added only when it has no ViewGroup parent, since addView throws
                // IllegalStateException for a child that already has one; a view already attached
                // elsewhere is just made visible there.
                if ((parent instanceof ViewGroup ? (ViewGroup) parent : parentGroup) == null) {
                    if (i0_2.I(2)) {
                        view.toString();
                        viewGroup.toString();
                    }
                    viewGroup.addView(view);
                }
                view.setVisibility(0);
                return;
            }
            if (ordinal == 2) {
                if (i0_2.I(2)) {
                    view.toString();
                }
                view.setVisibility(8);
                return;
            }
            if (ordinal == 3) {
                if (i0_2.I(2)) {
                    view.toString();
                }
                view.setVisibility(4);
                return;
            }
        } else {
            // For ordinal 0, a view with no ViewGroup parent has nothing to be removed from, and
            // the call returns without change.
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                parentGroup = (ViewGroup) parent;
            }
            if (parentGroup != null) {
                if (i0_2.I(2)) {
                    view.toString();
                    parentGroup.toString();
                }
                parentGroup.removeView(view);
            }
        }
    }

    /**
     * Int arithmetic wraps silently, e.g. if m_2.s gives Integer.MAX_VALUE, adding 1 and 0 yields
     * Integer.MIN_VALUE.
     */
    public static int sumThree(int addend, int second, int third) {
        return m_2.s(addend) + second + third;
    }

    public static int sumFour(int a, int second, int third, int fourth) {
        return m_2.t(a) + second + third + fourth;
    }

    /**
     * Returns the value previously stored under path, or null if there was none; the converted
     * element is checked non-null under the name passed as toConvert before it is stored.
     */
    public static Object putConverted(String value, String toConvert, LinkedHashMap self, String path) {
        b0_2 element = x4.m_2.b(value);
        Intrinsics.e(element, toConvert);
        return self.put(path, element);
    }

    public static void throwParameterNullException(int index, String message) {
        // Any index other than 0 returns without throwing.
        if (index == 0) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String intrinsicsName = Intrinsics.class.getName();
            int position = 0;
            // Skip to the first Intrinsics frame, then past all of them to reach the caller
            while (!stackTrace[position].getClassName().equals(intrinsicsName)) {
                position++;
            }
            while (stackTrace[position].getClassName().equals(intrinsicsName)) {
                position++;
            }
            // Example: with frames getStackTrace, throwParameterNullException, two Intrinsics
            // frames, then Caller.m, the first loop stops at the first Intrinsics frame and the
            // second at Caller.m, so the message names "method Caller.m".
            StackTraceElement caller = stackTrace[position];
            NullPointerException exception = new NullPointerException("Parameter specified as non-null is null: method "
                    + caller.getClassName() + "." + caller.getMethodName() + ", parameter " + message);
            Intrinsics.g(exception, Intrinsics.class.getName());
            throw exception;
        }
    }

    public static void closeResource(AutoCloseable autoCloseable) throws Exception {
        if (autoCloseable instanceof AutoCloseable) {
            autoCloseable.close();
            return;
        }
        if (autoCloseable instanceof ExecutorService) {
            // The shared common pool is never shut down, and an executor that has already
            // terminated is left alone.
            if (autoCloseable != ForkJoinPool.commonPool() && !((ExecutorService)autoCloseable).isTerminated()) {
                ((ExecutorService)autoCloseable).shutdown();
                boolean interrupted = false;
                boolean terminated = false;
                // Waits in one-day slices until the executor terminates. The first interrupt
                // escalates to shutdownNow; later ones are ignored so the wait still completes.
                while (!terminated) {
                    try {
                        terminated = ((ExecutorService)autoCloseable).awaitTermination(1L, TimeUnit.DAYS);
                    } catch (InterruptedException ignored) {
                        if (interrupted) continue;
                        ((ExecutorService)autoCloseable).shutdownNow();
                        interrupted = true;
                    }
                }
                // The interrupt swallowed while waiting is restored so the caller can still see
                // it.
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            return;
        }
        if (autoCloseable instanceof TypedArray) {
            ((TypedArray)autoCloseable).recycle();
            return;
        }
        if (autoCloseable instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever)autoCloseable).release();
            return;
        }
        if (autoCloseable instanceof MediaDrm) {
            ((MediaDrm)autoCloseable).release();
            return;
        }
        // Reached by a null argument, which fails every instanceof test above.
        throw new IllegalArgumentException();
    }

    /**
     * Returns normally only for null; any object throws ClassCastException.
     */
    public static void requireNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

}
