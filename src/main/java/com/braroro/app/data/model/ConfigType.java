/*
 * Names the kinds of tunnel configuration as serializable constants. Callers reach the serializer
 * through Companion.serializer(), which reads a lazy delegate, so the serializer is built only
 * when first needed and then reused. getEntries() exposes the constants in declaration order.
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

public enum ConfigType {
    SSH,
    VMESS,
    VLESS,
    TROJAN;

    public static final Companion Companion = new Companion(null);
    /**
     * Under contention, PUBLICATION mode may run createSerializer more than once, but only one
     * result is kept.
     */
    private static final Lazy cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, ConfigType::createSerializer);
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    // Builds the serializer for this enum
    private static final KSerializer _init_$_anonymous_() {
        // Values are written by constant name, so VLESS is stored as "VLESS"; reordering constants
        // is harmless, but renaming one is not.
        return EnumsKt.createSimpleEnumSerializer("com.braroro.app.data.model.ConfigType", values());
    }

    public static KSerializer createSerializer() {
        return _init_$_anonymous_();
    }

    public static EnumEntries<ConfigType> getEntries() {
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
