/*
 * p implementation that ignores every call: each void method does nothing and both boolean queries
 * return false. Because it has no state, t can share one instance with all callers.
 */
package com.soldanor.d.y;

import com.soldanor.request.s;
import com.soldanor.d.session.p;
import com.soldanor.values.vj;
import com.soldanor.transport.config.n;

final class x implements p {
  @Override
  public void o() {}

  @Override
  public void S(vj notifyWriter, String str) {}

  @Override
  public void t(String str) {}

  @Override
  public void c(s lSServerException, String str) {}

  @Override
  public void K(String str, s lSServerException, String str2) {
    // Forwards to c with the exception and the second string, dropping the first; since c is
    // empty, the call has no effect.
    this.c(lSServerException, str2);
  }

  @Override
  public void v(String str, boolean value) {}

  @Override
  public boolean X() {
    return false;
  }

  @Override
  public boolean h() {
    return false;
  }

  @Override
  public void c(n channel) {}
}
