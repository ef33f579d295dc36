/*
 * Reports an attempt to reuse a fragment under a previous ID. reportReuse builds a
 * FragmentException naming the fragment and that ID, hands it to logReuse, and then walks the
 * fragment's parent chain through walkParents. The exception is only passed along here and is
 * never thrown, and the only thing done with walkParents' result is a getClass call.
 */
package app.fragment;

import y0.i0_2;
import y0.t_2;

import y3.j;

public abstract class FragmentHelper {
    public static final FragmentPolicy NONE = FragmentPolicy.DEFAULT;

    // Visits the fragment and each of its parents; the default policy is always returned.
    public static FragmentPolicy walkParents(t_2 fragment) {
        // Follows field C from each fragment to the next and stops at the first null. A null
        // argument skips the loop and still returns NONE.
        for (; fragment != null; fragment = fragment.C) {
            if (fragment.p()) {
                fragment.i();
            }
        }
        return NONE;
    }

    public static final void reportReuse(t_2 fragment, String previousFragmentId) {
        j.e(previousFragmentId, "previousFragmentId");
        logReuse(new FragmentException(fragment, "Attempting to reuse fragment " + fragment + " with previous ID " + previousFragmentId));
        walkParents(fragment).getClass();
    }

    public static void logReuse(FragmentException fragmentException) {
        if (i0_2.I(3)) {
            fragmentException.fragment.getClass();
        }
    }
}
