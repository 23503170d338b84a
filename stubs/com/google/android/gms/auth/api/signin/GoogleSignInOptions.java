// Stand-in for Google Play services' sign-in options here: they carry nothing.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
