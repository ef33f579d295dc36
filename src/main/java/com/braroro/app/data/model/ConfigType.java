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
 * The kind of tunnel a config describes.
 */
public enum ConfigType {
    SSH,
    VMESS,
    VLESS,
    TROJAN;

    public static final Companion Companion = new Companion(null);
    /**
     * Built on first access. Under PUBLICATION mode several threads may compute it, but all of
     * them see one published instance.
     */
    private static final Lazy cachedSerializerDelegate = ResultUtils.createLazy(LazyThreadSafetyMode.PUBLICATION, new ValueProvider(3));
    private static final EnumEntries entries = TunnelHelpers.enumEntries(values());

    // Builds the serializer for this enum
    private static final KSerializer _init_$_anonymous_() {
        // The serial name is the fully qualified class name given here.
        return p0_2.e("com.braroro.app.data.model.ConfigType", values());
    }

    /**
     * This skips the cache and builds a serializer on each call.
     */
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
