// Stand-in for the Firestore client: a collection path in the in-memory store.
package com.google.firebase.firestore;

import java.util.Random;

public class CollectionReference extends Query {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new Random();

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, null, null);
    }

    /**
     * A slashed id is accepted here; Firestore rejects a path naming no document.
     */
    public DocumentReference document(String id) {
        return new DocumentReference(firestore, path + "/" + id);
    }

    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++)
            id.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return document(id.toString());
    }
}
