// Stand-in for Firebase's FirebaseAuth: sign-in succeeds when the credential carries a non-empty token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Only checks that the token is non-empty; Firebase verifies it with its servers and
        // completes later.
        if (credential == null || credential.getToken() == null || credential.getToken().isEmpty()) {
            return Tasks.forException(new Exception("Sign-in failed: no provider token"));
        }
        return Tasks.forResult((AuthResult) new AuthResult() {
        });
    }
}
