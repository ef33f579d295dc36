package app.net;

import java.net.Inet4Address;
import java.util.Comparator;

/**
 * Orders addresses IPv4 first; SortKeyComparator breaks the ties on the address text.
 */
public final class AddressComparator implements Comparator<Object> {
    @Override
    public int compare(Object left, Object right) {
        return Boolean.compare(!(left instanceof Inet4Address), !(right instanceof Inet4Address));
    }
}
