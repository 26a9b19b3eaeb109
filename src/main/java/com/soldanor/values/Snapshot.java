package com.soldanor.values;

/**
 * An immutable text value; it is its own {@link TextCursor}.
 */
public final class Snapshot implements TextCursor {

  public static final Snapshot EMPTY = new Snapshot("");

  private final String text;

  private Snapshot(String text) {
    this.text = text;
  }

  /** The {@code count} chars of {@code chars} from {@code offset}, copied. */
  public static Snapshot of(char[] chars, int offset, int count) {
    return count == 0 ? EMPTY : new Snapshot(new String(chars, offset, count));
  }

  public String asString() {
    return text;
  }

  /** A text for display: trimmed, or null for none. */
  public static String format(String text) {
    return text == null ? null : text.trim();
  }

  /** The text of a snapshot, or null for none. */
  public static String toText(Snapshot snapshot) {
    return snapshot == null ? null : snapshot.asString();
  }

  /** The text of a snapshot for a log line. */
  public static String dump(Snapshot snapshot) {
    return String.valueOf(toText(snapshot));
  }

  /** The snapshot, or the given number as one when there is none. */
  public static Snapshot orDefault(Snapshot snapshot, int value) {
    return snapshot != null ? snapshot : of(Integer.toString(value));
  }

  public static Snapshot of(String text) {
    return text.isEmpty() ? EMPTY : new Snapshot(text);
  }

  public Snapshot toLowerCase(java.util.Locale locale) {
    return of(text.toLowerCase(locale));
  }

  /** The text, cut to {@code max} chars (followed by "...") when longer. */
  public String abbreviate(int max) {
    return text.length() <= max ? text : text.substring(0, max) + "...";
  }

  /** The text (the body of a client message). */
  public String getBody() {
    return text;
  }

  /** This text followed by the text of the given value. */
  public Snapshot append(Object value) {
    return of(text + value);
  }

  /** This text followed by the given text. */
  public Snapshot appendText(String more) {
    return of(text + more);
  }

  /** The text built so far. */
  public String build() {
    return text;
  }

  /** What the resolver makes of this text (e.g. a charset of this name), or null. */
  public <T> T resolve(CharsetResolver<T> resolver) {
    return resolver.resolve(text);
  }

  @Override
  public int length() {
    return text.length();
  }

  @Override
  public Snapshot snapshot() {
    return this;
  }

  @Override
  public TextCursor skip(int count) {
    return substring(count, text.length());
  }

  @Override
  public Snapshot substring(int from, int to) {
    return from == to ? EMPTY : new Snapshot(text.substring(from, to));
  }

  @Override
  public int indexOfText(String s) {
    return text.indexOf(s);
  }

  public int indexOf(char c) {
    return text.indexOf(c);
  }

  @Override
  public int indexOf(char c, int fromIndex) {
    return text.indexOf(c, fromIndex);
  }

  @Override
  public boolean startsWithText(String s) {
    return text.startsWith(s);
  }

  @Override
  public boolean endsWithText(String s) {
    return text.endsWith(s);
  }

  /** The parts between the delimiters, empty ones included; an empty text has none. */
  @Override
  public SplitIterator tokenFor(final char delim) {
    return new SplitIterator() {
      private int pos = text.isEmpty() ? -1 : 0;

      @Override
      public boolean hasNext() {
        return pos >= 0;
      }

      @Override
      public TextCursor next() {
        if (pos < 0) {
          throw new java.util.NoSuchElementException();
        }
        int end = text.indexOf(delim, pos);
        TextCursor part = substring(pos, end < 0 ? text.length() : end);
        pos = end < 0 ? -1 : end + 1;
        return part;
      }
    };
  }

  /** The text of {@code count} bytes of {@code bytes} from {@code offset}, in the given charset. */
  public static Snapshot of(byte[] bytes, int offset, int count, java.nio.charset.Charset charset) {
    return count == 0 ? EMPTY : new Snapshot(new String(bytes, offset, count, charset));
  }

  public int indexOf(String s) {
    return text.indexOf(s);
  }

  public char charAt(int index) {
    return text.charAt(index);
  }

  public String getValue() {
    return text;
  }

  /** The text for a log line, cut to {@code max} chars. */
  public String describe(int max) {
    return abbreviate(max);
  }

  /** The text of a snapshot for a log line, cut to {@code max} chars; "null" for none. */
  public static String describe(Snapshot snapshot, int max) {
    return snapshot == null ? "null" : snapshot.describe(max);
  }

  public <R> R accept(SnapshotVisitor<R> visitor) {
    return visitor.visit(this);
  }

  /** Whether this is exactly the given text. */
  public boolean matches(String s) {
    return text.equals(s);
  }

  /** The parts between the separators, empty ones included; an empty text has none. */
  public Tokenizer split(final String separator) {
    return new Tokenizer() {
      private int pos = text.isEmpty() ? -1 : 0;

      @Override
      public boolean hasNext() {
        return pos >= 0;
      }

      @Override
      public Snapshot next() {
        if (pos < 0) {
          throw new java.util.NoSuchElementException();
        }
        int end = text.indexOf(separator, pos);
        Snapshot part = of(text.substring(pos, end < 0 ? text.length() : end));
        pos = end < 0 ? -1 : end + separator.length();
        return part;
      }
    };
  }

  /** What the parser makes of this text. */
  public <T, E extends Exception> T parse(CheckedParser<T, E> parser) throws E {
    return parser.parse(this);
  }

  /** The text as a decimal int. */
  public int parseInt() throws ValueFormatException {
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      throw new ValueFormatException(text);
    }
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Snapshot && ((Snapshot) obj).text.equals(text);
  }

  @Override
  public int hashCode() {
    return text.hashCode();
  }

  @Override
  public String toString() {
    return text;
  }
}
