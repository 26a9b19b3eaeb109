package com.soldanor.p.text;

import com.soldanor.values.Snapshot;
import com.soldanor.values.SplitIterator;
import com.soldanor.values.TextCursor;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Text kept as a list of char chunks. Reading starts at {@link #start}
 * in the first chunk.
 */
public final class CharRope implements TextCursor {
  private static final int ZERO = 0;
  /**
   * The chunks holding the text.
   */
  private LinkedList<char[]> chunks = new LinkedList<>();
  /**
   * Offset of the first char in the first chunk of {@linkplain #chunks}.
   */
  private int start = 0;
  /**
   * Number of chars in this rope.
   */
  private int length = 0;
  private static final com.soldanor.init.Logger log;
  static final boolean ASSERTIONS_DISABLED;
  private static final String[] encodedStrings;
  private static final String[] decodedCache;
  static {
    // unpacks the encoded strings: two packed texts, each a sequence of length-prefixed parts
    String[] arr = new String[12];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char partLength = '\u0003';
    int pos = -1;
    int key = 100;
    boolean secondPass = false;
    while (packedLength > 0) {
      pos++;
      char[] chars = packed.substring(pos, pos + partLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0: mask = 90; break;
          case 1: mask = 119; break;
          case 2: mask = 100; break;
          case 3: mask = 94; break;
          case 4: mask = 74; break;
          case 5: mask = 120; break;
          default: mask = 103; break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      arr[count++] = new String(chars).intern();
      pos += partLength;
      if (pos < packedLength) {
        partLength = packed.charAt(pos);
        continue;
      }
      if (secondPass) {
        break;
      }
      packed = "";
      packedLength = "".length();
      partLength = '(';
      pos = -1;
      key = 5;
      secondPass = true;
    }
    encodedStrings = arr;
    decodedCache = new String[12];
    java.util.Arrays.fill(decodedCache, "");
    boolean disabled;
    try {
      disabled = !CharRope.class.desiredAssertionStatus();
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
    ASSERTIONS_DISABLED = disabled;
    log = com.soldanor.init.Logger.getLogger(
      decode(-22418, 6915),
      decode(-22417, -10438),
      decode(-22425, -12054)
    );
  }

  /**
   * Checks the invariants of this rope.
   */
  private boolean isValid() {
    int flag = Item.getFlag();
    try {
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (chunks == null) {
        throw new AssertionError();
      }
      if (!chunks.isEmpty()) {
        if (chunks.size() == 1) {
          char[] chunk = chunks.getFirst();
          if (ASSERTIONS_DISABLED) { // skip next
          } else if (chunk == null || chunk.length == ZERO) {
            throw new AssertionError();
          }
          if (ASSERTIONS_DISABLED) { // skip next
          } else if (start + length > chunk.length) {
            throw new AssertionError();
          }
          if (ASSERTIONS_DISABLED) { // skip next
          } else if (isNotLowSurrogate(chunk[start]) == false) {
            throw new AssertionError();
          }
          if (flag == 0) {
            return true;
          }
        }
        Iterator<char[]> it = chunks.iterator();
        int chunkIndex = ZERO;
        char[] chunk = it.next();
        if (ASSERTIONS_DISABLED) { // skip next
        } else if (chunk == null || chunk.length == ZERO) {
          throw new AssertionError();
        }
        if (ASSERTIONS_DISABLED) { // skip next
        } else if (start >= chunk.length) {
          throw new AssertionError();
        }
        if (ASSERTIONS_DISABLED) { // skip next
        } else if (start + length <= chunk.length) { // at least two chunks
          throw new AssertionError();
        }
        if (ASSERTIONS_DISABLED) { // skip next
        } else if (isNotLowSurrogate(chunk[start]) == false) {
          throw new AssertionError();
        }
        chunkIndex += chunk.length - start;
        while (it.hasNext()) {
          chunk = it.next();
          if (ASSERTIONS_DISABLED) { // skip next
          } else if (chunk == null || chunk.length == ZERO) {
            throw new AssertionError();
          }
          if (ASSERTIONS_DISABLED) { // skip next
          } else if (chunk.length > length - chunkIndex) {
            throw new AssertionError();
          }
          chunkIndex += chunk.length;
          if (flag != 0) {
            break;
          }
        }
        if (ASSERTIONS_DISABLED) { // skip next
        } else if (chunkIndex != length) {
          throw new AssertionError();
        }
        return true;
      }
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (start != ZERO) {
        throw new AssertionError();
      }
      if (ASSERTIONS_DISABLED) { // skip next
        return true;
      }
      if (length != ZERO) {
        throw new AssertionError();
      }
      return true;
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  private static boolean isNotLowSurrogate(char c) {
    try {
      return Character.isLowSurrogate(c) == false;
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  public CharRope() {
    super();
    if (ASSERTIONS_DISABLED) { // skip next
    } else {
      try {
        if (!isValid()) {
          throw new AssertionError();
        }
      } catch (IllegalArgumentException e) {
        throw wrap(e);
      }
    }
  }

  /**
   * Appends the given chars; the array is kept, not copied.
   */
  public void append(char[] chars) {
    try {
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (!isValid()) {
        throw new AssertionError();
      }
      if (chars == null || chars.length == ZERO) {
        return;
      }
      compact();
      chunks.add(chars);
      length += chars.length;
      if (ASSERTIONS_DISABLED) { // skip next
        return;
      }
      if (!isValid()) {
        throw new AssertionError();
      }
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  /**
   * Appends {@code count} chars of the given array, starting at {@code offset}.
   */
  public void appendRange(char[] chars, int offset, int count) {
    int flag = Item.getFlag();
    try {
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (!isValid()) {
        throw new AssertionError();
      }
      if (chars == null || count == ZERO) {
        return;
      }
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (ZERO > offset || (offset + count) > (chars.length)) {
        throw new AssertionError();
      }
      compact();
      if (offset <= ZERO && (offset + count) >= (chars.length)) { // the whole array is used as it is
      } else {
        if (chunks.isEmpty()) {
          start = offset;
        }
        if (!chunks.isEmpty() || flag != 0) {
          chars = copyRange(chars, offset, count);
        }
      }
      chunks.add(chars);
      length += count;
      if (ASSERTIONS_DISABLED) { // skip next
        return;
      }
      if (!isValid()) {
        throw new AssertionError();
      }
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  /**
   * Moves all the chunks of {@code other} to the end of this rope,
   * leaving {@code other} empty.
   */
  public void appendAll(CharRope other) {
    try {
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (!isValid()) {
        throw new AssertionError();
      }
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (!other.isValid()) {
        throw new AssertionError();
      }
      compact();
      chunks.addAll(other.chunks);
      length += other.length;
      other.chunks.clear();
      other.start = ZERO;
      other.length = ZERO;
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (!other.isValid()) {
        throw new AssertionError();
      }
      if (ASSERTIONS_DISABLED) { // skip next
        return;
      }
      if (!isValid()) {
        throw new AssertionError();
      }
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  @Override
  public int length() {
    try {
      return length;
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  public boolean isEmpty() {
    try {
      return length == ZERO;
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  /**
   * Returns a new rope sharing the chunks of this one.
   */
  public CharRope copy() {
    try {
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (!isValid()) {
        throw new AssertionError();
      }
      CharRope other = new CharRope();
      other.chunks.addAll(chunks);
      other.start = start;
      other.length = length;
      if (ASSERTIONS_DISABLED) { // skip next
        return other;
      }
      if (!other.isValid()) {
        throw new AssertionError();
      }
      return other;
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  /**
   * Writes all the chunks to the given writer.
   */
  public void writeTo(MessageWriter writer) {
    int flag = Item.getFlag();
    try {
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (!isValid()) {
        throw new AssertionError();
      }
      if (!chunks.isEmpty()) {
        normalize();
        Iterator<char[]> it = chunks.iterator();
        do {
          if (!it.hasNext()) {
            break;
          }
          writer.write(it.next());
        } while (flag == 0);
      }
      if (ASSERTIONS_DISABLED) { // skip next
        return;
      }
      if (!isValid()) {
        throw new AssertionError();
      }
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  /**
   * Returns the whole text as a single snapshot; several chunks are joined into a new array.
   */
  @Override
  public Snapshot snapshot() {
    int flag = Item.getState();
    try {
      if (!ASSERTIONS_DISABLED && !isValid()) {
        throw new AssertionError();
      }
      if (chunks.isEmpty()) {
        return Snapshot.EMPTY;
      }
      if (chunks.size() == 1) {
        return Snapshot.of(chunks.getFirst(), start, length);
      }
      int chunkIndex = ZERO;
      char[] joinedChunk = new char[length];
      Iterator<char[]> it = chunks.iterator();
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (!it.hasNext()) {
        throw new AssertionError();
      }
      char[] chunk = it.next();
      int remainingInFirst = chunk.length - start;
      System.arraycopy(chunk, start, joinedChunk, chunkIndex, remainingInFirst);
      chunkIndex += remainingInFirst;
      while (it.hasNext()) {
        chunk = it.next();
        System.arraycopy(chunk, ZERO, joinedChunk, chunkIndex, chunk.length);
        chunkIndex += chunk.length;
        if (flag == 0) {
          break;
        }
      }
      if (!ASSERTIONS_DISABLED && chunkIndex != length) {
        throw new AssertionError();
      }
      if (ASSERTIONS_DISABLED) { // skip next
        return Snapshot.of(joinedChunk, ZERO, length);
      }
      if (!isValid()) {
        throw new AssertionError();
      }
      return Snapshot.of(joinedChunk, ZERO, length);
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  /**
   * Returns the text after the first {@code count} chars; this rope is not changed.
   */
  @Override
  public TextCursor skip(int count) {
    try {
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (!isValid()) {
        throw new AssertionError();
      }
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (count < ZERO || count > length) {
        throw new AssertionError();
      }
      if (count == ZERO) {
        return copy();
      }
      if (chunks.isEmpty()) {
        if (ASSERTIONS_DISABLED) { // skip next
        } else {
          throw new AssertionError();
        }
        return Snapshot.EMPTY;
      }
      if (chunks.size() == 1) {
        return new CharArrayText(chunks.getFirst(), (start + count), (length - count));
      }
      CharRope substring = new CharRope();
      RopeCursor cursor = new RopeCursor(this, null);
      cursor.advance(count);
      cursor.copyTo((length - count), substring);
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (!cursor.isAtEnd()) {
        throw new AssertionError();
      }
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (substring.isValid() != true) {
        throw new AssertionError();
      }
      if (ASSERTIONS_DISABLED) { // skip next
        return substring;
      }
      if (!isValid()) {
        throw new AssertionError();
      }
      return substring;
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  /**
   * Returns the chars from {@code from} (inclusive) to {@code to} (exclusive);
   * this rope is not changed.
   */
  @Override
  public TextCursor substring(int from, int to) {
    try {
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (!isValid()) {
        throw new AssertionError();
      }
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (from < ZERO || from > to || to > length) {
        throw new AssertionError();
      }
      if (from == to) {
        return Snapshot.EMPTY;
      }
      if (chunks.isEmpty()) {
        if (ASSERTIONS_DISABLED) { // skip next
        } else {
          throw new AssertionError();
        }
        return Snapshot.EMPTY;
      }
      if (!(chunks.size() == 1 || (chunks.getFirst()).length >= (start + to))) { // the range spans several chunks
      } else {
        return new CharArrayText(chunks.getFirst(), (start + from), (to - from));
      }
      CharRope substring = new CharRope();
      RopeCursor cursor = new RopeCursor(this, null);
      cursor.advance(from);
      cursor.copyTo((to - from), substring);
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (substring.isValid() != true) {
        throw new AssertionError();
      }
      if (ASSERTIONS_DISABLED) { // skip next
        return substring;
      }
      if (!isValid()) {
        throw new AssertionError();
      }
      return substring;
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  /**
   * Moves the whole content into a new rope and leaves this one empty.
   */
  public TextCursor drain() {
    try {
      if (!ASSERTIONS_DISABLED && !isValid()) {
        throw new AssertionError();
      }
      CharRope result = new CharRope();
      result.chunks = chunks;
      result.start = start;
      result.length = length;
      chunks = new LinkedList<char[]>();
      start = ZERO;
      length = ZERO;
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (!result.isValid()) {
        throw new AssertionError();
      }
      if (ASSERTIONS_DISABLED) { // skip next
        return result;
      }
      if (!isValid()) {
        throw new AssertionError();
      }
      return result;
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  /**
   * Removes the first {@code count} chars from this rope and returns them.
   */
  public TextCursor takePrefix(int count) {
    try {
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (!isValid()) {
        throw new AssertionError();
      }
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (count < ZERO || count > length) {
        throw new AssertionError();
      }
      if (count == ZERO) {
        return Snapshot.EMPTY;
      }
      if (chunks.isEmpty()) {
        if (ASSERTIONS_DISABLED) { // skip next
        } else {
          throw new AssertionError();
        }
        return Snapshot.EMPTY;
      }
      if (!(chunks.size() == 1 || (chunks.getFirst()).length >= (start + count))) {
        // the prefix spans several chunks
        CharRope prefix = new CharRope();
        RopeCursor cursor = new RopeCursor(this, null);
        cursor.moveTo(count, prefix);
        if (ASSERTIONS_DISABLED) { // skip next
        } else if (!prefix.isValid()) {
          throw new AssertionError();
        }
        if (ASSERTIONS_DISABLED) { // skip next
          return prefix;
        }
        if (!isValid()) {
          throw new AssertionError();
        }
        return prefix;
      }
      CharArrayText prefix = new CharArrayText(chunks.getFirst(), start, count);
      start += count;
      length -= count;
      if (length == ZERO || start == (chunks.getFirst()).length) {
        chunks.removeFirst();
        start = ZERO;
      }
      if (ASSERTIONS_DISABLED) { // skip next
        return prefix;
      }
      if (!isValid()) {
        throw new AssertionError();
      }
      return prefix;
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  /**
   * Discards the first {@code count} chars.
   */
  public void removePrefix(int count) {
    int flag = Item.getState();
    try {
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (!isValid()) {
        throw new AssertionError();
      }
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (count < ZERO || count > length) {
        throw new AssertionError();
      }
      if (count == ZERO) { // nothing to remove
      } else {
        if (chunks.isEmpty()) {
          if (ASSERTIONS_DISABLED) { // skip next
          } else {
            throw new AssertionError();
          }
        } else {
          if ((chunks.size() == 1 || (chunks.getFirst()).length >= (start + count))) {
            start += count;
            length -= count;
            if (length != ZERO && start != (chunks.getFirst()).length) { // the first chunk still has chars
            } else {
              chunks.removeFirst();
              start = ZERO;
              if (flag == 0) {
                new RopeCursor(this, null).discard(count);
              }
            }
          } else {
            new RopeCursor(this, null).discard(count);
          }
        }
      }
      if (ASSERTIONS_DISABLED) { // skip next
        return;
      }
      if (!isValid()) {
        throw new AssertionError();
      }
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  /**
   * Returns the index of the first occurrence of the given text, or -1.
   */
  @Override
  public int indexOfText(String matchingSequence) {
    try {
      int flag = Item.getFlag();
      if (matchingSequence.isEmpty()) {
        return ZERO;
      }
      if (length < matchingSequence.length()) {
        return -1;
      }
      if (chunks.size() == 1) {
        return CharArrayText.indexOf(matchingSequence, chunks.getFirst(), start, length);
      }
      char[] firstChunk = chunks.getFirst();
      if ((firstChunk.length - start) < matchingSequence.length()) {
        return indexOfFrom(matchingSequence, ZERO);
      }
      int internalIndex = CharArrayText.indexOf(matchingSequence, firstChunk, start, (firstChunk.length - start));
      if (internalIndex != -1) {
        return internalIndex;
      }
      // not inside the first chunk: search on from the first position where a match may cross into the next chunk
      int internalLength = firstChunk.length - start;
      int resetIndex = internalLength - matchingSequence.length() + 1;
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (resetIndex < 1) {
        throw new AssertionError();
      }
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (start + resetIndex > firstChunk.length) {
        throw new AssertionError();
      }
      if (start + resetIndex < firstChunk.length) {
        char c = firstChunk[(start + resetIndex)];
        if (Character.isLowSurrogate(c)) {
          if (ASSERTIONS_DISABLED) { // skip next
          } else if (c == matchingSequence.charAt(ZERO)) {
            throw new AssertionError();
          }
          resetIndex++;
        }
        if (flag == 0) {
          return indexOfFrom(matchingSequence, resetIndex);
        }
      }
      char c = firstChunk[(start + resetIndex - 1)];
      if (Character.isHighSurrogate(c)) {
        resetIndex--;
      }
      return indexOfFrom(matchingSequence, resetIndex);
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  /**
   * Returns the index of the first {@code c} at or after {@code fromIndex}, or -1.
   */
  @Override
  public int indexOf(char c, int fromIndex) {
    try {
      int flag = Item.getState();
      if (fromIndex < ZERO) {
        throw new IllegalArgumentException(decode(-22420, -11554) + fromIndex);
      }
      int remaining = length - fromIndex;
      if (remaining <= ZERO) {
        return -1;
      }
      int index = start + fromIndex;
      if (chunks.size() == 1) {
        char[] chk = chunks.get(0);
        while (remaining > 0) {
          if (c == chk[index]) {
            return index - start;
          }
          index++;
          remaining--;
          if (flag == 0) {
            break;
          }
        }
        if (flag != 0) {
          return -1;
        }
      }

      int realIndex = fromIndex;
      Iterator<char[]> it = chunks.iterator();
      char[] chk = it.next();
      // index is an offset into the current chunk's array
      while (index >= chk.length && it.hasNext()) {
        index -= chk.length;
        chk = it.next();
        if (flag == 0) {
          break;
        }
      }
      while (remaining > 0) {
        if (c == chk[index]) {
          return realIndex;
        }
        index++;
        realIndex++;
        remaining--;
        if (index == chk.length && remaining > 0) {
          index = ZERO;
          chk = it.next();
          if (flag == 0) {
            break;
          }
        }
      }
      return -1;
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  /**
   * Searches the given text starting at {@code fromIndex}.
   */
  private int indexOfFrom(String matchingSequence, int fromIndex) {
    try {
      int flag = Item.getFlag();
      if (fromIndex == ZERO) {
        return snapshot().indexOfText(matchingSequence);
      }
      if (log.isDebugEnabled()) {
        if (matchingSequence.equals(decode(-22431, -3702))) {
          log.debug(decode(-22419, 21935));
          if (flag != 0) {
            log.debug(decode(-22428, 14453) + matchingSequence + decode(-22432, -14648));
          }
        } else {
          log.debug(decode(-22428, 14453) + matchingSequence + decode(-22432, -14648));
        }
      }
      RopeCursor cursor = new RopeCursor(this, null);
      cursor.advance(fromIndex);
      int found = cursor.take(length - fromIndex).indexOfText(matchingSequence);
      if (found == -1) {
        return -1;
      }
      return found + fromIndex;
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  /**
   * Tells whether this rope begins with the given text.
   */
  @Override
  public boolean startsWithText(String matchingSequence) {
    try {
      int flag = Item.getFlag();
      int prefixLength = matchingSequence.length();
      if (prefixLength == ZERO) {
        return true;
      }
      if (length < prefixLength) {
        return false;
      }
      if (!(chunks.size() == 1 || (chunks.getFirst()).length >= (start + prefixLength))) {
        // the prefix spans several chunks
        RopeCursor cursor = new RopeCursor(this, null);
        return cursor.take(prefixLength).startsWithText(matchingSequence);
      }
      char[] chars = chunks.getFirst();
      int index = ZERO;
      while (index < prefixLength) {
        if (chars[(start + index)] != matchingSequence.charAt(index)) {
          return false;
        }
        index++;
        if (flag != 0) {
          break;
        }
      }
      return true;
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  /**
   * Returns a split iterator over this rope for the given delimiter.
   */
  @Override
  public SplitIterator tokenFor(char delim) {
    try {
      if (chunks.isEmpty()) {
        return new EmptyRopeSplitIterator(this);
      }
      if (chunks.size() == 1) {
        return new SingleChunkSplitIterator(this, delim);
      }
      return new RopeSplitIterator(this, delim);
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  /**
   * When the rope holds a single chunk, drops it if it is empty, or else
   * trims it to the used chars, so that further chunks can follow it.
   */
  private void compact() {
    int flag = Item.getState();
    if (!ASSERTIONS_DISABLED && !isValid()) {
      throw new AssertionError();
    }
    if (chunks.size() == 1) {
      boolean trim = true;
      if (length == ZERO) {
        chunks.removeFirst();
        start = ZERO;
        trim = flag == 0;
      }
      if (trim) {
        char[] chars = chunks.getFirst();
        if (start + length >= chars.length) { // no chars after the used ones
        } else {
          chunks.set(ZERO, copyRange(chars, start, length));
          start = ZERO;
        }
      }
    }
    if (ASSERTIONS_DISABLED) { // skip next
      return;
    }
    if (!isValid()) {
      throw new AssertionError();
    }
  }

  /**
   * Copies the used part of the first chunk into a new array when needed,
   * so that every chunk can be written out whole.
   */
  private void normalize() {
    int flag = Item.getFlag();
    if (!ASSERTIONS_DISABLED && !isValid()) {
      throw new AssertionError();
    }
    if (ASSERTIONS_DISABLED) { // skip next
    } else if (chunks.isEmpty()) {
      throw new AssertionError();
    }
    char[] chars = chunks.getFirst();
    boolean multiChunk = chunks.size() != 1;
    if (!multiChunk) {
      boolean trim = true;
      if (length == ZERO) {
        chunks.removeFirst();
        start = ZERO;
        trim = flag != 0;
      }
      if (trim && (start > ZERO || (start + length) < chars.length)) {
        chunks.set(ZERO, copyRange(chars, start, length));
        start = ZERO;
        multiChunk = flag != 0;
      }
    }
    if (multiChunk) {
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (length <= ZERO) {
        throw new AssertionError();
      }
      if (start > ZERO || (start + length) < chars.length) {
        chunks.set(ZERO, copyRange(chars, start, Math.min(length, chars.length - start)));
        start = ZERO;
      }
    }
    if (ASSERTIONS_DISABLED) { // skip next
      return;
    }
    if (!isValid()) {
      throw new AssertionError();
    }
  }

  /**
   * Returns a new array with {@code count} chars of {@code source} from {@code fromIndex}.
   */
  private static char[] copyRange(char[] source, int fromIndex, int count) {
    try {
      if (ASSERTIONS_DISABLED) { // skip next
      } else if (count <= ZERO) {
        throw new AssertionError();
      }
      char[] trunk = new char[count];
      System.arraycopy(source, fromIndex, trunk, ZERO, count);
      return trunk;
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  @Override
  public boolean endsWithText(String matchingSequence) {
    try {
      if (log.isWarnEnabled()) {
        log.warn(decode(-22426, 25429), new Exception(decode(-22429, 16038)));
      }
      return false;
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    try {
      if (log.isWarnEnabled()) {
        log.warn(decode(-22427, -21141), new Exception(decode(-22430, -16288)));
      }
      if (obj == this) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (obj instanceof CharRope == false) {
        return false;
      }
      return snapshot().equals(((CharRope)obj).snapshot());
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  @Override
  public String toString() {
    try {
      if (log.isWarnEnabled()) {
        log.warn(decode(-22427, -21141), new Exception(decode(-22430, -16288)));
      }
      return snapshot().asString();
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  @Override
  public int hashCode() {
    try {
      if (log.isWarnEnabled()) {
        log.warn(decode(-22427, -21141), new Exception(decode(-22430, -16288)));
      }
      return snapshot().asString().hashCode();
    } catch (IllegalArgumentException e) {
      throw wrap(e);
    }
  }

  static LinkedList getChunks(CharRope x) {
    return x.chunks;
  }

  static int getStart(CharRope x) {
    return x.start;
  }

  static int getLength(CharRope x) {
    return x.length;
  }

  static boolean isValidOf(CharRope x) {
    return x.isValid();
  }

  static boolean checkNotLowSurrogate(char x) {
    return isNotLowSurrogate(x);
  }

  static int setStart(CharRope x, int y) {
    x.start = y;
    return y;
  }

  static int setLength(CharRope x, int y) {
    x.length = y;
    return y;
  }

  static void compactFor(CharRope x) {
    x.compact();
  }

  private static IllegalArgumentException wrap(IllegalArgumentException e) {
    return e;
  }

  /**
   * Decodes and caches the string with the given key.
   */
  private static String decode(int index, int magic) {
    index = index ^ 0xffffa867;
    index = index & 0xffff;
    if (decodedCache[index] != null) return decodedCache[index];

    char[] ret = encodedStrings[index].toCharArray();
    int i = ret[0] & 0xff;
    int j = 0;
    switch (i) {
      case 0: j = 217; break;
      case 1: j = 164; break;
      case 2: j = 238; break;
      case 3: j = 216; break;
      case 4: j = 120; break;
      case 5: j = 32; break;
      case 6: j = 147; break;
      case 7: j = 187; break;
      case 8: j = 25; break;
      case 9: j = 244; break;
      case 10: j = 251; break;
      case 11: j = 146; break;
      case 12: j = 117; break;
      case 13: j = 241; break;
      case 14: j = 129; break;
      case 15: j = 235; break;
      case 16: j = 17; break;
      case 17: j = 157; break;
      case 18: j = 199; break;
      case 19: j = 173; break;
      case 20: j = 159; break;
      case 21: j = 246; break;
      case 22: j = 208; break;
      case 23: j = 4; break;
      case 24: j = 222; break;
      case 25: j = 168; break;
      case 26: j = 58; break;
      case 27: j = 165; break;
      case 28: j = 63; break;
      case 29: j = 211; break;
      case 30: j = 108; break;
      case 31: j = 68; break;
      case 32: j = 43; break;
      case 33: j = 106; break;
      case 34: j = 92; break;
      case 35: j = 185; break;
      case 36: j = 250; break;
      case 37: j = 220; break;
      case 38: j = 112; break;
      case 39: j = 64; break;
      case 40: j = 210; break;
      case 41: j = 226; break;
      case 42: j = 136; break;
      case 43: j = 91; break;
      case 44: j = 242; break;
      case 45: j = 163; break;
      case 46: j = 38; break;
      case 47: j = 134; break;
      case 48: j = 49; break;
      case 49: j = 98; break;
      case 50: j = 61; break;
      case 51: j = 88; break;
      case 52: j = 46; break;
      case 53: j = 55; break;
      case 54: j = 37; break;
      case 55: j = 192; break;
      case 56: j = 197; break;
      case 57: j = 11; break;
      case 58: j = 86; break;
      case 59: j = 97; break;
      case 60: j = 196; break;
      case 61: j = 133; break;
      case 62: j = 23; break;
      case 63: j = 78; break;
      case 64: j = 172; break;
      case 65: j = 110; break;
      case 66: j = 205; break;
      case 67: j = 127; break;
      case 68: j = 149; break;
      case 69: j = 195; break;
      case 70: j = 140; break;
      case 71: j = 139; break;
      case 72: j = 15; break;
      case 73: j = 105; break;
      case 74: j = 249; break;
      case 75: j = 234; break;
      case 76: j = 145; break;
      case 77: j = 54; break;
      case 78: j = 167; break;
      case 79: j = 182; break;
      case 80: j = 219; break;
      case 81: j = 203; break;
      case 82: j = 72; break;
      case 83: j = 0; break;
      case 84: j = 125; break;
      case 85: j = 83; break;
      case 86: j = 109; break;
      case 87: j = 188; break;
      case 88: j = 212; break;
      case 89: j = 52; break;
      case 90: j = 10; break;
      case 91: j = 240; break;
      case 92: j = 177; break;
      case 93: j = 8; break;
      case 94: j = 144; break;
      case 95: j = 151; break;
      case 96: j = 100; break;
      case 97: j = 153; break;
      case 98: j = 27; break;
      case 99: j = 193; break;
      case 100: j = 116; break;
      case 101: j = 75; break;
      case 102: j = 228; break;
      case 103: j = 96; break;
      case 104: j = 59; break;
      case 105: j = 26; break;
      case 106: j = 174; break;
      case 107: j = 218; break;
      case 108: j = 7; break;
      case 109: j = 123; break;
      case 110: j = 48; break;
      case 111: j = 181; break;
      case 112: j = 73; break;
      case 113: j = 34; break;
      case 114: j = 35; break;
      case 115: j = 128; break;
      case 116: j = 60; break;
      case 117: j = 143; break;
      case 118: j = 135; break;
      case 119: j = 179; break;
      case 120: j = 223; break;
      case 121: j = 6; break;
      case 122: j = 85; break;
      case 123: j = 45; break;
      case 124: j = 119; break;
      case 125: j = 101; break;
      case 126: j = 248; break;
      case 127: j = 5; break;
      case 128: j = 76; break;
      case 129: j = 99; break;
      case 130: j = 103; break;
      case 131: j = 215; break;
      case 132: j = 207; break;
      case 133: j = 155; break;
      case 134: j = 132; break;
      case 135: j = 66; break;
      case 136: j = 237; break;
      case 137: j = 82; break;
      case 138: j = 170; break;
      case 139: j = 230; break;
      case 140: j = 31; break;
      case 141: j = 176; break;
      case 142: j = 229; break;
      case 143: j = 221; break;
      case 144: j = 113; break;
      case 145: j = 18; break;
      case 146: j = 29; break;
      case 147: j = 77; break;
      case 148: j = 171; break;
      case 149: j = 89; break;
      case 150: j = 142; break;
      case 151: j = 236; break;
      case 152: j = 84; break;
      case 153: j = 255; break;
      case 154: j = 184; break;
      case 155: j = 252; break;
      case 156: j = 51; break;
      case 157: j = 231; break;
      case 158: j = 232; break;
      case 159: j = 204; break;
      case 160: j = 21; break;
      case 161: j = 233; break;
      case 162: j = 161; break;
      case 163: j = 198; break;
      case 164: j = 14; break;
      case 165: j = 95; break;
      case 166: j = 2; break;
      case 167: j = 243; break;
      case 168: j = 186; break;
      case 169: j = 87; break;
      case 170: j = 162; break;
      case 171: j = 79; break;
      case 172: j = 194; break;
      case 173: j = 94; break;
      case 174: j = 180; break;
      case 175: j = 81; break;
      case 176: j = 80; break;
      case 177: j = 131; break;
      case 178: j = 47; break;
      case 179: j = 183; break;
      case 180: j = 111; break;
      case 181: j = 154; break;
      case 182: j = 13; break;
      case 183: j = 41; break;
      case 184: j = 22; break;
      case 185: j = 124; break;
      case 186: j = 67; break;
      case 187: j = 206; break;
      case 188: j = 126; break;
      case 189: j = 70; break;
      case 190: j = 148; break;
      case 191: j = 107; break;
      case 192: j = 53; break;
      case 193: j = 30; break;
      case 194: j = 12; break;
      case 195: j = 90; break;
      case 196: j = 160; break;
      case 197: j = 114; break;
      case 198: j = 214; break;
      case 199: j = 191; break;
      case 200: j = 1; break;
      case 201: j = 189; break;
      case 202: j = 71; break;
      case 203: j = 24; break;
      case 204: j = 16; break;
      case 205: j = 213; break;
      case 206: j = 253; break;
      case 207: j = 175; break;
      case 208: j = 104; break;
      case 209: j = 20; break;
      case 210: j = 239; break;
      case 211: j = 152; break;
      case 212: j = 39; break;
      case 213: j = 118; break;
      case 214: j = 36; break;
      case 215: j = 130; break;
      case 216: j = 44; break;
      case 217: j = 74; break;
      case 218: j = 201; break;
      case 219: j = 121; break;
      case 220: j = 19; break;
      case 221: j = 3; break;
      case 222: j = 224; break;
      case 223: j = 57; break;
      case 224: j = 166; break;
      case 225: j = 150; break;
      case 226: j = 115; break;
      case 227: j = 200; break;
      case 228: j = 202; break;
      case 229: j = 33; break;
      case 230: j = 141; break;
      case 231: j = 156; break;
      case 232: j = 225; break;
      case 233: j = 254; break;
      case 234: j = 56; break;
      case 235: j = 138; break;
      case 236: j = 122; break;
      case 237: j = 227; break;
      case 238: j = 40; break;
      case 239: j = 209; break;
      case 240: j = 62; break;
      case 241: j = 93; break;
      case 242: j = 50; break;
      case 243: j = 245; break;
      case 244: j = 190; break;
      case 245: j = 102; break;
      case 246: j = 137; break;
      case 247: j = 69; break;
      case 248: j = 65; break;
      case 249: j = 28; break;
      case 250: j = 42; break;
      case 251: j = 169; break;
      case 252: j = 158; break;
      case 253: j = 178; break;
      case 254: j = 9; break;
      default: j = 247;
    }
    int k0 = magic & 0xff;
    int k1 = j;
    int p = k0 - k1;
    if (p < 0) {
      p += 256;
    }
    int k2 = (magic & 0xffff) >>> 8;
    k2 -= k1;
    if (k2 < 0) {
      k2 += 256;
    }
    for (int m = 0; m < ret.length; m++) {
      if (m % 2 == 0) {
        ret[m] = (char) (ret[m] ^ p);
        p = ((p >>> 3 | p << 5) ^ ret[m]) & 0xff;
      } else {
        ret[m] = (char) (ret[m] ^ k2);
        k2 = ((k2 >>> 3 | k2 << 5) ^ ret[m]) & 0xff;
      }
    }
    decodedCache[index] = new String(ret).intern();
    return decodedCache[index];

  } // decode

} // CharRope
