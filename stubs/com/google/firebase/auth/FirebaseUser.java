// Stand-in for the Firebase Auth client: a user account kept in memory for this process.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private String displayName;
    private Uri photoUri;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayName != null)
            displayName = request.displayName;
        if (request.photoUri != null)
            photoUri = request.photoUri;
        return Tasks.forResult(null);
    }
}
