/*
 * Checks how the app was signed and installed. hasValidSignature hashes each signing certificate
 * with a SHA digest, Base64-encodes it and compares it with one fixed value. It returns true on
 * the first match, and false when none match or anything throws. isInstalledFromStore checks the
 * installer package name against the list in packages.
 */
package screen.recorder.prefs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.List;

public class SignatureChecker {
    private static final String[] STORE_PACKAGES = {
            "com.android.vending", "com.google.android.feedback"
    };

    public static boolean hasValidSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                // "SHA" is the standard Java name for SHA-1, so each digest is 20 bytes.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the output with a line break, which trim removes before the
                // comparison.
                String sha1Hash = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();

                String validSign = "+j5MhX/gO3pmYOEk++siPBZG+AQ=";
                if (validSign.equals(sha1Hash)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Ignore if there is any exception.
        }
        return false;
    }

    public static boolean isInstalledFromStore(Context context) {
        List<String> packages = com.google.android.gms.common.util.b_2.c(STORE_PACKAGES);
        // getInstallerPackageName returns null when no installer is recorded, and that case yields
        // false.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null && packages.contains(installer);
    }
}
