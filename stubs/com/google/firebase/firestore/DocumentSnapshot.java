// Part of the in-memory Cloud Firestore replacement (see FirebaseFirestore): a copy of one
// document as it was when read.
package com.google.firebase.firestore;

import java.util.Map;

public final class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    /** data is null when the document does not exist. */
    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public String getString(String field) {
        Object value = get(field);
        return value instanceof String ? (String) value : null;
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    public Double getDouble(String field) {
        Object value = get(field);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public Blob getBlob(String field) {
        Object value = get(field);
        return value instanceof Blob ? (Blob) value : null;
    }

    Object get(String field) {
        return data == null ? null : data.get(field);
    }
}
