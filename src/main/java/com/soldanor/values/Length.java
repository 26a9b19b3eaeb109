package com.soldanor.values;

/**
 * A length quantity: a single <TT>long</TT>, made and used through {@link Quantities}.
 */
public final class Length {

  final long value;

  Length(long value, Holder holder) {
    this.value = value;
  }
}
