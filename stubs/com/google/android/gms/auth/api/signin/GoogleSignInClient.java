// Stand-in for Google Play services' sign-in client here: no sign-in service is reached; the
// sign-in screen is whatever answers its intent (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.SIGN_IN");
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            return new Task<>(null, new ApiException(GoogleSignInStatusCodes.SIGN_IN_REQUIRED));
        }
        return new Task<>(account, null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.store(context).edit().remove(GoogleSignIn.ACCOUNT).apply();
        return new Task<>(null, null);
    }
}
