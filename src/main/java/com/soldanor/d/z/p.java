/*
 * Contract of void callbacks that take strings, a vj writer, an s exception or a
 * com.soldanor.y.h.n channel (the kind n implements), plus two boolean queries; c is overloaded.
 */
package com.soldanor.d.z;

import com.soldanor.request.s;
import com.soldanor.values.vj;

public interface p {

  public void t(String str);

  public void o();

  public void c(com.soldanor.y.h.n channel);

  public void S(vj notifyWriter, String str);

  public void c(s lSServerException, String str);

  public void K(String str, s lSServerException, String str2);

  public void v(String str, boolean value);

  public boolean X();

  public boolean h();
}
