// Part of the in-memory Cloud Firestore replacement (see FirebaseFirestore): bytes, copied in
// and out.
package com.google.firebase.firestore;

public final class Blob {
    private final byte[] bytes;

    private Blob(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Blob fromBytes(byte[] bytes) {
        return new Blob(bytes.clone());
    }

    public byte[] toBytes() {
        return bytes.clone();
    }
}
