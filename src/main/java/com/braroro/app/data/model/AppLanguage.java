/*
 * Lists the languages the app offers, each carrying a language tag used to build locales.
 * Serialization goes through Companion.serializer(), which builds the enum serializer through a
 * lazy delegate on first use and returns that same instance on later calls.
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

public enum AppLanguage {
    ENGLISH("en"),
    INDONESIAN("in");

    public static final Companion Companion = new Companion(null);
    /**
     * PUBLICATION mode lets concurrent first calls each run createSerializer, but only the first
     * result is stored and returned.
     */
    private static final Lazy cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, AppLanguage::createSerializer);
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    /**
     * BraroRoApplication hands this value to LocaleListCompat.forLanguageTags at start-up.
     */
    private final String tag;

    AppLanguage(final String tag) {
        this.tag = tag;
    }

    public final String getTag() {
        return this.tag;
    }

    // Builds the serializer for this enum
    private static final KSerializer _init_$_anonymous_() {
        // Entries are encoded by constant name, so ENGLISH is stored as "ENGLISH", not as its tag.
        return EnumsKt.createSimpleEnumSerializer("com.braroro.app.data.model.AppLanguage", values());
    }

    public static KSerializer createSerializer() {
        return _init_$_anonymous_();
    }

    public static EnumEntries<AppLanguage> getEntries() {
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
