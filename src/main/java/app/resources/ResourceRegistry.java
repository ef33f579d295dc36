/*
 * Holds a RegistryLock, an insertion-ordered map of entries, an insertion-ordered pending set and
 * a volatile active flag, plus a static helper that closes an AutoCloseable.
 */
package app.resources;

import app.diagnostics.AppUtils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class ResourceRegistry {
    public final RegistryLock backRegistrar = new RegistryLock();
    public final LinkedHashMap entries = new LinkedHashMap();
    public final LinkedHashSet pending = new LinkedHashSet();
    /**
     * Because the field is volatile, a write to isActive is visible to reads on other threads
     * without locking.
     */
    public volatile boolean isActive;

    // Closes the resource if present and rethrows any failure unchecked.
    public static void closeQuietly(AutoCloseable closeable) {
    	if (closeable == null) return;
    	try {
    	    AppUtils.closeResource(closeable);
    	} catch (Exception e) {
    	    // Since Exception is caught, runtime exceptions from closeResource are wrapped as
    	    // well, with the original kept as the cause.
    	    throw new RuntimeException(e);
    	}
    }
}
