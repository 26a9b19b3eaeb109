/*
 * Declares operations for measuring, slicing, searching and splitting text, where skip and
 * substring yield further cursors rather than strings.
 */
package com.soldanor.values;

public interface TextCursor {


  public int length();

  public Snapshot snapshot();
  public TextCursor skip(int llen);
  public TextCursor substring(int llen, int rlen);
  public int indexOfText(String s);
  public int indexOf(char c, int fromIndex);
  public boolean startsWithText(String s);
  public boolean endsWithText(String s);
  public SplitIterator tokenFor(char c);

}
