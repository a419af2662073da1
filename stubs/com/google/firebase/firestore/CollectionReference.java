// Part of the in-memory Cloud Firestore replacement (see FirebaseFirestore).
package com.google.firebase.firestore;

public final class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    /** A document with a new unique id. */
    public DocumentReference document() {
        return document(db.newId());
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, path + "/" + id);
    }
}
