/*
 * Names the ways a connection can be injected and derives three flags from the mode: whether a
 * payload is needed, whether a proxy is used and whether TLS is used. Serialization follows the
 * same lazily cached Companion.serializer() route as the other model enums.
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

public enum InjectMode {
    DIRECT,
    SSH_PAYLOAD,
    PROXY,
    PROXY_SNI,
    WILDCARD,
    SLOWDNS;

    public static final Companion Companion = new Companion(null);
    private static final Lazy cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, InjectMode::createSerializer);
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    // Builds the serializer for this enum
    private static final KSerializer _init_$_anonymous_() {
        return EnumsKt.createSimpleEnumSerializer("com.braroro.app.data.model.InjectMode", values());
    }

    public static KSerializer createSerializer() {
        return _init_$_anonymous_();
    }

    public final boolean requiresPayload() {
        // A payload is needed only for SSH_PAYLOAD, PROXY and WILDCARD. A new constant yields true
        // unless it is added to this exclusion list.
        return (this == DIRECT || this == PROXY_SNI || this == SLOWDNS) ? false : true;
    }

    public final boolean usesProxy() {
        // PROXY_SNI counts here and in usesTls, so it uses a proxy and TLS but needs no payload.
        return this == PROXY || this == PROXY_SNI;
    }

    public final boolean usesTls() {
        return this == PROXY_SNI;
    }

    public static EnumEntries<InjectMode> getEntries() {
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
