// Stand-in for Google Mobile Ads (part of Google Play services, which does not run here).
package com.google.android.gms.ads;

import android.content.Context;

/** Starting the ads SDK; the stand-in has nothing to start. */
public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
