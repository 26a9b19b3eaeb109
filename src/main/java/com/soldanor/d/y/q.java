/*
 * Holds an immutable username (T) and password (e) pair, plus a static int table that is set
 * through o and read through u.
 */
package com.soldanor.d.y;

public class q {
  public final String T;
  public final String e;
  private static int[] R;

  static {
    if (q.u() != null) {
      q.o(new int[5]);
    }
  }

  /**
   * Package-private, so only classes in this package, such as t's static initializer, create
   * credential pairs.
   */
  q(String username, String password) {
    this.T = username;
    this.e = password;
  }

  public static void o(int[] table) {
    R = table;
  }

  public static int[] u() {
    return R;
  }
}
