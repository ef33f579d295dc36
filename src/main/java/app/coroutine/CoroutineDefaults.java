/*
 * Shares one writable static context slot and one final context built from null arguments.
 */
package app.coroutine;

import b1.ContextData;

public abstract class CoroutineDefaults {
    public static ContextData currentContext;
    public static final ContextData EMPTY_CONTEXT = new ContextData(null, null, null, 7);
}
