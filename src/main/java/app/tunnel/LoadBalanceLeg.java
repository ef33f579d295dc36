/*
 * Holds one leg's id, display label and a function that produces its endpoint. Equality, hash and
 * string form cover all three fields. The endpoint is compared as an object, so equals never
 * invokes it.
 */
package app.tunnel;

import app.diagnostics.AppUtilsKt;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * One member of a Load Balance profile. [endpoint] lazily resolves the host and port the
 * gateway dials for this leg.
 */
public final class LoadBalanceLeg {
    public final String id;
    public final String label;
    public final Function0<Pair<String, Integer>> endpoint;

    public LoadBalanceLeg(String id, String label, Function0<Pair<String, Integer>> endpoint) {
        this.id = id;
        this.label = label;
        this.endpoint = endpoint;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LoadBalanceLeg)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.id, ((LoadBalanceLeg) other).id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, ((LoadBalanceLeg) other).label)) {
            return false;
        }
        return Intrinsics.areEqual(this.endpoint, ((LoadBalanceLeg) other).endpoint);
    }

    @Override
    public final int hashCode() {
        int result = this.id.hashCode() * 31;
        // id contributes id.hashCode() * 31, AppUtilsKt.hashScaled folds the label into that
        // running value with factor 31, and the endpoint function's own hash is added last; every
        // field equals compares feeds the hash.
        int withLabel = AppUtilsKt.hashScaled(this.label, result, 31);
        return this.endpoint.hashCode() + withLabel;
    }

    @Override
    public final String toString() {
        return "LoadBalanceLeg(id=" + this.id + ", label=" + this.label + ", endpoint=" + this.endpoint + ")";
    }
}
