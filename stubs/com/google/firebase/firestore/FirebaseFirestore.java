// Stand-in for the Firestore client: every document lives in memory for this process, keyed by its full path.
package com.google.firebase.firestore;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    // "rooms/abc" -> fields; "rooms/abc/participants/uid" -> fields. Sorted, so ids come in order.
    final Map<String, Map<String, Object>> documents = new TreeMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }
}
