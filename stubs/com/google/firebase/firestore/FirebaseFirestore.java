// Replacement for Cloud Firestore, a server that can't be had here: one in-memory store per
// process, shared by every instance, so a second FirebaseSync in the same process is a second
// phone on the same server. Documents are kept by path; snapshot listeners run after each write
// that touches their document or collection.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class FirebaseFirestore {
    private static final FirebaseFirestore STORE = new FirebaseFirestore();

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new CopyOnWriteArrayList<>();
    private final AtomicLong lastId = new AtomicLong();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance(FirebaseApp app) {
        return STORE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public WriteBatch batch() {
        return new WriteBatch();
    }

    /** Ids grow with each call, so documents without an order come in the order they were made. */
    String newId() {
        return String.format(Locale.ROOT, "%020d", lastId.incrementAndGet());
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : new HashMap<>(data);
    }

    /** The documents directly inside a collection, in id order. */
    synchronized List<DocumentSnapshot> children(String collectionPath) {
        List<DocumentSnapshot> result = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
            if (entry.getKey().indexOf('/', prefix.length()) >= 0) continue;
            result.add(new DocumentSnapshot(new DocumentReference(this, entry.getKey()), new HashMap<>(entry.getValue())));
        }
        return result;
    }

    void write(String path, Map<String, ?> data, boolean merge) {
        synchronized (this) {
            Map<String, Object> stored = merge && documents.containsKey(path) ? documents.get(path) : new HashMap<>();
            for (Map.Entry<String, ?> field : data.entrySet()) {
                Object value = field.getValue();
                stored.put(field.getKey(), value instanceof FieldValue ? new Date() : value);
            }
            documents.put(path, stored);
        }
        changed(path);
    }

    void delete(String path) {
        synchronized (this) {
            documents.remove(path);
        }
        changed(path);
    }

    /** Runs onChange now, then after each write to path itself or to a document directly inside it. */
    ListenerRegistration watch(String path, Runnable onChange) {
        Watch watch = new Watch(path, onChange);
        watches.add(watch);
        onChange.run();
        return () -> watches.remove(watch);
    }

    private void changed(String documentPath) {
        String collectionPath = documentPath.substring(0, documentPath.lastIndexOf('/'));
        for (Watch watch : watches) {
            if (watch.path.equals(documentPath) || watch.path.equals(collectionPath)) watch.onChange.run();
        }
    }

    private static final class Watch {
        final String path;
        final Runnable onChange;

        Watch(String path, Runnable onChange) {
            this.path = path;
            this.onChange = onChange;
        }
    }
}
