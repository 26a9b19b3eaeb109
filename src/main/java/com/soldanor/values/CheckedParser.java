package com.soldanor.values;

/**
 * Makes a value of a text.
 *
 * @param <T> what the text gives
 * @param <E> the exception a text that gives none throws
 */
public interface CheckedParser<T, E extends Exception> {

  T parse(Snapshot text) throws E;
}
