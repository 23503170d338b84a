// Stand-in for Google Play services' signed-in account here: it is known by its e-mail address.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
