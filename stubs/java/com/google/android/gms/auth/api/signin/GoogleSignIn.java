// Stand-in for Google sign-in (Play services are not available here): the signed-in account is kept
// in the stand-in's SharedPreferences (xnotes.stubs.SignInStandIn.PREFS).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import xnotes.stubs.SignInStandIn;

public final class GoogleSignIn {
    /** Google sign-in's status code for a sign-in the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = SignInStandIn.prefs(context);
        String email = prefs.getString(SignInStandIn.KEY_EMAIL, null);
        if (email == null) return null;
        return new GoogleSignInAccount(email, prefs.getString(SignInStandIn.KEY_DISPLAY_NAME, null),
                Collections.unmodifiableSet(new HashSet<>(prefs.getStringSet(SignInStandIn.KEY_SCOPES, Collections.emptySet()))));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null) return false;
        for (Scope scope : scopes) if (!account.grantedScopes.contains(scope.getScopeUri())) return false;
        return true;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * Reads the account from the sign-in step's result data; without an account (the user backed
     * out) the task fails with an ApiException of status SIGN_IN_CANCELLED.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(SignInStandIn.EXTRA_EMAIL);
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign in cancelled")));
        }
        String[] scopes = data.getStringArrayExtra(SignInStandIn.EXTRA_SCOPES);
        Set<String> granted = scopes == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(Arrays.asList(scopes)));
        return Tasks.forResult(new GoogleSignInAccount(email, data.getStringExtra(SignInStandIn.EXTRA_DISPLAY_NAME), granted));
    }
}
