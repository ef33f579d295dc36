/*
 * Names the Xray transport networks as serializable constants, each with a serialized name set per
 * constant rather than taken from its Java name. Companion.serializer() returns a marked
 * serializer that is built on first use and then cached. getEntries() lists the five networks in
 * declaration order.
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

public enum XrayNetwork {
    WS,
    GRPC,
    RAW,
    XHTTP,
    HTTPUPGRADE;

    public static final Companion Companion = new Companion(null);
    /**
     * Under PUBLICATION mode, a race may build extra serializers, but only the first stored one is
     * returned.
     */
    private static final Lazy cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, XrayNetwork::createSerializer);
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    // Builds the serializer; entries are serialized under lower-case names
    private static final KSerializer _init_$_anonymous_() {
        // The names line up with values() by index, so HTTPUPGRADE is written as "httpupgrade".
        // Both arrays must keep five entries in the same order as the constants.
        return EnumsKt.createMarkedEnumSerializer("com.braroro.app.data.model.XrayNetwork", values(),
                new String[]{"ws", "grpc", "raw", "xhttp", "httpupgrade"},
                new Annotation[][]{null, null, null, null, null});
    }

    public static KSerializer createSerializer() {
        return _init_$_anonymous_();
    }

    public static EnumEntries<XrayNetwork> getEntries() {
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
