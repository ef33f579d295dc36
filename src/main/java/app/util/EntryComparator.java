package app.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries whose values read "&lt;millis&gt;|..." (XrayCertificateStore) by that time,
 * oldest first; a value without a readable time counts as 0.
 */
public final class EntryComparator implements Comparator<Map.Entry<?, ?>> {
    public final int kind;

    public EntryComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Map.Entry<?, ?> first, Map.Entry<?, ?> second) {
        return Long.compare(savedAt(first.getValue()), savedAt(second.getValue()));
    }

    private static long savedAt(Object value) {
        if (!(value instanceof String)) {
            return 0L;
        }
        String text = (String) value;
        int separator = text.indexOf('|');
        try {
            return Long.parseLong(separator >= 0 ? text.substring(0, separator) : text);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
