// Stand-in for the Firestore client: one document path in the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        Map<String, Object> data = firestore.documents.get(path);
        return Tasks.forResult(new DocumentSnapshot(getId(), data != null ? new HashMap<>(data) : null));
    }

    public Task<Void> set(Map<String, Object> data) {
        Map<String, Object> stored = new HashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet())
            stored.put(entry.getKey(), write(null, entry.getValue()));
        firestore.documents.put(path, stored);
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> stored = firestore.documents.get(path);
        if (stored == null)
            return Tasks.forException(new Exception("NOT_FOUND: No document to update: " + path));
        // A dotted name is one literal key here, whereas Firestore's update treats dots as a path
        // into nested maps.
        for (Map.Entry<String, Object> entry : data.entrySet())
            stored.put(entry.getKey(), write(stored.get(entry.getKey()), entry.getValue()));
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        return update(data);
    }

    public Task<Void> delete() {
        firestore.documents.remove(path);
        return Tasks.forResult(null);
    }

    // Whole numbers are kept as Long, as Firestore does; an increment adds to the old number (or to 0).
    private static Object write(Object old, Object value) {
        if (value instanceof FieldValue) {
            long by = ((FieldValue) value).increment;
            if (old instanceof Double)
                return (Double) old + by;
            return (old instanceof Long ? (Long) old : 0L) + by;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Float)
            return ((Float) value).doubleValue();
        return value;
    }
}
