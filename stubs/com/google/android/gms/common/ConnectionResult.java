// Stand-in for Google Play services' client library (the services app does not run here).
package com.google.android.gms.common;

/** Status codes of Google Play services. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
}
