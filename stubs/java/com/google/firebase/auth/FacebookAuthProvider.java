// Stand-in for Firebase's FacebookAuthProvider: wraps a Facebook access token in an AuthCredential.
package com.google.firebase.auth;

public final class FacebookAuthProvider {
    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(accessToken);
    }
}
