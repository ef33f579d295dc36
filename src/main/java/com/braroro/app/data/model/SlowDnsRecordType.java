/*
 * Lists DNS record type names, plus AUTO, as serializable constants. Companion.serializer()
 * returns a lazily built serializer that is cached after the first call. getEntries() gives the
 * nine constants in declaration order.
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

public enum SlowDnsRecordType {
    AUTO,
    TXT,
    NULL,
    NS,
    CNAME,
    MX,
    SRV,
    A,
    AAAA;

    public static final Companion Companion = new Companion(null);
    /**
     * Under PUBLICATION mode, concurrent first calls may each build a serializer, but a single
     * instance ends up shared.
     */
    private static final Lazy cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, SlowDnsRecordType::createSerializer);
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    // Builds the serializer for this enum
    private static final KSerializer _init_$_anonymous_() {
        // Constants are encoded by name, so NULL is written as the string "NULL", not as a JSON
        // null.
        return EnumsKt.createSimpleEnumSerializer("com.braroro.app.data.model.SlowDnsRecordType", values());
    }

    public static KSerializer createSerializer() {
        return _init_$_anonymous_();
    }

    public static EnumEntries<SlowDnsRecordType> getEntries() {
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
