// Stand-in for Google sign-in's account (Play services are not available here).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import java.util.Set;

public final class GoogleSignInAccount {
    static final String ACCOUNT_TYPE = "com.google";

    private final String email;
    private final String displayName;
    /**
     * Play services return these as Scope objects from getGrantedScopes(); here they are
     * package-private.
     */
    final Set<String> grantedScopes;

    GoogleSignInAccount(String email, String displayName, Set<String> grantedScopes) {
        this.email = email;
        this.displayName = displayName;
        this.grantedScopes = grantedScopes;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Account getAccount() {
        return email == null || email.isEmpty() ? null : new Account(email, ACCOUNT_TYPE);
    }
}
