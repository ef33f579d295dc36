/*
 * Names three theme choices as serializable constants. Companion.serializer() gives a single
 * serializer, created lazily on the first call and reused afterwards. getEntries() returns SYSTEM,
 * LIGHT and DARK in that order.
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

public enum ThemeMode {
    SYSTEM,
    LIGHT,
    DARK;

    public static final Companion Companion = new Companion(null);
    /**
     * Under PUBLICATION mode, concurrent initial calls may each build a serializer, but only the
     * first is published to all callers.
     */
    private static final Lazy cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, ThemeMode::createSerializer);
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    // Builds the serializer for this enum
    private static final KSerializer _init_$_anonymous_() {
        // Themes are written by constant name, so DARK is stored as "DARK", and a renamed constant
        // cannot read older data.
        return EnumsKt.createSimpleEnumSerializer("com.braroro.app.data.model.ThemeMode", values());
    }

    public static KSerializer createSerializer() {
        return _init_$_anonymous_();
    }

    public static EnumEntries<ThemeMode> getEntries() {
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
