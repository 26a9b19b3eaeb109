/*
 * A TextCursor over chars[offset .. offset+length), with every index it takes or returns counted
 * from offset. skip, substring and tokenFor build new views on the same array. The text searches
 * all go through the static indexOf, and the start and end checks give it a window exactly as wide
 * as the text.
 */
package com.soldanor.p.text;

import com.soldanor.values.Snapshot;
import com.soldanor.values.SplitIterator;
import com.soldanor.values.TextCursor;

/**
 * The text held by a range of a char array; the array is shared, not copied.
 */
public final class CharArrayText implements TextCursor {

    private final char[] chars;
    private final int offset;
    private final int length;

    public CharArrayText(char[] chars, int offset, int length) {
        this.chars = chars;
        this.offset = offset;
        this.length = length;
    }

    /** Index of text inside chars[start .. start+len), counted from start, or -1. */
    public static int indexOf(String text, char[] chars, int start, int len) {
        // This is the last start worth trying. If text is longer than the range it is negative, so
        // the loop never runs and -1 is returned, while empty text matches at 0. For example, "ab"
        // in "xab" gives last 1: i=0 fails at once, and i=1 matches both chars, so 1 is returned.
        int last = len - text.length();
        for (int i = 0; i <= last; i++) {
            int j = 0;
            while (j < text.length() && chars[start + i + j] == text.charAt(j)) {
                j++;
            }
            if (j == text.length()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public Snapshot snapshot() {
        return Snapshot.of(chars, offset, length);
    }

    @Override
    public TextCursor skip(int count) {
        return new CharArrayText(chars, offset + count, length - count);
    }

    @Override
    public TextCursor substring(int from, int to) {
        return new CharArrayText(chars, offset + from, to - from);
    }

    @Override
    public int indexOfText(String text) {
        return indexOf(text, chars, offset, length);
    }

    @Override
    public int indexOf(char c, int fromIndex) {
        // A negative fromIndex counts as 0, and a hit is returned relative to offset.
        for (int i = Math.max(fromIndex, 0); i < length; i++) {
            if (chars[offset + i] == c) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean startsWithText(String text) {
        // The window is only text.length() wide, so indexOf can answer only 0 or -1, and 0 means
        // the prefix matches.
        return text.length() <= length && indexOf(text, chars, offset, text.length()) == 0;
    }

    @Override
    public boolean endsWithText(String text) {
        return text.length() <= length
                && indexOf(text, chars, offset + length - text.length(), text.length()) == 0;
    }

    @Override
    public SplitIterator tokenFor(char c) {
        return new SingleChunkSplitIterator(chars, offset, length, c);
    }
}
