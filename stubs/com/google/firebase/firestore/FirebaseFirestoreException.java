// Part of the in-memory Cloud Firestore replacement (see FirebaseFirestore): the error a
// listener may get; the in-memory store never fails.
package com.google.firebase.firestore;

public final class FirebaseFirestoreException extends Exception {
    private FirebaseFirestoreException() {
    }
}
