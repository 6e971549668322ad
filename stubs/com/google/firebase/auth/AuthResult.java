// Stand-in for the Firebase Auth client: the result of a sign-in or account creation.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
