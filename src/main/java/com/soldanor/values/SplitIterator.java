package com.soldanor.values;

/**
 * Walks the parts of a text between the occurrences of a delimiter
 * (see {@link TextCursor#tokenFor(char)}).
 */
public interface SplitIterator {

  public boolean hasNext();

  public TextCursor next();
}
