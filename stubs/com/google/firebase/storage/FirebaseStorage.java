// Stand-in for the Firebase Storage client: files go under a temp folder for this process.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    // e.g. /tmp/firebase-storage-12345; a reference "users/x.jpg" is the file <root>/users/x.jpg.
    final File root = new File(System.getProperty("java.io.tmpdir"), "firebase-storage-" + ProcessHandle.current().pid());

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(new File(root, path));
    }
}
