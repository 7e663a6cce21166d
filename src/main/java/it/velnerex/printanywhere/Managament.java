package it.velnerex.printanywhere;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * State shared by the screens: whether an interstitial is on screen, whether the Cloud Print
 * dialog already appeared, whether a preview is open and which file it shows.
 */
public class Managament {
    /** Adobe Acrobat Reader, the viewer that previews PDFs. */
    public static final String PackageADOBE = "com.adobe.reader";

    private static boolean interstitial = false;
    private static boolean apparizione = false;
    private static boolean anteprima = false;
    private static File getFile;

    public static void setInterstitial(boolean value) {
        interstitial = value;
    }

    public static boolean isApparizione() {
        return apparizione;
    }

    public static void setApparizione(boolean value) {
        apparizione = value;
    }

    public static boolean isAnteprima() {
        return anteprima;
    }

    public static void setAnteprima(boolean value) {
        anteprima = value;
    }

    public static void setGetFile(File file) {
        getFile = file;
    }

    /**
     * Opens file in the app named by packageName when it is installed; otherwise opens that app's
     * page in the store, so the user can install it.
     */
    public static void startNewActivity(Context context, String packageName, File file, String mimetype) {
        Intent intent;
        if (context.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file)
                    : Uri.fromFile(file);
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimetype).setPackage(packageName)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
