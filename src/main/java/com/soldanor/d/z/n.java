/*
 * Abstract base for com.soldanor.y.h.n that keeps the rw transport fixed at construction and a
 * session id that stays null until B sets it. The static i is shared by every instance, written by
 * H (including from o's constructor) and read by t.
 */
package com.soldanor.d.z;

import com.soldanor.session.rw;

public abstract class n implements com.soldanor.y.h.n {
  private final rw F;
  private String b = null;
  private static String i;

  static {
    if (n.t() != null) {
      n.H("");
    }
  }

  public n(rw transport) {
    String current = n.t();
    this.F = transport;
    // Only when the shared static string is set does the constructor pass m.d the negation of
    // m.v().
    if (current != null) {
      com.soldanor.init.m.d(!com.soldanor.init.m.v());
    }
  }

  @Override
  public rw N() {
    return this.F;
  }

  /** Sets the session identifier. */
  public void B(String sessionId) {
    this.b = sessionId;
  }

  /** Returns the session identifier. */
  public String Q() {
    return this.b;
  }

  public static void H(String defaultKey) {
    n.i = defaultKey;
  }

  public static String t() {
    return n.i;
  }
}
