/*
 * Listener contract that extends com.soldanor.i.i, where two default methods route L to u and k(u,
 * v) to o. Implementors therefore handle data and control events only through u and o, as i does
 * by delegation.
 */
package com.soldanor.d.z;

import com.soldanor.a.h.r;
import com.soldanor.i.s;
import com.soldanor.i.u;
import com.soldanor.i.v;
import com.soldanor.connection.k;
import com.soldanor.values.v4;

public interface m extends com.soldanor.i.i {

  public void C(u eon) throws s;

  public k L();

  public void u(u eon, r result);

  /** Behaves as {@link #u(u, r)}. */
  @Override
  default public void L(u eon, com.soldanor.i.r data) {
    u(eon, data);
  }

  public void o(u eon, v4 exception);

  /** Behaves as {@link #o(u, v4)}. */
  @Override
  default public void k(u eon, v control) {
    o(eon, control);
  }

  public void k(u eon, com.soldanor.n.p.q reporter);
}
