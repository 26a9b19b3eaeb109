/*
 * Static helpers that pass long values through unchanged, narrow them to int, and do plain
 * arithmetic and comparisons on them. Every method is stateless and depends only on its arguments;
 * the unit-named wrappers return their argument as is, so the units exist only in method names.
 */
package com.soldanor.values;

/**
 * Arithmetic and comparison helpers for quantities carried as plain <TT>long</TT> values.
 */
public class LongMath {


  // Constants.
    
  public static final long zeroTicks = 0;
  
  public static final long zeroMillis = 0;
  
  public static final long zeroBytes = 0;
  
  public static final long zeroIndex = 0;

  
  public static final long ticksOf(long ticks) {
    return ticks;
  }
  public static final long millisOf(long ms) {
    return ms;
  }
  public static final int ticksToInt(long ticks) {
    // The cast keeps only the low 32 bits, so values outside int range wrap, e.g. 2147483648L
    // becomes -2147483648.
    return (int)(ticks);
  }
  public static final long bytesOf(long bytes) {
    return bytes;
  }
  public static final long indexOf(long k) {
    return k;
  }
  public static final int indexToInt(long ticks) {
    return (int)(ticks);
  }
  public static final long secondsOf(long sec) {
    return sec;
  }
  public static final long nanosOf(long ns) {
    return ns;
  }
  public static final int nanosToInt(long nanos) {
    return (int)(nanos);
  }
  /**
   * Overflow wraps silently, e.g. adding 1 to Long.MAX_VALUE yields Long.MIN_VALUE.
   */
  public static final long addLongs(long a, long b) {
    return a + b;
  }
  public static final long subtractLongs(long a, long b) {
    return a - b;
  }
  public static final long multiplyLong(long a, int b) {
    return a * b;
  }
  /**
   * Division truncates toward zero, so -7 divided by 2 gives -3, and a b of 0 throws
   * ArithmeticException.
   */
  public static final long divideLong(long a, int b) {
    return a / b;
  }
  public static final boolean isGreater(long a, long b) {
    return a > b;
  }
  public static final boolean isLess(long a, long b) {
    return a < b;
  }
  public static final boolean isPositive(long a) {
    return a > 0;
  }
  public static final boolean isNonNegative(long a) {
    return a >= 0;
  }
  
} // End LongMath.
