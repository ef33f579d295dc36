package app.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.strictmode.FragmentStrictMode;

import kotlin.jvm.internal.Intrinsics;

public abstract class FragmentHelper {
    public static final FragmentStrictMode.Policy NONE = FragmentStrictMode.Policy.LAX;

    // Visits the fragment and each of its parents; the default policy is always returned.
    public static FragmentStrictMode.Policy walkParents(Fragment fragment) {
        // Follows C until it is null, so a fragment with no parent ends the walk after one step.
        for (; fragment != null; fragment = fragment.getParentFragment()) {
            if (fragment.isAdded()) {
                fragment.getParentFragmentManager();
            }
        }
        return NONE;
    }

    /**
     * Builds the reuse error and only logs it; nothing is thrown, so the caller carries on.
     */
    public static final void reportReuse(Fragment fragment, String previousFragmentId) {
        Intrinsics.checkNotNullParameter(previousFragmentId, "previousFragmentId");
        logReuse(new FragmentException(fragment, "Attempting to reuse fragment " + fragment + " with previous ID " + previousFragmentId));
        walkParents(fragment).getClass();
    }

    /**
     * Work is gated on i0_2.I(3); the exception is never thrown from here.
     */
    public static void logReuse(FragmentException fragmentException) {
        if (FragmentManager.isLoggingEnabled(3)) {
            fragmentException.fragment.getClass();
        }
    }
}
