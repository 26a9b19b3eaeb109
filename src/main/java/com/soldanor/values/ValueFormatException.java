package com.soldanor.values;

/** A text that is not a value of the expected form. */
public class ValueFormatException extends Exception {

  public ValueFormatException(String text) {
    super(text);
  }
}
