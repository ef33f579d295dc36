/*
 * Builds an AppIdentity for the running app from its package name and a SHA-256 hex digest of its
 * signing certificate. It queries the package manager in the form that suits the SDK level. If
 * there are several current signers it takes them all; otherwise it takes only the newest
 * certificate in the rotation history. It hashes each chosen certificate and keeps the smallest
 * digest in string order, so the result does not depend on signer order. Every failure is rethrown
 * unchanged, including a missing package and an empty signer list.
 */
package app.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import app.ui.binding.ResultUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class SignatureReader {

    public static AppIdentity getAppIdentity(Context context) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");

            String packageName = context.getPackageName();
            int sdkInt = Build.VERSION.SDK_INT;

            // 134217728 requests signing certificates, 64 the legacy signatures.
            PackageInfo packageInfo;
            // API 33 and up take the flags wrapped in PackageInfoFlags, API 28 to 32 take the int
            // form, and older levels can ask only for legacy signatures.
            if (sdkInt >= 33) {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(134217728L));
            } else if (sdkInt >= 28) {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 134217728);
            } else {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 64);
            }

            Signature[] signers;
            if (sdkInt >= 28) {
                SigningInfo signingInfo = packageInfo.signingInfo;
                // When there are several signers, the rotation history is skipped and every
                // current signer is hashed.
                if (signingInfo != null && signingInfo.hasMultipleSigners()) {
                    signers = signingInfo.getApkContentsSigners();
                    if (signers == null) {
                        signers = new Signature[0];
                    }
                } else {
                    Signature[] sigA = null;

                    if (signingInfo != null) {
                        sigA = signingInfo.getSigningCertificateHistory();
                    }

                    if (sigA == null) {
                        sigA = new Signature[0];
                    }

                    // With a rotated signing lineage only the newest certificate is used.
                    int lastIdx = sigA.length;
                    // For example, a history of three certificates gives lastIdx 3, so only
                    // sigA[2] is kept; a history of zero or one entries is copied as it is.
                    signers = (Signature[]) (1 >= lastIdx ? ArraysKt.toList(sigA) : ResultUtils.singletonList(sigA[lastIdx - 1])).toArray(new Signature[0]);
                }
            } else {
                signers = packageInfo.signatures;
                if (signers == null) {
                    signers = new Signature[0];
                }
            }

            if (signers.length == 0) {
                // An empty signer set from any branch above ends here with
                // IllegalArgumentException.
                throw new IllegalArgumentException("Failed requirement.");
            }
            ArrayList digests = new ArrayList(signers.length);

            for (Signature signature : signers) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");

                // Each byte becomes two lowercase hex digits with no separator, so every digest is
                // a 64-character string.
                digests.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", value -> String.format("%02x", value)));
            }
            List sorted;
            if (digests.size() <= 1) {
                sorted = CollectionsKt.toList(digests);
            } else {
                Object[] array = digests.toArray(new Comparable[0]);
                Comparable[] comparables = (Comparable[]) array;
                Intrinsics.checkNotNullParameter(comparables, "<this>");
                if (comparables.length > 1) {
                    // Natural String order puts the smallest hex digest first, and that digest
                    // becomes the identity.
                    Arrays.sort(comparables);
                }

                sorted = ArraysKt.asList(array);
            }

            // The list is non-empty because the signer array was checked above.
            String first = (String) CollectionsKt.first(sorted);
            Intrinsics.checkNotNull(packageName);
            return new AppIdentity(packageName, first);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
