package util.collections;

import java.util.HashMap;

// NodeList with a key -> node lookup table
public final class NodeIndex extends NodeList {
    public final HashMap index = new HashMap();

    /**
     * Returns null when the key has no node in the index.
     */
    public final Node findNode(Object key) {
        return (Node) index.get(key);
    }

}
