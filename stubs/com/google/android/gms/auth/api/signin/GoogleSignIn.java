// Stand-in for Google Play services' sign-in here: no sign-in service is reached. The last
// signed-in account is kept in the app's preferences. The sign-in screen answers with data that
// carries the extra "account" (the e-mail signed in) on success or "status" (a status code) on
// failure; no data means the user backed out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    static final String ACCOUNT = "account";

    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(appContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = store(context).getString(ACCOUNT, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return new Task<>(null, new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        String email = data.getStringExtra(ACCOUNT);
        if (email == null) {
            return new Task<>(null, new ApiException(
                    data.getIntExtra("status", GoogleSignInStatusCodes.SIGN_IN_FAILED)));
        }
        store(appContext).edit().putString(ACCOUNT, email).apply();
        return new Task<>(new GoogleSignInAccount(email), null);
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
