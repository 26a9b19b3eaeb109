package com.soldanor.values;

/** The parts of a {@link Snapshot}, one after the other (see {@link Snapshot#split}). */
public interface Tokenizer {

  boolean hasNext();

  Snapshot next();
}
