/*
 * Immutable pair of a transport label and an integer rank. Equality and hashing use both fields,
 * so two labels with the same text but different ranks are distinct values.
 */
package app.tunnel;

public final class TransportLabel {
    public final String label;
    public final int rank;

    public TransportLabel(String str, int rank) {
        this.label = str;
        this.rank = rank;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TransportLabel)) {
            return false;
        }
        TransportLabel transportLabel = (TransportLabel) obj;
        // The label is dereferenced directly, so equality assumes it is non-null.
        if (this.label.equals(transportLabel.label) && this.rank == transportLabel.rank) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The label hash is multiplied by 31 before the rank is added, so ("a", 1) and ("a", 2)
        // hash to adjacent values.
        return (this.label.hashCode() * 31) + Integer.hashCode(this.rank);
    }

    @Override
    public final String toString() {
        return "TransportLabel(label=" + this.label + ", rank=" + this.rank + ')';
    }
}
