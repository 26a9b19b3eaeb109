package com.soldanor.engine;

import com.soldanor.dispatch.Snapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a subscription drains its updates for the session's stream: the updates in order, the
 * marks (snapshot, end of snapshot, clear), and the counts of cleared and lost updates.
 */
public class UpdateSink {

    /** The updates drained, in order. */
    public final List<Snapshot> buffer = new ArrayList<>();
    private final List<UpdateKind> marks = new ArrayList<>();
    private int cleared;
    private int lost;

    public void mark(UpdateKind kind) {
        marks.add(kind);
    }

    public void reportCleared(int n) {
        cleared += n;
    }

    public void reportLost(int n) {
        lost += n;
    }

    public List<UpdateKind> getMarks() {
        return marks;
    }

    public int getCleared() {
        return cleared;
    }

    public int getLost() {
        return lost;
    }
}
