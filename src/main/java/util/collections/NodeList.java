/*
 * Equality, hashing and text all walk the list with its own iterators and treat each element as a
 * Map.Entry. Every iterator() call, including those made by equals, hashCode and toString, records
 * the new iterator in activeIterators.
 */
package util.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

// Linked list of map entries, walked from head to tail.
public class NodeList implements Iterable {
    public Node head;
    public Node tail;

    // iterators handed out by iterator(), held weakly
    public final WeakHashMap activeIterators = new WeakHashMap();

    /**
     * equals relies on this count to reject lists of different lengths before walking them.
     */
    public int size = 0;

    public final Iterator iterator() {
        NodeIterator it = new NodeIterator(head, tail, 0);
        // Kept as a weak key with value false, so the garbage collector can drop an iterator that
        // nothing else references.
        this.activeIterators.put(it, false);
        return it;
    }

    public final boolean equals(Object other) {

        if (other == this) {
            return true;
        } else if (!(other instanceof NodeList)) {
            return false;
        } else {
            NodeList otherList = (NodeList) other;

            if (this.size != otherList.size) {
                return false;
            } else {
                Iterator it1 = this.iterator();
                Iterator it2 = otherList.iterator();

                while (it1.hasNext() && it2.hasNext()) {
                    Map.Entry compare1 = (Map.Entry) it1.next();
                    Object compare2 = it2.next();

                    // A null entry matches only null; otherwise Map.Entry.equals decides.
                    if (compare1 == null && compare2 != null || compare1 != null && !compare1.equals(compare2)) {
                        return false;
                    }
                }

                // Both walks must end together, since a leftover element on either side means the
                // lists differ.
                return !it1.hasNext() && !it2.hasNext();
            }
        }
    }

    public final int hashCode() {
        int res = 0;
        Iterator iter = this.iterator();

        while (iter.hasNext()) {
            Object next = iter.next();
            // Summing makes the hash independent of order: entries hashing to 3 and 5 give 8 in
            // either order.
            res += ((Map.Entry) next).hashCode();
        }

        return res;
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");

        Iterator iter = this.iterator();
        while (iter.hasNext()) {
            builder.append(((Map.Entry) iter.next()).toString());
            if (iter.hasNext()) {
                builder.append(", ");
            }
        }

        builder.append("]");
        return builder.toString();
    }

}
