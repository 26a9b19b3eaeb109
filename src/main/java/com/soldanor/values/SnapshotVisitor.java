package com.soldanor.values;

/** Makes a result out of a {@link Snapshot} (see {@link Snapshot#accept}). */
public interface SnapshotVisitor<R> {

    R visit(Snapshot snapshot);
}
