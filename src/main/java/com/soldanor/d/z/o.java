/*
 * Returns, through K and r, a flusher and a recovering flag fixed at construction; when m.Q()
 * holds, the constructor also overwrites n's static string, which all n instances share.
 */
package com.soldanor.d.z;

import com.soldanor.y.a;

public class o implements a {
  private com.soldanor.p.a.w d;
  private boolean b;

  public o(com.soldanor.p.a.w flusher, boolean recovering) {
    String current = n.t();
    this.d = flusher;
    this.b = recovering;
    if (com.soldanor.init.m.Q()) {
      n.H("");
    }
  }

  @Override
  public com.soldanor.p.a.w K() {
    return this.d;
  }

  @Override
  public boolean r() {
    return this.b;
  }
}
