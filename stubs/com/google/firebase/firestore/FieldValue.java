// Stand-in for the Firestore client: a sentinel that makes update() add to a stored number.
package com.google.firebase.firestore;

public class FieldValue {

    final long increment;

    private FieldValue(long increment) {
        this.increment = increment;
    }

    public static FieldValue increment(long l) {
        return new FieldValue(l);
    }
}
