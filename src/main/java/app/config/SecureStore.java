/*
 * Encrypts and decrypts byte arrays with an AES-256 GCM key that the Android keystore holds under
 * keyAlias, creating the key the first time it is needed. Both operations wrap a CipherTask and
 * run it through guarded. guarded retries a non-input failure once after a pause. Every final
 * failure goes to lastError and to the injected failure handler. The keystore loads lazily on the
 * first getKey call and is reused after that, and each successful operation clears lastError.
 */
package app.config;

import android.security.keystore.KeyGenParameterSpec;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;

import javax.crypto.AEADBadTagException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class SecureStore {
    public final String keyAlias;
    public final Function1 failureHandler;
    public final Lazy keyStoreLazy;
    public volatile String lastError;

    public SecureStore(String str, Function1 configLambda) {
        this.keyAlias = str;
        this.failureHandler = configLambda;
        Function0 newGetter = () -> {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                // AndroidKeyStore takes no input stream, so it loads with null; checked exceptions
                // leave the lambda unchanged through sneakyThrow.
                keyStore.load(null);
                return keyStore;
            } catch (Exception error) {
                throw CipherTask.sneakyThrow(error);
            }
        };
        // Kotlin's default lazy is synchronized, so concurrent first callers share one loaded
        // KeyStore.
        this.keyStoreLazy = LazyKt.lazy(newGetter);

    }

    public final byte[] decrypt(byte[] decoded) throws java.security.GeneralSecurityException {
        // The smallest valid payload is 28 bytes (12-byte IV plus a 16-byte tag for empty
        // plaintext); this check runs outside guarded, so a short payload is neither retried nor
        // reported.
        if (decoded.length <= 12) {
            throw new IllegalArgumentException("Invalid locked payload.");
        }
        Object decryptString = guarded("decrypt", new CipherTask(decoded, this));
        Intrinsics.checkNotNullExpressionValue(decryptString, "guarded(...)");
        return (byte[]) decryptString;
    }

    public final byte[] encrypt(byte[] plaintext) throws java.security.GeneralSecurityException {
        // The result is the IV followed by ciphertext and tag, the layout decrypt expects.
        return (byte[]) guarded("encrypt", new CipherTask(this, plaintext));
    }

    public final SecretKey getKey() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException {
        Object getKeyStore = this.keyStoreLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(getKeyStore, "getValue(...)");

        KeyStore store0 = (KeyStore) getKeyStore;
        String keyAlias0 = this.keyAlias;
        // A null protection parameter is enough for keystore secret keys; a missing alias gives
        // null, and an entry of any other type is treated as missing.
        Object obj = store0.getEntry(keyAlias0, null);
        KeyStore.SecretKeyEntry decryptedKey = obj instanceof KeyStore.SecretKeyEntry ? (KeyStore.SecretKeyEntry) obj : null;

        if (decryptedKey != null) {
            SecretKey deserializedKey = decryptedKey.getSecretKey();
            Intrinsics.checkNotNullExpressionValue(deserializedKey, "getSecretKey(...)");

            return deserializedKey;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Purpose 3 is ENCRYPT (1) plus DECRYPT (2); GCM with NoPadding matches the transformation
        // CipherTask requests.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(keyAlias0, 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build();
        Intrinsics.checkNotNullExpressionValue(keyGenParameterSpec, "build(...)");

        keyGenerator.init(keyGenParameterSpec);
        // Generating inside AndroidKeyStore stores the key under keyAlias, so later calls find it
        // through getEntry.
        SecretKey generateKey = keyGenerator.generateKey();
        Intrinsics.checkNotNullExpressionValue(generateKey, "generateKey(...)");
        return generateKey;
    }

    // Runs the action, retrying once after a short pause unless the failure is a bad tag or bad input.
    public final Object guarded(String operation, Function0 action) throws java.security.GeneralSecurityException {
        Function1<String, Unit> reportFailure = message -> {
            reportFailure(message);
            return Unit.INSTANCE;
        };

        Object result;

        try {
            result = action.invoke();
        } catch (Exception exc) {

            // Repeating the same key and data would fail the same way, so a bad tag or bad input
            // is reported and rethrown at once.
            if (exc instanceof AEADBadTagException || exc instanceof IllegalArgumentException) {
                reportFailure.invoke("Secure storage " + operation + " failed: " + TunnelFormat.describeError(exc));
                throw exc;
            }

            try {
                // Every other failure gets exactly one more attempt, 120 ms later.
                Thread.sleep(120L);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag and still makes the second attempt.
                Thread.currentThread().interrupt();
            }

            try {
                result = action.invoke();
            } catch (Exception exc2) {
                reportFailure.invoke("Secure storage " + operation + " failed: " + TunnelFormat.describeError(exc2));
                if (!(exc2 instanceof AEADBadTagException) && !(exc2 instanceof IllegalArgumentException)) {
                    // A failure that persists and is not a tag or input error becomes a
                    // SecurityCheckException with a user-facing message, keeping the original
                    // exception as cause.
                    throw new SecurityCheckException("Secure storage failed on this device. Try again; details are in the log.", exc2);
                }
                throw exc2;
            }
        }
        // Reached only on success, so lastError keeps the latest failure until some operation
        // succeeds.
        this.lastError = null;
        return result;
    }

    /**
     * Keeps the message as lastError and hands it to the failure handler (the app log).
     */
    private void reportFailure(String message) {
        // lastError is volatile, so threads reading it see this newest message.
        this.lastError = message;
        this.failureHandler.invoke(message);
    }
}
