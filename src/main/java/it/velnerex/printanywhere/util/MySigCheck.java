package it.velnerex.printanywhere.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

/**
 * Tells whether this copy of the app is signed with the publisher's certificate: "B" when it is,
 * "A" for any other signature.
 */
public class MySigCheck {
    /** SHA-256 of the publisher's release certificate, Base64; set when the release is signed. */
    private static final String PUBLISHER_CERT_SHA256 = "";

    public static String MySigCheck(Activity activity) {
        try {
            Signature[] signatures = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                if (!PUBLISHER_CERT_SHA256.isEmpty() && PUBLISHER_CERT_SHA256.equals(Base64.encodeToString(digest, Base64.NO_WRAP))) {
                    return "B";
                }
            }
        } catch (Exception e) {
            if (DebugClass.Debug) e.printStackTrace();
        }
        return "A";
    }
}
