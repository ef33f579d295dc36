/*
 * Names the Xray protocols VMESS, VLESS and TROJAN as serializable constants.
 * Companion.serializer() reads a lazy delegate, so the serializer is built only on the first
 * request, and the same instance is returned after that. getEntries() gives the constants in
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

public enum XrayProtocol {
    VMESS,
    VLESS,
    TROJAN;

    public static final Companion Companion = new Companion(null);
    /**
     * PUBLICATION mode tolerates duplicate builds under contention and keeps only the first
     * result.
     */
    private static final Lazy cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, XrayProtocol::createSerializer);
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    // Builds the serializer for this enum
    private static final KSerializer _init_$_anonymous_() {
        // Constants are written by name, so TROJAN is stored as "TROJAN". These names match
        // ConfigType constants, but this is a separate type with its own serializer.
        return EnumsKt.createSimpleEnumSerializer("com.braroro.app.data.model.XrayProtocol", values());
    }

    public static KSerializer createSerializer() {
        return _init_$_anonymous_();
    }

    public static EnumEntries<XrayProtocol> getEntries() {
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
