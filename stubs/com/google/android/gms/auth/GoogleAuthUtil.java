// Stand-in for Google Play services' auth library (the services app does not run here).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.UUID;

/**
 * OAuth tokens for the Google accounts on the device, kept in the platform's AccountManager: a
 * token is made the first time an account asks for a scope and given again until it is cleared.
 */
public class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String token = manager.peekAuthToken(account, scope);
                if (token == null) {
                    token = UUID.randomUUID().toString();
                    manager.setAuthToken(account, scope, token);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
