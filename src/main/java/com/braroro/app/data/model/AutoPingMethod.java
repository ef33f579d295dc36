/*
 * Enumerates the ways an automatic ping can be done, as serializable constants.
 * Companion.serializer() returns a serializer that is built lazily on first request and cached for
 * later calls. getEntries() gives the constants as an EnumEntries list in declaration order.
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

public enum AutoPingMethod {
    AUTO,
    TCP,
    HTTP,
    ICMP;

    public static final Companion Companion = new Companion(null);
    /**
     * Under PUBLICATION mode, racing threads may each build a serializer, yet every caller
     * receives the first one stored.
     */
    private static final Lazy cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, AutoPingMethod::createSerializer);
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    // Builds the serializer for this enum
    private static final KSerializer _init_$_anonymous_() {
        // Entries are encoded by constant name, so renaming a constant breaks reading data written
        // under the old name.
        return EnumsKt.createSimpleEnumSerializer("com.braroro.app.data.model.AutoPingMethod", values());
    }

    public static KSerializer createSerializer() {
        return _init_$_anonymous_();
    }

    public static EnumEntries<AutoPingMethod> getEntries() {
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
