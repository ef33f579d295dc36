/*
 * A one-argument predicate object that reports whether its argument is an IPv4 address; the shared
 * INSTANCE is built with arity 1.
 */
package app.tunnel;

import java.net.Inet4Address;

public final class Inet4Filter extends kotlin.jvm.internal.Lambda<Boolean>
        implements kotlin.jvm.functions.Function1<Object, Boolean> {
    public static final Inet4Filter INSTANCE = new Inet4Filter(1);

    public Inet4Filter(int arity) {
        super(arity);
    }

    @Override
    public final Boolean invoke(Object obj) {
        // Null, IPv6 addresses and any other type give false.
        return Boolean.valueOf(obj instanceof Inet4Address);
    }
}
