// Part of the in-memory Cloud Firestore replacement (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public final class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A subcollection exists whether or not this document does. */
    public CollectionReference collection(String name) {
        return new CollectionReference(db, path + "/" + name);
    }

    public Task<DocumentSnapshot> get() {
        return new Task<>(snapshot(), null);
    }

    /** Replaces the whole document. */
    public Task<Void> set(Map<String, ?> data) {
        db.write(path, data, false);
        return new Task<>(null, null);
    }

    public Task<Void> set(Map<String, ?> data, SetOptions options) {
        db.write(path, data, options.merge);
        return new Task<>(null, null);
    }

    public Task<Void> delete() {
        db.delete(path);
        return new Task<>(null, null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        // The listener runs at once on the calling thread and after each write, while Firestore
        // delivers events asynchronously on the main thread.
        return db.watch(path, () -> listener.onEvent(snapshot(), null));
    }

    private DocumentSnapshot snapshot() {
        return new DocumentSnapshot(this, db.read(path));
    }
}
