// Stand-in for the Firestore client: a copy of one document's fields taken at read time.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    /**
     * Dotted names are one key here; Firestore reads them as nested paths.
     */
    public String getString(String field) {
        return data != null ? (String) data.get(field) : null;
    }

    public Long getLong(String field) {
        Object value = data != null ? data.get(field) : null;
        return value != null ? ((Number) value).longValue() : null;
    }

    public Boolean getBoolean(String field) {
        return data != null ? (Boolean) data.get(field) : null;
    }
}
