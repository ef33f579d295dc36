package com.braroro.app.data.model;

import app.tunnel.TunnelHelpers;
import app.tunnel.ui.ValueProvider;
import app.ui.binding.ResultUtils;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.KSerializer;

import w4.p0_2;

/**
 * The protocol used by an Xray config.
 */
public enum XrayProtocol {
    VMESS,
    VLESS,
    TROJAN;

    public static final Companion Companion = new Companion(null);
    /**
     * Lazily created. PUBLICATION mode lets concurrent callers race, but they all end up with one
     * shared serializer.
     */
    private static final Lazy cachedSerializerDelegate = ResultUtils.createLazy(LazyThreadSafetyMode.PUBLICATION, new ValueProvider(11));
    private static final EnumEntries entries = TunnelHelpers.enumEntries(values());

    // Builds the serializer for this enum
    private static final KSerializer _init_$_anonymous_() {
        // The serial name is this fully qualified class name.
        return p0_2.e("com.braroro.app.data.model.XrayProtocol", values());
    }

    /**
     * Every call returns a newly built serializer rather than the cached one.
     */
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
