/*
 * Checked security exception that carries a message and its underlying cause.
 */
package app.config;

import java.security.GeneralSecurityException;

public final class SecurityCheckException extends GeneralSecurityException {
    public SecurityCheckException(String message, Throwable cause) {
        super(message, cause);
    }
}
