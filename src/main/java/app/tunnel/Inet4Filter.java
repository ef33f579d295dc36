package app.tunnel;

import java.net.Inet4Address;

public final class Inet4Filter extends y3.k_2
        implements x3.l_2 {
    public static final Inet4Filter INSTANCE = new Inet4Filter(1);

    public Inet4Filter(int arity) {
        super(arity);
    }

    @Override
    public final Object i(Object obj) {
        return Boolean.valueOf(obj instanceof Inet4Address);
    }
}
