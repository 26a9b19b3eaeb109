package com.soldanor.values;

/**
 * Resolves a name (e.g. of a charset) to the thing it names, or null when unknown.
 */
public interface CharsetResolver<T> {

    T resolve(String name);
}
