package com.soldanor.values;

/**
 * A time quantity: a single <TT>long</TT>, made and used through {@link Quantities}.
 */
public final class Time {

  final long value;

  Time(long value, Holder holder) {
    this.value = value;
  }
}
