/*
 * Names the TLS choices as serializable constants whose serialized forms differ from their Java
 * names. Companion.serializer() builds the marked serializer lazily, once, and then reuses it.
 * getEntries() lists TLS, NONE and REALITY in declaration order.
 */
package com.braroro.app.data.model;

import kotlin.enums.EnumEntriesKt;
import kotlin.LazyKt;

import java.lang.annotation.Annotation;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.KSerializer;

import kotlinx.serialization.internal.EnumsKt;

public enum TlsMode {
    TLS,
    NONE,
    REALITY;

    public static final Companion Companion = new Companion(null);
    /**
     * PUBLICATION mode may build more than one serializer in a race, yet every caller gets the
     * first one stored.
     */
    private static final Lazy cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, TlsMode::createSerializer);
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    // Builds the serializer; entries are serialized under lower-case names
    private static final KSerializer _init_$_anonymous_() {
        // The names array matches values() by position, so TLS maps to "tls" and REALITY maps to
        // "reality". Adding or reordering constants needs the same change here, and each
        // annotation slot stays null.
        return EnumsKt.createMarkedEnumSerializer("com.braroro.app.data.model.TlsMode", values(), new String[]{"tls", "none", "reality"},
                new Annotation[][]{null, null, null});
    }

    public static KSerializer createSerializer() {
        return _init_$_anonymous_();
    }

    public static EnumEntries<TlsMode> getEntries() {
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
