// Stand-in for Google Play services' auth library (the services app does not run here).
package com.google.android.gms.auth;

import android.content.Intent;

/** An auth failure that the user can fix in the screen that getIntent opens. */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
