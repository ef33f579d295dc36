package app.callback;

import kotlin.jvm.functions.Function1;

/**
 * A one-argument handler. The LAN gateway hands each accepted client socket to its protocol
 * handler through it (TaskRunner kind 0).
 */
public interface DialogCallback extends Function1 {
}
