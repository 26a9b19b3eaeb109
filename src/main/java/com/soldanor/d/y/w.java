/*
 * Stateless w that returns t's shared no-op p for any channel number, reports G as true and does
 * nothing on O.
 */
package com.soldanor.d.y;

import com.soldanor.d.session.p;

final class w implements com.soldanor.d.z.w {
  @Override
  public p g(int n) {
    return t.z();
  }

  @Override
  public boolean G() {
    return true;
  }

  @Override
  public void O() {}
}
