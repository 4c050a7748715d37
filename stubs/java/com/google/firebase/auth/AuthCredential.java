// Stand-in for Firebase's AuthCredential: holds the identity provider's token.
package com.google.firebase.auth;

public class AuthCredential {
    private final String token;

    AuthCredential(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
