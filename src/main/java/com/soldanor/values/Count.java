package com.soldanor.values;

/**
 * A count quantity: a single <TT>long</TT>, made and used through {@link Quantities}.
 */
public final class Count {

  final long value;

  Count(long value, Holder holder) {
    this.value = value;
  }
}
