/*
 * Turns an HTTP body sent with chunked transfer encoding into text appended to a caller-supplied
 * StringBuilder, enforcing a maximum output length as it goes. The constructor fixes the charset
 * from the subscription's resolved text. begin() must run before readChunk() to bind the output
 * builder, limit and declared length. readChunk() parses one size line and its data per call,
 * hands the data to emitDecoded(), and stashes incomplete input in pending for the next call.
 * emitDecoded() either appends text at once or gathers bytes in chunkBuffer until the zero-size
 * chunk, then optionally inflates them through createDecoder() before appending.
 */
package com.soldanor.http.chunked;

import com.soldanor.query.items.ItemSubscription;
import com.soldanor.values.CharsetResolver;
import com.soldanor.values.Snapshot;
import com.soldanor.connection.Logger;
import com.soldanor.values.text.ByteSink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/**
 * Decodes chunked transfer encoding, with support for gzip and deflate
 * content decoding. Output is appended as characters to a shared StringBuilder.
 */
public final class ChunkedBodyReader {

  /**
   * Logger taken from the subscription; debug lines are built only when debug logging is enabled.
   */
  private final Logger log;
  private final String url;
  /**
   * Content coding of the body; null means the bytes are appended as text with no decoding step.
   */
  private final ContentType contentType;
  private final Charset charset;
  /**
   * Upper bound of encoded bytes per character, set in begin(); it turns the character limit into
   * a byte budget in enforceLimit().
   */
  private int bytesPerChar;
  /**
   * Maximum length of the output in characters, set in begin().
   */
  private int maxLength;

  /**
   * Builder owned by the caller; text is only ever appended, except for the rollback at the end of
   * emitDecoded().
   */
  private StringBuilder output;
  /**
   * Input left over from an earlier readChunk() call that did not hold a complete chunk yet; it is
   * prepended to the next input.
   */
  private byte[] pending;
  /**
   * Collects raw chunk bytes across calls when the body cannot be appended chunk by chunk; it is
   * created lazily on the first such chunk.
   */
  private ByteSink chunkBuffer;

  /** Declared body length, or -1 when unknown. */
  private int declaredLength;

  /**
   * Shared resolver that maps a Snapshot to a Charset when it is not one of the three built-in
   * encodings.
   */
  private static CharsetResolver<Charset> charsetResolver;
  /**
   * Packed strings filled by the static block; decrypt() reads them by index.
   */
  private static final String[] encryptedStrings;
  /**
   * Per-index cache of decrypt() results, sized to match encryptedStrings.
   */
  private static final String[] decryptedStrings;

  // Packed string table; entries are decoded on demand by decrypt().
  static {
    // Both unpackStrings() calls write into one array, and the count returned by the first is
    // where the second starts.
    String[] strings = new String[33];
    int count = unpackStrings("", 22, 88, strings, 0);
    unpackStrings("", 30, 25, strings, count);
    encryptedStrings = strings;
    decryptedStrings = new String[33];
    java.util.Arrays.fill(decryptedStrings, "");
    charsetResolver = new DefaultCharsetResolver();
  }

  /**
   * Throws ChunkedException when the subscription's text cannot be resolved, and HttpException
   * with status 501 when its encoding has no Charset.
   */
  public ChunkedBodyReader(ItemSubscription sub, String url) throws ChunkedException, HttpException {
    this.contentType = sub.getValues();
    Snapshot encoding;
    try {
      encoding = sub.resolveText();
    } catch (ResolveException ex) {
      throw new ChunkedException(url, decrypt(-30796, -22128) + ex.getMessage());
    }
    assert (encoding != null);
    Charset cs;
    // The three common encodings are matched by identity against the subscription constants, so
    // the resolver is used only for any other encoding.
    if (encoding == ItemSubscription.LATIN1) {
      cs = StandardCharsets.ISO_8859_1;
    } else if (encoding == ItemSubscription.US_ASCII) {
      cs = StandardCharsets.US_ASCII;
    } else if (encoding == ItemSubscription.UTF8) {
      cs = StandardCharsets.UTF_8;
    } else {
      cs = encoding.resolve(charsetResolver);
      if (cs == null) {
        // The encoding is cut to 100 characters by abbreviate() before it goes into the error
        // text.
        throw new HttpException(url, 501, decrypt(-30803, 2565),
            decrypt(-30794, -6501) + encoding.abbreviate(100));
      }
    }
    this.charset = cs;
    this.url = url;
    this.log = sub.log;
  }

  /** Prepares for reading a body into the given builder. */
  public void begin(StringBuilder output, long contentLength, int maxLength) throws HttpException {
    this.output = output;
    this.maxLength = maxLength;
    // The encoder's maximum bytes per character is rounded up, so a value of 3.0 gives 3 and any
    // value of 1.0 or less gives 1.
    float maxsize = charset.newEncoder().maxBytesPerChar();
    if (maxsize > 1) {
      this.bytesPerChar = (int) Math.ceil(maxsize);
    } else {
      this.bytesPerChar = 1;
    }
    // A known length is checked against the limit up front; that is why emitDecoded() only checks
    // per chunk when the length is unknown.
    if (contentLength != -1) {
      enforceLimit(contentLength, contentType != null);
    }
    // The cast keeps -1 as -1, so isLengthUnknown() stays true for an unknown length.
    this.declaredLength = (int) contentLength;
  }

  public boolean isLengthUnknown() {
    return declaredLength == -1;
  }

  /**
   * Returns the buffered partial input, or null when the last call consumed everything.
   */
  public byte[] getPending() {
    return pending;
  }

  /**
   * Returns the index just past the first CRLF at or after start, or start itself when no complete
   * CRLF lies before end. For example, "1a\r\n" at indexes 0 to 3 gives 4.
   */
  private int findLineEnd(byte[] src, int start, int end) {
    assert (start <= end);
    for (int i = start + 1; i < end; i++) {
      if (src[i - 1] == '\r' && src[i] == '\n') {
        return i + 1;
      }
    }
    return start;
  }

  /**
   * Reads the hex size from src[start..end), which excludes the line's CRLF; for "1a" it returns
   * 26. Any text from the first ';' onward is cut off before parsing.
   */
  private int parseChunkSize(byte[] src, int start, int end)
      throws HttpException, ChunkedException {
    assert (start <= end);
    String sizeLine = new String(src, start, end - start, StandardCharsets.US_ASCII);
    int semi = sizeLine.indexOf(';');
    if (semi != -1) {
      sizeLine = sizeLine.substring(0, semi);
    }
    long len;
    try {
      // Hex is parsed as a long and checked against the limit before the cast to int.
      len = Long.parseLong(sizeLine, 16);
    } catch (NumberFormatException ex) {
      throw new ChunkedException(url, true, decrypt(-30800, -7540) + ex.toString());
    }
    // A leading minus sign parses successfully, so negative sizes are rejected here.
    if (len < 0) {
      throw new ChunkedException(url, true, decrypt(-30800, -7540) + sizeLine);
    }
    // A size larger than the remaining byte budget fails here, before any data of the chunk is
    // read.
    enforceLimit(len, contentType != null);
    return (int) len;
  }

  /**
   * Skips lines up to and including the first empty one; returns {@code start}
   * if that empty line is not complete yet.
   */
  private int skipBlankLines(byte[] src, int start, int end) {
    // Walks the lines that follow the zero-size chunk until a line that holds only CRLF.
    int pos = start;
    for (;;) {
      int next = findLineEnd(src, pos, end);
      if (next == pos) {
        return start;
      }
      // A line of exactly two bytes is the bare CRLF that ends the body, so its end is the result.
      if (next == pos + 2) {
        return next;
      }
      pos = next;
    }
  }

  /**
   * Returns the index in src just past the consumed chunk, or -1 when more input is needed; in the
   * -1 case the unread bytes are kept in pending.
   */
  public int readChunk(byte[] src, int start, int end, boolean lastChunk)
      throws HttpException, ChunkedException {
    assert (start < end);

    // Leftover input is joined with the new bytes and parsed again as one array.
    if (pending != null) {
      byte[] combined = new byte[pending.length + (end - start)];
      System.arraycopy(pending, 0, combined, 0, pending.length);
      System.arraycopy(src, start, combined, pending.length, end - start);
      // The result of the inner call is an index into combined; subtracting overlap turns it back
      // into an index into src.
      int overlap = pending.length - start;
      assert (end + overlap == combined.length);
      byte[] saved = pending;
      pending = null;
      boolean completed = false;
      try {
        // lastChunk is true here so that, if the joined data is still incomplete, the combined
        // array becomes pending as a whole without another copy.
        int newStart = readChunk(combined, 0, combined.length, true);
        completed = true;
        if (newStart == -1) {
          return newStart;
        }
        assert (newStart - overlap > start);
        return newStart - overlap;
      } finally {
        // If parsing throws, the old pending bytes are put back so the caller's state is as before
        // the call.
        if (!completed) {
          pending = saved;
        }
      }
    }

    // Step one is the size line; with no CRLF yet, control falls through to buffering.
    int sizeLimit = findLineEnd(src, start, end);
    if (sizeLimit != start) {
      assert (start + 2 <= sizeLimit && sizeLimit <= end);

      int len = parseChunkSize(src, start, sizeLimit - 2);

      // A zero size ends the body, but it is completed only once the trailer's final empty line
      // has arrived.
      if (len == 0) {
        int cAfter = skipBlankLines(src, sizeLimit, end);
        if (cAfter != sizeLimit) {
          emitDecoded(src, sizeLimit, 0, true);
          // After the body is complete, declaredLength is set to the final text length.
          declaredLength = output.length();
          return cAfter;
        }
      } else if (len <= end - (sizeLimit + 2)) {
        int cNext = sizeLimit + len + 2;
        // The two bytes right after the data must be CRLF, otherwise the framing is broken.
        if (findLineEnd(src, sizeLimit + len, end) != cNext) {
          throw new ChunkedException(url, true, decrypt(-30797, -18029));
        }

        emitDecoded(src, sizeLimit, len, false);
        return cNext;
      }
    }

    // Data incomplete: keep it for the next call
    if (lastChunk) {
      // src is kept by reference, which is why the recursive call above passes true for its
      // freshly built array.
      pending = src;
      return -1;
    }
    // Other callers may reuse their array, so only the unread part is copied.
    pending = new byte[end - start];
    System.arraycopy(src, start, pending, 0, end - start);
    return -1;
  }

  /**
   * Decode/append the chunk data in {@code src[position..position+length]} to the output.
   * When {@code total} is true the body is complete: any buffered data is decoded and
   * appended, and the resulting text is checked against the length limit.
   */
  public void emitDecoded(byte[] src, int position, int length, boolean total)
      throws HttpException, ChunkedException {
    // The length before this call lets a failed final check remove exactly the text this call
    // appended.
    int lengthBefore = output.length();
    // With one byte per character and no content coding, byte counts equal character counts, so
    // each chunk can be decoded on its own.
    if (bytesPerChar == 1 && contentType == null) {
      // Single-byte text without content encoding is appended as it arrives
      if (declaredLength != -1) {
        output.ensureCapacity(declaredLength);
      }
      // A known length was already checked in begin(); an unknown one is checked cumulatively per
      // chunk.
      if (declaredLength == -1) {
        enforceLimit(output.length() + length, contentType != null);
      }
      if (length > 0) {
        if (log.isDebugEnabled()) {
          log.debug(decrypt(-30793, -6516) + length);
        }
        appendText(src, position, length);
      }
      return;
    }
    // Only when nothing was buffered and this is the final call does the data go straight to
    // decoding.
    if (chunkBuffer == null && total) {
      // The whole body is available at once, no buffering needed
      if (contentType != null) {
        if (log.isDebugEnabled()) {
          log.debug(decrypt(-30801, 4627) + length);
        }
        DecodedChunk decoded = createDecoder(src, position, length, contentType);
        appendText(decoded.bytes(), decoded.offset(), decoded.length());
      } else {
        if (log.isDebugEnabled()) {
          log.debug(decrypt(-30790, 4960) + length);
        }
        appendText(src, position, length);
      }
    } else {
      if (chunkBuffer == null) {
        if (declaredLength != -1) {
          chunkBuffer = new ByteSink(declaredLength);
        } else {
          // The initial size is twice the first chunk, capped at maxLength; the product is taken
          // as a long for the comparison. For length 600 and maxLength 1000, 1200 exceeds the cap,
          // so the size is 1000.
          int est = ((long) length * 2) > maxLength ? maxLength : length * 2;
          chunkBuffer = new ByteSink(est);
        }
      }
      // The buffered byte count plus this chunk is checked so that an unknown length cannot grow
      // the buffer past the budget.
      if (declaredLength == -1) {
        enforceLimit(chunkBuffer.size() + length, contentType != null);
      }
      chunkBuffer.write(src, position, length);
      if (contentType != null) {
        if (log.isDebugEnabled()) {
          log.debug(decrypt(-30785, 16281) + length);
        }
      } else {
        if (log.isDebugEnabled()) {
          log.debug(decrypt(-30813, 17811) + length);
        }
      }
      // Buffered bytes are decoded only once the body is complete, because content coding and
      // multi-byte characters may span chunk borders.
      if (total) {
        if (contentType != null) {
          DecodedChunk decoded = createDecoder(chunkBuffer.toByteArray(), 0, chunkBuffer.size(), contentType);
          appendText(decoded.bytes(), decoded.offset(), decoded.length());
        } else {
          appendText(chunkBuffer.toByteArray(), 0, chunkBuffer.size());
        }
      }
    }
    if (total) {
      // Check the appended text against the limit and drop it if exceeded
      boolean ok = false;
      try {
        // With length 0 this fails only once the output already holds more than maxLength
        // characters, since max is then -1; an output of exactly maxLength passes.
        enforceLimit(0, false);
        ok = true;
      } finally {
        if (!ok) {
          output.setLength(lengthBefore);
        }
      }
    }
  }

  /**
   * Chooses how to decode by checking the content type for markers in a fixed order; the first
   * match decides between passing the bytes through and calling inflate() with or without gzip.
   */
  private DecodedChunk createDecoder(byte[] src, int offset, int length, ContentType contentType)
      throws HttpException, ChunkedException {
    if (contentType == null || contentType.isEmpty()) {
      return new DecodedChunk(this, src, offset, length);
    }
    if (contentType.contains(decrypt(-30812, 23557))) {
      return new DecodedChunk(this, src, offset, length);
    }
    if (contentType.contains(decrypt(-30788, -26491))) {
      return inflate(src, offset, length, true);
    }
    if (contentType.contains(decrypt(-30815, 2320))) {
      return inflate(src, offset, length, true);
    }
    if (contentType.contains(decrypt(-30840, 8396))) {
      return inflate(src, offset, length, false);
    }
    // For an unrecognised coding, a 415 status is used when the url equals one fixed value and 501
    // otherwise; both messages show at most 100 characters of the raw value.
    Snapshot encT = contentType.getRawValue();
    log.info(decrypt(-30804, -16933) + encT.abbreviate(100) + decrypt(-30789, 8694));
    if (url.equals(decrypt(-30806, 31829))) {
      throw new HttpException(url, 415, decrypt(-30787, 21505),
          decrypt(-30802, 17148) + encT.abbreviate(100));
    }
    throw new HttpException(url, 501, decrypt(-30814, -585),
        decrypt(-30792, -27140) + encT.abbreviate(100));
  }

  /**
   * Decompresses src[offset..offset+length) fully into memory, using GZIPInputStream when gzip is
   * true and InflaterStream with a new Inflater otherwise.
   */
  private DecodedChunk inflate(byte[] src, int offset, int length, boolean gzip)
      throws HttpException, ChunkedException {
    ByteArrayInputStream base = new ByteArrayInputStream(src, offset, length);
    // The read buffer is at least 512 bytes and otherwise as big as the compressed input.
    byte[] tmp = new byte[Math.max(length, 512)];
    ByteSink buffer = new ByteSink(length);

    try (InputStream stream = gzip ? new GZIPInputStream(base, tmp.length)
                                   : new InflaterStream(this, base, new Inflater(), tmp.length)) {
      for (;;) {
        int amount = stream.read(tmp, 0, tmp.length);
        if (amount == -1) {
          break;
        }
        // Each block is checked before it is stored, so a highly compressed body fails as soon as
        // its expansion passes the budget.
        enforceLimit(buffer.size() + amount, false);
        buffer.write(tmp, 0, amount);
      }
    } catch (IOException ex) {
      // Corrupt or truncated compressed data is reported as a ChunkedException carrying the
      // stream's message.
      throw new ChunkedException(url, true, decrypt(-30808, 1972) + ex.getMessage());
    }

    return new DecodedChunk(this, buffer.toByteArray(), 0, buffer.size());
  }

  /**
   * Decodes with the charset fixed in the constructor; a multi-byte character split across two
   * calls would decode as two broken pieces.
   */
  private void appendText(byte[] src, int offset, int length) {
    output.append(new String(src, offset, length, charset));
  }

  /**
   * Throws unless length bytes still fit the remaining budget, which is (maxLength - output
   * length) * bytesPerChar, or -1 once the output is over maxLength. With maxLength 1000, 400
   * characters written and 3 bytes per char, max is 1800.
   */
  private void enforceLimit(long length, boolean acceptableNotJSON) throws HttpException {
    int current = output.length();
    long max = maxLength - current < 0 ? -1 : (long) (maxLength - current) * bytesPerChar;
    // Content-coded bodies get 100 bytes of slack, so in the example above 1850 becomes 1750 and
    // passes.
    if (acceptableNotJSON) {
      length -= 100;
    }
    if (length <= max) {
      return;
    }
    String acceptable = acceptableNotJSON ? decrypt(-30791, 24710) : decrypt(-30798, 10715);
    String approx;
    // The size in the log is an estimate in characters: the current length plus length divided by
    // bytesPerChar.
    if (length > 0) {
      long lSize = current + length / bytesPerChar;
      approx = lSize + decrypt(-30805, 27670);
    } else {
      approx = current + "";
    }
    log.info(decrypt(-30810, -6380) + approx + decrypt(-30799, -12775) + acceptable + decrypt(-30811, 1161));
    // One fixed url gets status 413; every other url gets 500.
    if (url.equals(decrypt(-30809, -10082))) {
      throw new HttpException(url, 413, decrypt(-30795, -426), true, decrypt(-30786, 2990));
    }
    throw new HttpException(url, 500, decrypt(-30807, -8398), true, decrypt(-30816, -9680));
  }

  /**
   * Splits packed into segments and stores each in out from index count, returning the new count.
   * The first segment has firstLength chars; each later length is the char just after the previous
   * segment. Each char is XORed with key and a mask that repeats every 7 positions. An empty input
   * adds nothing.
   */
  private static int unpackStrings(String packed, int firstLength, int key, String[] out, int count) {
    int length = firstLength;
    int pos = 0;
    if (packed.length() == 0) return count;
    while (true) {
      char[] chars = packed.substring(pos, pos + length).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) (chars[i] ^ (key ^ segmentMask(i)));
      }
      out[count++] = new String(chars).intern();
      pos += length;
      if (pos >= packed.length()) {
        return count;
      }
      length = packed.charAt(pos);
      pos++;
    }
  }

  /**
   * Gives the mask for a position within a segment, cycling through seven values.
   */
  private static int segmentMask(int index) {
    switch (index % 7) {
      case 0:
        return 71;
      case 1:
        return 127;
      case 2:
        return 105;
      case 3:
        return 27;
      case 4:
        return 16;
      case 5:
        return 54;
      default:
        return 23;
    }
  }

  /**
   * Returns the cached entry when there is one; otherwise it derives the entry from
   * encryptedStrings and stores it in decryptedStrings.
   */
  private static String decrypt(int id, int seed) {
    // The table index is id XORed with a fixed constant, kept to its low 16 bits.
    int index = (id ^ 0xffff87a8) & 0xffff;
    if (decryptedStrings[index] == null) {
      char[] chars = encryptedStrings[index].toCharArray();
      // Two running keys, one for even and one for odd positions, start from the low and high
      // bytes of seed minus an offset chosen by the first char, wrapped into 0 to 255.
      int offset = seedOffset(chars[0] & 0xff);
      int even = (seed & 0xff) - offset;
      if (even < 0) {
        even += 256;
      }
      int odd = ((seed & 0xffff) >>> 8) - offset;
      if (odd < 0) {
        odd += 256;
      }
      // After each char is XORed, its key is rotated right by 3 bits within a byte and mixed with
      // the result, so every output char depends on all the chars before it in that position
      // class.
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ even);
          even = ((even >>> 3 | even << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char) (chars[i] ^ odd);
          odd = ((odd >>> 3 | odd << 5) ^ chars[i]) & 0xff;
        }
      }
      decryptedStrings[index] = new String(chars).intern();
    }
    return decryptedStrings[index];
  }

  /**
   * Maps each byte value 0 to 255 to a fixed offset for decrypt(); values above 254 all return the
   * default.
   */
  private static int seedOffset(int value) {
    switch (value) {
      case 0: return 92;
      case 1: return 132;
      case 2: return 185;
      case 3: return 46;
      case 4: return 28;
      case 5: return 70;
      case 6: return 65;
      case 7: return 158;
      case 8: return 148;
      case 9: return 56;
      case 10: return 188;
      case 11: return 71;
      case 12: return 117;
      case 13: return 114;
      case 14: return 90;
      case 15: return 48;
      case 16: return 94;
      case 17: return 36;
      case 18: return 245;
      case 19: return 39;
      case 20: return 53;
      case 21: return 41;
      case 22: return 244;
      case 23: return 80;
      case 24: return 170;
      case 25: return 236;
      case 26: return 108;
      case 27: return 204;
      case 28: return 183;
      case 29: return 164;
      case 30: return 139;
      case 31: return 119;
      case 32: return 182;
      case 33: return 29;
      case 34: return 154;
      case 35: return 218;
      case 36: return 142;
      case 37: return 100;
      case 38: return 226;
      case 39: return 60;
      case 40: return 196;
      case 41: return 126;
      case 42: return 184;
      case 43: return 20;
      case 44: return 193;
      case 45: return 104;
      case 46: return 169;
      case 47: return 192;
      case 48: return 246;
      case 49: return 127;
      case 50: return 211;
      case 51: return 74;
      case 52: return 171;
      case 53: return 61;
      case 54: return 162;
      case 55: return 40;
      case 56: return 215;
      case 57: return 167;
      case 58: return 78;
      case 59: return 219;
      case 60: return 159;
      case 61: return 255;
      case 62: return 62;
      case 63: return 152;
      case 64: return 191;
      case 65: return 98;
      case 66: return 251;
      case 67: return 32;
      case 68: return 35;
      case 69: return 146;
      case 70: return 178;
      case 71: return 22;
      case 72: return 38;
      case 73: return 195;
      case 74: return 11;
      case 75: return 205;
      case 76: return 7;
      case 77: return 87;
      case 78: return 144;
      case 79: return 105;
      case 80: return 250;
      case 81: return 248;
      case 82: return 228;
      case 83: return 37;
      case 84: return 113;
      case 85: return 156;
      case 86: return 160;
      case 87: return 15;
      case 88: return 124;
      case 89: return 66;
      case 90: return 225;
      case 91: return 147;
      case 92: return 23;
      case 93: return 75;
      case 94: return 243;
      case 95: return 237;
      case 96: return 89;
      case 97: return 91;
      case 98: return 42;
      case 99: return 214;
      case 100: return 151;
      case 101: return 6;
      case 102: return 145;
      case 103: return 51;
      case 104: return 102;
      case 105: return 229;
      case 106: return 221;
      case 107: return 189;
      case 108: return 198;
      case 109: return 131;
      case 110: return 227;
      case 111: return 177;
      case 112: return 16;
      case 113: return 242;
      case 114: return 50;
      case 115: return 222;
      case 116: return 93;
      case 117: return 24;
      case 118: return 166;
      case 119: return 233;
      case 120: return 84;
      case 121: return 136;
      case 122: return 180;
      case 123: return 116;
      case 124: return 179;
      case 125: return 43;
      case 126: return 224;
      case 127: return 173;
      case 128: return 150;
      case 129: return 129;
      case 130: return 239;
      case 131: return 143;
      case 132: return 125;
      case 133: return 138;
      case 134: return 149;
      case 135: return 238;
      case 136: return 96;
      case 137: return 216;
      case 138: return 121;
      case 139: return 72;
      case 140: return 186;
      case 141: return 34;
      case 142: return 232;
      case 143: return 31;
      case 144: return 63;
      case 145: return 49;
      case 146: return 120;
      case 147: return 5;
      case 148: return 18;
      case 149: return 212;
      case 150: return 140;
      case 151: return 47;
      case 152: return 235;
      case 153: return 207;
      case 154: return 67;
      case 155: return 161;
      case 156: return 252;
      case 157: return 17;
      case 158: return 123;
      case 159: return 57;
      case 160: return 194;
      case 161: return 210;
      case 162: return 240;
      case 163: return 33;
      case 164: return 220;
      case 165: return 85;
      case 166: return 223;
      case 167: return 174;
      case 168: return 181;
      case 169: return 247;
      case 170: return 88;
      case 171: return 95;
      case 172: return 217;
      case 173: return 110;
      case 174: return 176;
      case 175: return 76;
      case 176: return 133;
      case 177: return 200;
      case 178: return 118;
      case 179: return 52;
      case 180: return 206;
      case 181: return 249;
      case 182: return 190;
      case 183: return 253;
      case 184: return 55;
      case 185: return 199;
      case 186: return 77;
      case 187: return 153;
      case 188: return 3;
      case 189: return 8;
      case 190: return 175;
      case 191: return 187;
      case 192: return 201;
      case 193: return 115;
      case 194: return 209;
      case 195: return 68;
      case 196: return 9;
      case 197: return 4;
      case 198: return 128;
      case 199: return 155;
      case 200: return 197;
      case 201: return 69;
      case 202: return 109;
      case 203: return 45;
      case 204: return 86;
      case 205: return 97;
      case 206: return 44;
      case 207: return 1;
      case 208: return 25;
      case 209: return 103;
      case 210: return 157;
      case 211: return 27;
      case 212: return 107;
      case 213: return 21;
      case 214: return 135;
      case 215: return 234;
      case 216: return 213;
      case 217: return 241;
      case 218: return 30;
      case 219: return 112;
      case 220: return 165;
      case 221: return 230;
      case 222: return 130;
      case 223: return 106;
      case 224: return 83;
      case 225: return 141;
      case 226: return 79;
      case 227: return 81;
      case 228: return 203;
      case 229: return 202;
      case 230: return 172;
      case 231: return 231;
      case 232: return 19;
      case 233: return 208;
      case 234: return 58;
      case 235: return 137;
      case 236: return 14;
      case 237: return 73;
      case 238: return 82;
      case 239: return 101;
      case 240: return 54;
      case 241: return 0;
      case 242: return 163;
      case 243: return 13;
      case 244: return 254;
      case 245: return 2;
      case 246: return 59;
      case 247: return 99;
      case 248: return 10;
      case 249: return 26;
      case 250: return 111;
      case 251: return 64;
      case 252: return 122;
      case 253: return 12;
      case 254: return 134;
      default: return 168;
    }
  }
}
