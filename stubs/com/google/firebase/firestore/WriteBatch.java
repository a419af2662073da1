// Part of the in-memory Cloud Firestore replacement (see FirebaseFirestore): writes held until
// commit applies them all.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WriteBatch {
    private final List<Runnable> writes = new ArrayList<>();

    WriteBatch() {
    }

    public WriteBatch set(DocumentReference ref, Map<String, ?> data) {
        Map<String, Object> copy = new HashMap<>(data);
        writes.add(() -> ref.set(copy));
        return this;
    }

    public Task<Void> commit() {
        for (Runnable write : writes) write.run();
        writes.clear();
        return new Task<>(null, null);
    }
}
