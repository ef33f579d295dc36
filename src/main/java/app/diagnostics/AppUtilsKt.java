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
 * Maps each ordinal to a view change. Ordinals above 3 change nothing.
 */
public abstract class AppUtilsKt {
    // Ordinal 0 detaches the view, 1 attaches and shows it, 2 sets it GONE, 3 sets it INVISIBLE
    public static final void applyVisibility(int state, View view, ViewGroup viewGroup) {
        Intrinsics.e(view, "view");
        Intrinsics.e(viewGroup, "container");
        int ordinal = i.a(state);
        ViewGroup parentGroup = null;
        if (ordinal != 0) {
            if (ordinal == 1) {
                if (i0_2.I(2)) {
                    view.toString();
                }
                ViewParent parent = view.getParent();
                // Adds the view only when it has no ViewGroup parent. A view that is already
                // attached, even to a different group, is shown in place, because addView rejects
                // a child that still has a parent.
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
            // Removes the view from its own parent, which may not be the container. A view that is
            // already detached is left alone.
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

    public static int sumThree(int addend, int second, int third) {
        return m_2.s(addend) + second + third;
    }

    public static int sumFour(int a, int second, int third, int fourth) {
        return m_2.t(a) + second + third + fourth;
    }

    /**
     * Int arithmetic wraps on overflow. For example, a hashCode of 5 with prime 31 and factor 17
     * gives (5 + 31) * 17 = 612.
     */
    public static int hashScaled(String text, int prime, int factor) {
        return (text.hashCode() + prime) * factor;
    }

    /**
     * Returns the value previously stored at path, or null if there was none. Replacing an
     * existing key keeps its original place in the LinkedHashMap order.
     */
    public static Object putConverted(String value, String toConvert, LinkedHashMap self, String path) {
        b0_2 element = x4.m_2.b(value);
        Intrinsics.e(element, toConvert);
        return self.put(path, element);
    }

    /**
     * A null format is rendered as "null". For example, "n=" with 7 gives "n=7".
     */
    public static String concatWithInt(int value, String format) {
        return format + value;
    }

    public static String concatWithIntAndString(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String concatMixed(String label, int first, String middle, int second) {
        return label + first + middle + second;
    }

    public static String concatStrings(String prefix, String suffix) {
        return prefix + suffix;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Mutates the builder and returns its whole content, including anything appended earlier.
     */
    public static String appendTwo(StringBuilder self, String first, String second) {
        self.append(first);
        self.append(second);
        return self.toString();
    }

    /**
     * Only index 0 throws. Any other index returns without doing anything.
     */
    public static void throwParameterNullException(int index, String message) {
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
            StackTraceElement caller = stackTrace[position];
            NullPointerException exception = new NullPointerException("Parameter specified as non-null is null: method "
                    + caller.getClassName() + "." + caller.getMethodName() + ", parameter " + message);
            Intrinsics.g(exception, Intrinsics.class.getName());
            throw exception;
        }
    }

    public static void setTextFromResource(DiagnosticsFragment fragment, int stringRes, String resName, TextView statusColor, int viewId) {
        String value = fragment.k(stringRes);
        Intrinsics.d(value, resName);
        DiagnosticsFragment self = fragment;
        String value2 = value;
        TextView view = statusColor;
        self.setStatusText(view, value2, viewId);
    }

    /**
     * A null argument matches no branch and ends in IllegalArgumentException.
     */
    public static void closeResource(AutoCloseable autoCloseable) throws Exception {
        if (autoCloseable instanceof AutoCloseable) {
            autoCloseable.close();
            return;
        }
        if (autoCloseable instanceof ExecutorService) {
            // The common pool is never shut down, and a pool that has already terminated is
            // skipped.
            if (autoCloseable != ForkJoinPool.commonPool() && !((ExecutorService)autoCloseable).isTerminated()) {
                ((ExecutorService)autoCloseable).shutdown();
                boolean interrupted = false;
                boolean terminated = false;
                while (!terminated) {
                    try {
                        // Waits in one-day slices until termination. The first interrupt escalates
                        // to shutdownNow, and later interrupts keep waiting.
                        terminated = ((ExecutorService)autoCloseable).awaitTermination(1L, TimeUnit.DAYS);
                    } catch (InterruptedException ignored) {
                        if (interrupted) continue;
                        ((ExecutorService)autoCloseable).shutdownNow();
                        interrupted = true;
                    }
                }
                // Restores the interrupt flag that the loop swallowed, so callers still see it.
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
        throw new IllegalArgumentException();
    }

    /**
     * Null passes. Any other value throws ClassCastException.
     */
    public static void requireNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

    public static void setErrorFromResource(ConfigFragment configFragment, int message, String resName, TextInputLayout inputLayout) {
        String value = configFragment.k(message);
        Intrinsics.d(value, resName);
        TextInputLayout layout = inputLayout;
        String errorMessage = value;
        layout.setError(errorMessage);
    }

    /**
     * Integer.hashCode returns the int itself. For example, base 2, self 3 and multiplier 31 give
     * (2 + 3) * 31 = 155.
     */
    public static int hashWithInt(int base, int self, int multiplier) {
        return (Integer.hashCode(base) + self) * multiplier;
    }
}
