package store;

import com.braroro.app.data.model.AppSettings;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * The collector app.FlowWrapper hands upstream: it maps each value and passes it on. Mode 1 turns
 * the settings into their log auto-clear limit (null when auto-clear is off), which
 * app.LogLevelSetter applies to the log.
 */
public final class MappingCollector implements FlowCollector {
    public final FlowCollector downstream;
    public final int mode;

    public MappingCollector(FlowCollector downstream, int mode) {
        this.downstream = downstream;
        this.mode = mode;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        Object mapped = this.mode == 1 ? ((AppSettings) value).effectiveLogAutoClearLimit() : value;
        return this.downstream.emit(mapped, continuation);
    }
}
