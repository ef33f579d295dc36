/*
 * Decides whether the app may proceed and whether its bundled native libraries are intact. A
 * lazily built identity (package name and signing hash) is passed to a native environment probe,
 * and the probe's bit flags are cached for 30 seconds. isSafeToRun combines those flags with
 * debugger checks and a lazily computed enabled value. isNativeLibsValid compares each native
 * library's SHA-256 against hashes fixed per process bitness, but only for one expected package
 * and signature.
 */
package app.config;

import android.content.Context;
import android.os.Debug;
import android.os.SystemClock;

import com.braroro.app.data.model.TunnelConfig;
import com.braroro.app.security.NativeSecurity;

import app.tunnel.TunnelHelpers;
import kotlin.text.CharsKt;
import app.ui.binding.ResultUtils;
import kotlin.text.StringsKt;
import kotlin.Result.Failure;
import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class IntegrityChecker {
    public final Context context;
    public final Object enabledLazy;
    /**
     * Zero means the probe has never run; otherwise it holds an elapsedRealtime timestamp in
     * milliseconds.
     */
    public volatile long lastCheckTime;
    public final Object lock;
    public final Object identityLazy;
    /**
     * Volatile so the unlocked fast path in getEnvironmentFlags sees values written under the
     * lock.
     */
    public volatile int cachedFlags;

    public IntegrityChecker(Context context) {
        // Keeps the application context, so the checker never holds on to a shorter-lived context
        // such as an Activity.
        this.context = context.getApplicationContext();
        LazyThreadSafetyMode mode = LazyThreadSafetyMode.SYNCHRONIZED;
        this.identityLazy = ResultUtils.lazy(mode, new LazyTask(this, 0));
        this.enabledLazy = ResultUtils.lazy(mode, new LazyTask(this, 1));
        this.lock = new Object();
        // Evaluates to 127, the same value the probe failure path stores.
        this.cachedFlags = 7 | 120;
    }

    /**
     * Returns true for a blank expected hash and false if the file is missing or the hash is
     * malformed. Otherwise it returns whether the file's SHA-256 equals the hex value.
     */
    public static boolean verifyFileSha256(File dir, String fileName, String expectedHex) throws IOException, NoSuchAlgorithmException {
        // A blank expected hash means the file is not checked.
        if (StringsKt.isBlank(expectedHex)) {
            return true;
        }
        File file = new File(dir, fileName);
        boolean isFile = file.isFile();
        if (isFile) {
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file), 8192);
            byte[] digest;
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    // A read of zero bytes is skipped rather than fed to the digest.
                    if (read > 0) {
                        messageDigest.update(buffer, 0, read);
                    }
                }
                java.util.Arrays.fill(buffer, (byte) 0);
                digest = messageDigest.digest();
            } catch (Throwable error) {
                try {
                    throw error;
                } finally {
                    // Closes the stream while keeping the original error as the one rethrown.
                    TunnelHelpers.closeSafely(inputStream, error);
                }
            }
            inputStream.close();
            Object parsed = null;
            byte[] expected = null;
            // Only exactly 64 hex characters (32 bytes) are parsed; any other length leaves
            // expected null and yields false.
            if (expectedHex.length() == 64) {
                try {
                    int length = expectedHex.length() / 2;
                    byte[] bytes = new byte[length];
                    for (int i = 0; i < length; i++) {
                        int offset = i * 2;
                        String pair = expectedHex.substring(offset, offset + 2);
                        CharsKt.checkRadix(16);
                        // Each pair becomes one byte, e.g. "ff" parses to 255 and is stored as
                        // (byte) -1.
                        bytes[i] = (byte) Integer.parseInt(pair, 16);
                    }
                    parsed = bytes;
                } catch (Throwable parseError) {
                    parsed = ResultUtils.createFailure(parseError);
                }
                // A parse error leaves expected null, so the method falls through to false.
                if (!(parsed instanceof Failure)) {
                    expected = (byte[]) parsed;
                }
            }
            if (expected != null) {
                boolean isEqual = MessageDigest.isEqual(digest, expected);
                // Both arrays are zeroed after comparing, so the hash bytes do not linger.
                java.util.Arrays.fill(digest, (byte) 0);
                java.util.Arrays.fill(expected, (byte) 0);
                return isEqual;
            }
        }
        return false;
    }

    public final int getEnvironmentFlags() {
        // The native result is cached for 30 seconds; on failure all flags (127) are assumed.
        long now = SystemClock.elapsedRealtime();
        // Fast path without the lock. For example, if the last probe was at 10000 ms, a call at
        // 35000 returns the cached value, and a call at 41000 re-probes.
        if (this.lastCheckTime != 0 && now - this.lastCheckTime < 30000) {
            return this.cachedFlags;
        }
        synchronized (this.lock) {
            long checkTime = SystemClock.elapsedRealtime();
            // Rechecks under the lock, so callers racing past the fast path trigger only one
            // native probe per window.
            if (this.lastCheckTime == 0 || checkTime - this.lastCheckTime >= 30000) {
                Object result;
                try {
                    result = Integer.valueOf(NativeSecurity.INSTANCE.environmentFlags(getIdentity().packageName, getIdentity().signatureSha256));
                } catch (Throwable error) {
                    result = ResultUtils.createFailure(error);
                }
                // Any failure in the native call or in building the identity stores 127, so every
                // flag counts as set.
                this.cachedFlags = ((Number) (result instanceof Failure ? Integer.valueOf(127) : result)).intValue();
                this.lastCheckTime = checkTime;
            }
            return this.cachedFlags;
        }
    }

    public final AppIdentity getIdentity() {
        return (AppIdentity) ((Lazy) this.identityLazy).getValue();
    }

    public final boolean isCheckEnabled() {
        return ((Boolean) ((Lazy) this.enabledLazy).getValue()).booleanValue();
    }

    /**
     * For example, flags 96 with blockRoot false give (~96 & 96) == 0 and pass. With blockRoot
     * true, any set bit fails. The enabled value and both debugger checks must also pass.
     */
    public final boolean isSafeToRun(boolean blockRoot) {
        // Unless root is blocked, flag bits 0x20 and 0x40 are ignored.
        return isCheckEnabled() && !Debug.isDebuggerConnected() && !Debug.waitingForDebugger() && (~(blockRoot ? 0 : 96) & getEnvironmentFlags()) == 0;
    }

    public final boolean isConfigSafe(TunnelConfig config) {
        Intrinsics.checkNotNullParameter(config, "config");
        return isSafeToRun(config.getBlockRoot());
    }

    public final boolean isNativeLibsValid() throws IOException, NoSuchAlgorithmException {
        String expectedSignature;
        AppIdentity identity = getIdentity();
        // Library hashes are checked only when the package name and the lowercased signing hash
        // both match the constants; otherwise the result is false.
        if (identity.packageName.equals("com.braroro.app") && (expectedSignature = "d5d6665868244981a7ce3e9ea543610af83ed3b9c00322f0a7ffed88d327d589".toLowerCase(Locale.ROOT)).length() == 64 && Intrinsics.areEqual(identity.signatureSha256, expectedSignature)) {
            // The expected hashes depend on whether the process runs as 64-bit, since the
            // libraries differ per ABI.
            boolean is64Bit = android.os.Process.is64Bit();
            String socksHash = is64Bit ? "0b68c9a54be1b82ee33796b1e6ffb7e5d6d830c4852f9c6b042c4a0411ed64fb" : "7235db01edbe07ccdca78dd99e3221aaf57710f18dfa82db0f1f2a6b0bf42a3f";
            String xrayHash = is64Bit ? "f9df48f49b3e5f565a9520b1e6886b1cd89bb547dd36778ad160e2cbab4eb77c" : "1d75f83f1176d2d8f615bc6c61bff6c0f2ec81c2c323faaf8635b53faeb88c57";
            String dnsttHash = is64Bit ? "3c4cf318ed58fb03b4282a11d9d7aff9cfcc8d297b70264d28634562616b25ef" : "127fb9b877e439c39d1310abceae5b28dcc13b5398f77956efc16926816a6654";
            File file = new File(this.context.getApplicationInfo().nativeLibraryDir);
            // Checks short-circuit left to right, so the first mismatching library stops the
            // remaining hashing.
            return verifyFileSha256(file, "libhev-socks5-tunnel.so", socksHash) && verifyFileSha256(file, "libxray.so", xrayHash) && !StringsKt.isBlank(dnsttHash) && verifyFileSha256(file, "libdnstt.so", dnsttHash);
        }
        return false;
    }
}
