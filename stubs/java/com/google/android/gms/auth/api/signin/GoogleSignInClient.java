// Stand-in for Google sign-in's client (Play services are not available here): its sign-in intent
// goes to the stand-in step of xnotes.stubs.SignInStandIn.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import xnotes.stubs.SignInStandIn;

public final class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(SignInStandIn.ACTION_SIGN_IN)
                .putExtra(SignInStandIn.EXTRA_SCOPES, options.scopes.toArray(new String[0]));
    }

    /** Forgets the signed-in account and its cached tokens. */
    public Task<Void> signOut() {
        SignInStandIn.prefs(context).edit().clear().apply();
        return Tasks.forResult(null);
    }
}
