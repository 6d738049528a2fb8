/*
 * Computes a SHA1 digest of an installed package's signing certificate. getSignatureDigest fetches
 * the signatures through the package manager wrapper and hashes the only one. getMessageDigest
 * supplies the digest object and returns null rather than throwing when the algorithm is
 * unavailable.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.permission.PackageManagerWrapper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PackageSignatures {
    public static byte[]
    getSignatureDigest(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = PackageManagerWrapper.forContext(context).getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

        // Only a package with exactly one signature gets a digest; a null array, no signatures or
        // several all return null.
        if (packageInfo.signatures != null && packageInfo.signatures.length == 1) {
            MessageDigest messageDigest = getMessageDigest("SHA1");
            if (messageDigest != null) {
                return messageDigest.digest(packageInfo.signatures[0].toByteArray());
            }
        }

        return null;
    }

    public static MessageDigest
    getMessageDigest(String algorithm) {
        int retry = 2;
        // Makes at most two getInstance attempts before giving up with null.
        for (int l = 0; l < retry; l++) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
                if (messageDigest != null) {
                    return messageDigest;
                }

            } catch (NoSuchAlgorithmException ignored) {
            }
        }

        return null;
    }
}
