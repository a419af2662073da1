// Part of the in-memory Cloud Firestore replacement (see FirebaseFirestore): the store writes
// its own time in place of serverTimestamp().
package com.google.firebase.firestore;

public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
