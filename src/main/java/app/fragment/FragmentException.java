/*
 * Unchecked exception that carries, in a public final field, the fragment it concerns next to its
 * message.
 */
package app.fragment;

import y0.t_2;

import y3.j;

public final class FragmentException extends RuntimeException {
    public final t_2 fragment;

    public FragmentException(t_2 fragment, String message) {
        super(message);
        j.e(fragment, "fragment");
        this.fragment = fragment;
    }
}
