// Stand-in for Firebase's AuthResult: outcome of a successful sign-in (no members needed).
package com.google.firebase.auth;

/**
 * Empty, unlike Firebase's, which has getUser().
 */
public interface AuthResult {
}
