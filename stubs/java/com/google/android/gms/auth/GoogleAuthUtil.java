// Stand-in for Google auth's token service (Play services are not available here). A token is issued
// for the signed-in account when its scopes were granted, cached in the stand-in's SharedPreferences
// until clearToken, and has the form TOKEN_PREFIX + e-mail + "." + a random part, which
// xnotes.stubs.DriveStandInServer accepts unless it was told to expire it.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import xnotes.stubs.SignInStandIn;

public final class GoogleAuthUtil {
    private static final String OAUTH2 = "oauth2:";
    private static final String KEY_TOKEN = "token:";

    private GoogleAuthUtil() {
    }

    /** scope is "oauth2:" followed by the space-separated scope URIs. */
    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        SharedPreferences prefs = SignInStandIn.prefs(context);
        String email = prefs.getString(SignInStandIn.KEY_EMAIL, null);
        if (account == null || email == null || !email.equals(account.name)) throw new GoogleAuthException("BadUsername");
        if (scope == null || !scope.startsWith(OAUTH2)) throw new GoogleAuthException("Unsupported scope: " + scope);
        Set<String> granted = prefs.getStringSet(SignInStandIn.KEY_SCOPES, Collections.emptySet());
        if (!granted.containsAll(Arrays.asList(scope.substring(OAUTH2.length()).trim().split("\\s+"))))
            throw new GoogleAuthException("NeedPermission");
        synchronized (GoogleAuthUtil.class) {
            String key = KEY_TOKEN + email + " " + scope;
            String token = prefs.getString(key, null);
            if (token == null) {
                token = SignInStandIn.TOKEN_PREFIX + email + "." + UUID.randomUUID();
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    /** Forgets a cached token, so the next getToken issues a new one. */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        SharedPreferences prefs = SignInStandIn.prefs(context);
        synchronized (GoogleAuthUtil.class) {
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (entry.getKey().startsWith(KEY_TOKEN) && entry.getValue().equals(token)) editor.remove(entry.getKey());
            }
            editor.commit();
        }
    }
}
