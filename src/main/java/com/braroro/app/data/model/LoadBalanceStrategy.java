/*
 * Names the load-balance strategies as serializable constants. Companion.serializer() hands out a
 * single serializer built lazily on first use. getEntries() returns all five constants in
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

public enum LoadBalanceStrategy {
    WEIGHTED,
    FASTEST,
    ROUND_ROBIN,
    LEAST_CONNECTIONS,
    FAILOVER;

    public static final Companion Companion = new Companion(null);
    /**
     * Under PUBLICATION mode, a race may build extra serializers, but every caller sees the first
     * one stored.
     */
    private static final Lazy cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, LoadBalanceStrategy::createSerializer);
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    // Builds the serializer for this enum
    private static final KSerializer _init_$_anonymous_() {
        // Each value is written under its constant name, so ROUND_ROBIN is stored as
        // "ROUND_ROBIN", and a renamed constant can no longer read old data.
        return EnumsKt.createSimpleEnumSerializer("com.braroro.app.data.model.LoadBalanceStrategy", values());
    }

    public static KSerializer createSerializer() {
        return _init_$_anonymous_();
    }

    public static EnumEntries<LoadBalanceStrategy> getEntries() {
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
