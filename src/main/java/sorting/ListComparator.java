package sorting;

import com.braroro.app.data.model.LoadBalanceGroup;
import com.braroro.app.data.model.TunnelConfig;

import java.util.Comparator;

/**
 * The order StoreJob's upserts keep the stored lists in, chosen by kind: 3 sorts configs and 6
 * load-balance groups, both by name without regard to case (stored [A, B] saved with B' stays
 * [A, B']).
 */
public final class ListComparator implements Comparator<Object> {
    public final int kind;

    public ListComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        if (this.kind == 3) {
            return String.CASE_INSENSITIVE_ORDER.compare(((TunnelConfig) first).getName(), ((TunnelConfig) second).getName());
        }
        return String.CASE_INSENSITIVE_ORDER.compare(((LoadBalanceGroup) first).getName(), ((LoadBalanceGroup) second).getName());
    }
}
