/*
 * Writes session and credential fields through d.y and flushes with d.H, carrying the credentials
 * handed in by t or v. s sends the username, the given string and the password. N and e both start
 * by sending q.r of the session's S() and n() values, followed by q.C. They add j-derived values
 * and flush only when G.A() is non-null.
 */
package com.soldanor.d.y;

import com.soldanor.request.k;
import com.soldanor.session.ap;
import com.soldanor.d.d.a;
import com.soldanor.d.d.e;
import com.soldanor.d.d.j;
import com.soldanor.buffer2.sn;

public class u extends a {
  private final q I;

  public u(ap session, com.soldanor.d.d.u transport, q credentials) {
    super(session, transport);
    this.I = credentials;
  }

  @Override
  public void s(String str) {
    // The values go out in a fixed order: username, the given string, then password.
    d.y(I.T);
    d.y(str);
    d.y(I.e);
  }

  @Override
  public void N(boolean flag) {
    // When both flags hold, none of the fields are written; instead the request from k.t.e() is
    // handed to o together with its C value.
    if (flag && e.u) {
      k request = k.t.e();
      o(request, request.C);
    } else {
      String string = q.r(this.G.S(), this.G.n());
      d.y(string);
      d.y(q.C);
      // With A() null, nothing is flushed here and only the first two values are written.
      if (this.G.A() != null) {
        string = j.N(this.G.A());
        d.y(string);
        string = j.z();
        d.y(string);
        d.H();
      }
    }
  }

  @Override
  public void e(sn computable) {
    int[] table = com.soldanor.d.y.q.u();
    String string = q.r(this.G.S(), this.G.n());
    d.y(string);
    d.y(q.C);
    int[] tableCopy = table;
    if (this.G.A() != null) {
      string = j.N(this.G.A());
      d.y(string);
      // When both checks hold, d is flushed right after the j.N value.
      if (computable.V(com.soldanor.y.h.u.n) && this.G.a().k) {
        d.H();
        if (tableCopy == null) return;
      }
      string = j.e(computable);
      d.y(string);
      d.H();
    }
  }
}
