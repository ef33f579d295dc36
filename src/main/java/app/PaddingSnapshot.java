/*
 * Immutable value holding left, top, right and bottom padding, compared and hashed by all four
 * sides.
 */
package app;

public final class PaddingSnapshot {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public PaddingSnapshot(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Equal only to another PaddingSnapshot whose four sides all match, tested in the order left,
     * top, right, bottom.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof PaddingSnapshot)) {
            return false;
        } else {
            PaddingSnapshot snapshot = (PaddingSnapshot) other;
            if (this.left != snapshot.left) {
                return false;
            } else if (this.top != snapshot.top) {
                return false;
            } else if (this.right != snapshot.right) {
                return false;
            } else {
                return this.bottom == snapshot.bottom;
            }
        }
    }

    /**
     * Folds the sides in the same order with 31 as the multiplier: (1, 2, 3, 4) gives ((31 + 2) *
     * 31 + 3) * 31 + 4 = 31810.
     */
    public final int hashCode() {
        int res = Integer.hashCode(this.left) * 31;
        res = (Integer.hashCode(this.top) + res) * 31;
        res = (Integer.hashCode(this.right) + res) * 31;
        return Integer.hashCode(this.bottom) + res;
    }

    /**
     * Example output: PaddingSnapshot(left=1, top=2, right=3, bottom=4).
     */
    public final String toString() {
        return "PaddingSnapshot(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
    }
}
