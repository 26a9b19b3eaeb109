/*
 * Forwards each call unchanged to the m held in S and returns the delegate's result where there is
 * one; C lets the delegate's s pass through. L and k(u, v) are not overridden, so m's defaults
 * send them to u and o, which in turn reach S.
 */
package com.soldanor.d.z;

import com.soldanor.a.h.r;
import com.soldanor.i.s;
import com.soldanor.i.u;
import com.soldanor.i.y;
import com.soldanor.connection.k;
import com.soldanor.values.v4;

/**
 * A listener forwarding all received events to a given delegate listener.
 */
public class i implements m {

  /**
   * Never reassigned or checked; a null listener causes a NullPointerException on the first
   * forwarded call.
   */
  private final m S;

  /** Builds a delegating listener targeted to the given listener. */
  public i(m listener) {
    this.S = listener;
  }

  @Override
  public void C(u eon)
          throws s {
    S.C(eon);
  }

  @Override
  public k L() {
    return S.L();
  }

  @Override
  public void u(u eon, r result) {
    S.u(eon, result);
  }

  @Override
  public void o(u eon, v4 exception) {
    S.o(eon, exception);
  }

  @Override
  public void k(u eon, com.soldanor.n.p.q reporter) {
    S.k(eon, reporter);
  }

  @Override
  public void a(u eon) {
    S.a(eon);
  }

  @Override
  public void Y(u eon, y listener) {
    S.Y(eon, listener);
  }

  @Override
  public void E(u eon, s controlListener) {
    S.E(eon, controlListener);
  }

  @Override
  public void m(u eon, String text) {
    S.m(eon, text);
  }

  @Override
  public void M(u eon, Throwable throwable) {
    S.M(eon, throwable);
  }
}
