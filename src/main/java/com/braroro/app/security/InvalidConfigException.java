package com.braroro.app.security;

/**
 * Thrown when a protected config link cannot be encoded or decoded on this device or app version.
 */
public final class InvalidConfigException extends RuntimeException {
    public InvalidConfigException() {
        super("Invalid config.");
    }
}
