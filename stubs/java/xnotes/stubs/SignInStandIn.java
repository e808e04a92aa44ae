// Stand-in for the Google account chooser step of Google sign-in, which needs Play services: the
// sign-in intent (GoogleSignInClient.getSignInIntent) carries ACTION_SIGN_IN and the requested
// scopes; a test (or the start) answers it with answer(...), which signs the account in.
package xnotes.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;

public final class SignInStandIn {
    public static final String ACTION_SIGN_IN = "xnotes.stubs.action.GOOGLE_SIGN_IN";
    public static final String EXTRA_SCOPES = "xnotes.stubs.extra.SCOPES";
    public static final String EXTRA_EMAIL = "xnotes.stubs.extra.EMAIL";
    public static final String EXTRA_DISPLAY_NAME = "xnotes.stubs.extra.DISPLAY_NAME";

    /** SharedPreferences of the sign-in stand-in: the signed-in account and the cached tokens. */
    public static final String PREFS = "xnotes_standin_google_signin";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_SCOPES = "scopes";

    /** Every access token GoogleAuthUtil issues starts with this; DriveStandInServer accepts no other. */
    public static final String TOKEN_PREFIX = "xnotes-standin-token.";

    private SignInStandIn() {
    }

    /**
     * Chooses this account on the sign-in step: the account is signed in with the scopes the
     * sign-in intent asked for, and the returned Intent is the result data to hand to the
     * activity's onActivityResult with RESULT_OK.
     */
    public static Intent answer(Context context, Intent signInIntent, String email) {
        String[] scopes = signInIntent.getStringArrayExtra(EXTRA_SCOPES);
        signIn(context, email, scopes == null ? new String[0] : scopes);
        return new Intent()
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_DISPLAY_NAME, displayName(email))
                .putExtra(EXTRA_SCOPES, scopes);
    }

    /** Signs an account in directly, with these scope URIs granted. */
    public static void signIn(Context context, String email, String... scopes) {
        prefs(context).edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_DISPLAY_NAME, displayName(email))
                .putStringSet(KEY_SCOPES, new HashSet<>(Arrays.asList(scopes)))
                .apply();
    }

    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String displayName(String email) {
        int at = email.indexOf('@');
        return at > 0 ? email.substring(0, at) : email;
    }
}
