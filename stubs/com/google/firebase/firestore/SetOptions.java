// Part of the in-memory Cloud Firestore replacement (see FirebaseFirestore).
package com.google.firebase.firestore;

public final class SetOptions {
    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    /** Writes only the given fields and keeps the document's others. */
    public static SetOptions merge() {
        return new SetOptions(true);
    }
}
