/*
 * Deferred AES-GCM operation that uses a SecureStore's key. The (store, payload) constructor sets
 * mode 1 and the (payload, store) constructor sets mode 0, so argument order alone picks encrypt
 * or decrypt. Encryption lets the cipher choose the IV and returns the IV followed by the
 * ciphertext. Decryption splits that same layout apart again. Every exception, checked ones
 * included, leaves invoke() unchanged, so SecureStore.guarded can act on its exact type.
 */
package app.config;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class CipherTask implements Function0 {
    public final int mode;
    public final SecureStore store;
    public final byte[] payload;

    public CipherTask(SecureStore secureStore, byte[] payload) {
        this.mode = 1;
        this.store = secureStore;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        try {
            switch (mode) {
                case 0: {
                    // Payload layout: 12-byte IV followed by the ciphertext.
                    byte[] encrypted = payload;
                    // Needs at least 12 bytes; SecureStore.decrypt rejects payloads of 12 bytes or
                    // fewer before it creates this task.
                    byte[] iv = ArraysKt.copyOfRange(encrypted, 0, 12);
                    byte[] ciphertext = ArraysKt.copyOfRange(encrypted, 12, encrypted.length);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // Opmode 2 is DECRYPT_MODE; the 128-bit tag length must match encryption, and
                    // a wrong key or altered bytes make doFinal throw AEADBadTagException.
                    cipher.init(2, store.getKey(), new GCMParameterSpec(128, iv));
                    return cipher.doFinal(ciphertext);
                }
                default:
                    byte[] decrypted = payload;
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // Opmode 1 is ENCRYPT_MODE; no IV is passed, so the provider creates a fresh
                    // one, which getIV() returns below.
                    cipher.init(1, this.store.getKey());
                    byte[] encrypted = cipher.doFinal(decrypted);
                    byte[] iv = cipher.getIV();
                    Intrinsics.checkNotNullExpressionValue(iv, "getIV(...)");
                    Intrinsics.checkNotNull(encrypted);
                    int ivLen = iv.length;
                    int encryptedLen = encrypted.length;
                    // copyOf pads the IV copy to the full length, and arraycopy fills the tail; a
                    // 12-byte IV and 20 bytes of ciphertext give 32 bytes.
                    byte[] result = Arrays.copyOf(iv, ivLen + encryptedLen);
                    System.arraycopy(encrypted, 0, result, ivLen, encryptedLen);
                    Intrinsics.checkNotNull(result);

                    return result;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public CipherTask(byte[] payload, SecureStore store) {
        this.mode = 0;
        this.payload = payload;
        this.store = store;
    }

    // Rethrows checked exceptions unchanged through invoke().
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
