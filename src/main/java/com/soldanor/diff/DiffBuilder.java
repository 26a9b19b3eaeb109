package com.soldanor.diff;

/** Writes a difference as a list of operations on the old value. */
abstract class DiffBuilder {

    /** Copies {@code n} chars of the old value. */
    abstract void keep(int n);

    /** Adds the text. */
    abstract void insert(String text);

    /** Skips {@code n} chars of the old value. */
    abstract void delete(int n);

    abstract String build();
}
