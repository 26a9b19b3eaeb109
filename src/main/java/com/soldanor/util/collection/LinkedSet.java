package com.soldanor.util.collection;

import java.util.Iterator;
import java.util.LinkedHashSet;

/** A set that keeps its elements in the order they were added, and gives them back in that order. */
public class LinkedSet extends LinkedHashSet<Object> {

    /** Takes out the oldest element; null if the set is empty. */
    public Object poll() {
        Iterator<Object> it = iterator();
        if (!it.hasNext()) {
            return null;
        }
        Object first = it.next();
        it.remove();
        return first;
    }
}
