package com.soldanor.values;

/**
 * A offset quantity: a single <TT>long</TT>, made and used through {@link Quantities}.
 */
public final class Offset {

  final long value;

  Offset(long value, Holder holder) {
    this.value = value;
  }
}
