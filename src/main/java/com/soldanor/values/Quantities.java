/*
 * Wraps long values in Count, Time, Length and Offset objects and works on them by reading each
 * operand's value field, computing on the raw long, and wrapping the result in a new object.
 * Conversions between kinds copy the number unchanged, with no unit scaling. Each factory call
 * allocates a fresh instance. A null operand throws NullPointerException at the field read.
 */
package com.soldanor.values;

/**
 * Factories, conversions, arithmetic and comparisons for the <I>count</I>, <I>time</I>,
 * <I>length</I> and <I>offset</I> quantity wrappers, each of which holds a single <TT>long</TT>.
 */
public class Quantities {

  public static final Count COUNT_ZERO = countOf(0L);

  public static final Time TIME_ZERO = timeOf(0L);

  public static final Length LENGTH_ZERO = lengthOf(0L);

  public static final Offset OFFSET_ZERO = offsetOf(0L);


  public static final Count countOf(long v) {
    return new Count(v, null);
  }


  public static final long countValue(final Count cnt) {
    return cnt.value;
  }

  public static final int countInt(final Count cnt) {
    // Narrowing keeps the low 32 bits, so a count of 4294967297 returns 1.
    return (int)(cnt.value);
  }


  /**
   * The time receives the count's number as is, so a count of 5 becomes a time of 5.
   */
  public static final Time countToTime(final Count cnt) {
    return timeOf(cnt.value);
  }


  public static final Count addCount(final Count a, final Count b) {
    return countOf(a.value + b.value);
  }


  public static final Count subtractCount(final Count a, final Count b) {
    return countOf(a.value - b.value);
  }


  /**
   * The int factor is widened to long before multiplying, but a long overflow still wraps
   * silently.
   */
  public static final Count scaleCount(final Count a, final int factor) {
    return countOf(a.value * factor);
  }


  public static final Time timeOf(final long ns) {
    return new Time(ns, null);
  }


  public static final long timeValue(final Time t) {
    return t.value;
  }

  public static final int timeInt(final Time t) {
    return (int)(t.value);
  }


  public static final Count timeToCount(final Time t) {
    return countOf(t.value);
  }


  public static final Length timeToLength(final Time t) {
    return lengthOf(t.value);
  }


  public static final Time addTime(final Time a, final Time b) {
    return timeOf(a.value + b.value);
  }


  public static final Time subtractTime(final Time a, final Time b) {
    return timeOf(a.value - b.value);
  }


  /**
   * Integer division truncates toward zero, so a time of -7 divided by 2 gives -3, and a divisor
   * of 0 throws ArithmeticException.
   */
  public static final Time divideTime(final Time a, final int div) {
    return timeOf(a.value / div);
  }


  /**
   * Compares raw values strictly, so two equal times are neither after nor before each other.
   */
  public static final boolean isTimeAfter(Time t, Time u) {
    return t.value > u.value;
  }


  public static final boolean isTimeBefore(Time t, Time u) {
    return t.value < u.value;
  }


  public static final boolean isTimePositive(Time t) {
    return t.value > 0;
  }


  public static final boolean isTimeNonNegative(Time t) {
    return t.value >= 0;
  }


  public static final Length lengthOf(final long bytes) {
    return new Length(bytes, null);
  }


  public static final Time lengthToTime(final Length l) {
    return timeOf(l.value);
  }


  /**
   * The offset takes the length's value unchanged, so length 10 maps to offset 10, and
   * offsetToLength maps it back.
   */
  public static final Offset lengthToOffset(final Length l) {
    return offsetOf(l.value);
  }


  public static final Length addLength(final Length a, final Length b) {
    return lengthOf(a.value + b.value);
  }


  public static final Length subtractLength(final Length a, final Length b) {
    return lengthOf(a.value - b.value);
  }


  public static final boolean isLengthAfter(Length t, Length u) {
    return t.value > u.value;
  }


  public static final Offset offsetOf(final long bytes) {
    return new Offset(bytes, null);
  }


  public static final int offsetInt(final Offset o) {
    return (int)(o.value);
  }


  public static final Length offsetToLength(final Offset o) {
    return lengthOf(o.value);
  }


  public static final boolean isOffsetAfter(Offset t, Offset u) {
    return t.value > u.value;
  }


  public static final boolean isOffsetPositive(Offset t) {
    return t.value > 0;
  }
} // End Quantities.
