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
 * The method used for automatic ping checks.
 */
public enum AutoPingMethod {
    AUTO,
    TCP,
    HTTP,
    ICMP;

    public static final Companion Companion = new Companion(null);
    /**
     * Created lazily. Concurrent first calls may each compute a value, but one shared serializer
     * is kept.
     */
    private static final Lazy cachedSerializerDelegate = ResultUtils.createLazy(LazyThreadSafetyMode.PUBLICATION, new ValueProvider(2));
    private static final EnumEntries entries = TunnelHelpers.enumEntries(values());

    // Builds the serializer for this enum
    private static final KSerializer _init_$_anonymous_() {
        // The serial name must stay this fully qualified string for stored values to match.
        return p0_2.e("com.braroro.app.data.model.AutoPingMethod", values());
    }

    /**
     * This does not use the cached serializer; each call builds another.
     */
    public static KSerializer createSerializer() {
        return _init_$_anonymous_();
    }

    public static EnumEntries<AutoPingMethod> getEntries() {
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
