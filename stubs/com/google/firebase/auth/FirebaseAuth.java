// Stand-in for the Firebase Auth client: accounts and the signed-in user live in memory for this process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike Firebase, the returned Task is already complete, and no weak-password or email-format
     * check is made.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = email.toLowerCase();
        if (users.containsKey(key))
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28));
        users.put(key, user);
        passwords.put(key, password);
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = email.toLowerCase();
        if (!users.containsKey(key))
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        if (!passwords.get(key).equals(password))
            return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
        return signIn(users.get(key));
    }

    private Task<AuthResult> signIn(final FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult((AuthResult) new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser != null ? currentUser.getUid() : null;
    }

    public void signOut() {
        currentUser = null;
    }
}
