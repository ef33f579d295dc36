/*
 * Holds the states a recorded session can be in, as serializable constants. The serializer is
 * reached through Companion.serializer(), which is backed by a lazy delegate that builds it on
 * first use and returns the cached instance after that. getEntries() lists the six states in
 * declaration order.
 */
package com.braroro.app.data.model;

import kotlin.enums.EnumEntriesKt;
import kotlin.LazyKt;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.KSerializer;

import kotlinx.serialization.internal.EnumsKt;

public enum SessionHistoryStatus {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTED,
    FAILED,
    INTERRUPTED;

    public static final Companion Companion = new Companion(null);
    /**
     * PUBLICATION mode allows duplicate construction during races, but only the first result is
     * kept.
     */
    private static final Lazy cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, SessionHistoryStatus::createSerializer);
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    // Builds the serializer for this enum
    private static final KSerializer _init_$_anonymous_() {
        // States are encoded by name, so FAILED is stored as "FAILED", and renaming a state breaks
        // reading old records.
        return EnumsKt.createSimpleEnumSerializer("com.braroro.app.data.model.SessionHistoryStatus", values());
    }

    public static KSerializer createSerializer() {
        return _init_$_anonymous_();
    }

    public static EnumEntries<SessionHistoryStatus> getEntries() {
        return entries;
    }

    public static final class Companion  {
        private Companion() {
        }

        private final KSerializer getCachedSerializer() {
            return (KSerializer) cachedSerializerDelegate.getValue();
        }

        public final KSerializer serializer() {
            return this.getCachedSerializer();
        }

        public Companion(final DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
