/*
 * Shared flow collector that stores each emitted Integer as the log manager's maxEntries; it
 * throws unless AppServices.init has set the log manager.
 */
package app;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

import kotlin.Unit;

public final class LogLevelSetter implements FlowCollector {
    public static final LogLevelSetter instance = new LogLevelSetter();

    @Override
    public final Object emit(Object value, Continuation continuation) {
        Integer level = (Integer) value;
        AppServices.getLogManager().maxEntries = level;
        return Unit.INSTANCE;
    }
}
