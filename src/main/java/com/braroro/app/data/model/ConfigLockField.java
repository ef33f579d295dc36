/*
 * Names config fields that can be locked, each with a distinct power-of-two bit so that several
 * can be combined in one int mask.
 */
package com.braroro.app.data.model;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum ConfigLockField {
    PROFILE(1),
    SERVER(2),
    CREDENTIALS(4),
    PAYLOAD(8),
    PROXY(16),
    SNI(32),
    TRANSPORT(64),
    NOTE(128),
    EXPIRY(256);

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    /**
     * For example, SERVER | PAYLOAD = 2 | 8 = 10, and all nine bits together give 511.
     */
    private final int bit;

    ConfigLockField(final int bit) {
        this.bit = bit;
    }

    public final int getBit() {
        return this.bit;
    }

    public static EnumEntries<ConfigLockField> getEntries() {
        return entries;
    }
}
