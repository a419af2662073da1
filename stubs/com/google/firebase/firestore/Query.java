// Part of the in-memory Cloud Firestore replacement (see FirebaseFirestore): a query over the
// documents directly inside one collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Comparator;
import java.util.List;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final Comparator<DocumentSnapshot> order;
    private final int limit;
    private final boolean fromEnd;

    Query(FirebaseFirestore db, String path) {
        this(db, path, null, -1, false);
    }

    private Query(FirebaseFirestore db, String path, Comparator<DocumentSnapshot> order, int limit, boolean fromEnd) {
        this.db = db;
        this.path = path;
        this.order = order;
        this.limit = limit;
        this.fromEnd = fromEnd;
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        // Documents lacking the field stay in the result and sort first; Cloud Firestore leaves
        // them out of an orderBy query.
        Comparator<DocumentSnapshot> byField = (a, b) -> compare(a.get(field), b.get(field));
        if (direction == Direction.DESCENDING) byField = byField.reversed();
        return new Query(db, path, order == null ? byField : order.thenComparing(byField), limit, fromEnd);
    }

    public Query limit(long count) {
        return new Query(db, path, order, (int) count, false);
    }

    /**
     * Works without any orderBy here; Cloud Firestore rejects a limitToLast query that has no
     * orderBy.
     */
    public Query limitToLast(long count) {
        return new Query(db, path, order, (int) count, true);
    }

    public Task<QuerySnapshot> get() {
        return new Task<>(run(), null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.watch(path, () -> listener.onEvent(run(), null));
    }

    private QuerySnapshot run() {
        List<DocumentSnapshot> documents = db.children(path);
        // The sort is stable, so documents that tie keep their id order.
        if (order != null) documents.sort(order);
        if (limit >= 0 && documents.size() > limit) {
            documents = fromEnd ? documents.subList(documents.size() - limit, documents.size()) : documents.subList(0, limit);
        }
        return new QuerySnapshot(documents);
    }

    /** Numbers compare by value, other values of one kind by their own order; a missing value comes first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        // Values of different kinds compare as equal here, while Cloud Firestore orders values by
        // kind.
        return Boolean.compare(a != null, b != null);
    }
}
