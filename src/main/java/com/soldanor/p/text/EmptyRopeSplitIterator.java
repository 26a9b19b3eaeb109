package com.soldanor.p.text;

import java.util.NoSuchElementException;

import com.soldanor.values.SplitIterator;
import com.soldanor.values.TextCursor;

/**
 * The split iterator of an empty {@link CharRope}: it has no tokens.
 */
final class EmptyRopeSplitIterator implements SplitIterator {

    EmptyRopeSplitIterator(CharRope rope) {
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public TextCursor next() {
        throw new NoSuchElementException();
    }
}
