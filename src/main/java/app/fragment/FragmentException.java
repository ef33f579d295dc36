package app.fragment;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

/**
 * Carries the fragment involved, so a logger can read it without parsing the message.
 */
public final class FragmentException extends RuntimeException {
    public final Fragment fragment;

    public FragmentException(Fragment fragment, String message) {
        super(message);
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        this.fragment = fragment;
    }
}
