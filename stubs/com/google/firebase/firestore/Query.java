// Stand-in for the Firestore client: a read of one collection, optionally filtered by one field.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseFirestore firestore;
    final String path;
    private final String field;
    private final Object value;

    Query(FirebaseFirestore firestore, String path, String field, Object value) {
        this.firestore = firestore;
        this.path = path;
        this.field = field;
        this.value = value;
    }

    /**
     * Each call replaces any earlier filter, whereas Firestore keeps every chained condition.
     */
    public Query whereGreaterThan(String field, Object value) {
        return new Query(firestore, path, field, value);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : firestore.documents.entrySet()) {
            String key = entry.getKey();
            int slash = key.lastIndexOf('/');
            if (!key.substring(0, slash).equals(path))
                continue;
            if (field != null && compare(entry.getValue().get(field), value) <= 0)
                continue;
            result.add(new DocumentSnapshot(key.substring(slash + 1), new HashMap<>(entry.getValue())));
        }
        if (field != null) {
            final String f = field;
            result.sort((a, b) -> compare(a.data.get(f), b.data.get(f)));
        }
        return Tasks.forResult(new QuerySnapshot(result));
    }

    // Numbers compare with numbers and strings with strings; anything else (e.g. a missing field) is "not greater".
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a, y = (Number) b;
            if (x.doubleValue() != y.doubleValue())
                return Double.compare(x.doubleValue(), y.doubleValue());
            return Long.compare(x.longValue(), y.longValue());
        }
        if (a instanceof String && b instanceof String)
            return ((String) a).compareTo((String) b);
        return -1;
    }
}
