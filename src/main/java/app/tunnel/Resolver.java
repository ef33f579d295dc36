/*
 * Pairs a required address string with an optional option string as a value type.
 */
package app.tunnel;

public final class Resolver {
    public final String option;
    public final String address;

    public Resolver(String option, String address) {
        // Only address is required; option may be null and still takes part in equals, where two
        // null options are equal.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(address, "address");
        this.option = option;
        this.address = address;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Resolver) {
                Resolver resolver = (Resolver) obj;
                if (kotlin.jvm.internal.Intrinsics.areEqual(this.option, resolver.option) && kotlin.jvm.internal.Intrinsics.areEqual(this.address, resolver.address)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A null option contributes 0 before the multiplier 31, and then the address hash is
        // added, consistent with equals.
        return this.address.hashCode() + ((this.option == null ? 0 : this.option.hashCode()) * 31);
    }

    @Override
    public final String toString() {
        return "Resolver(option=" + this.option + ", address=" + this.address + ")";
    }
}
