/*
 * Contract returned by t.S; it exposes v, s_ and c values, takes a persister through b, and
 * accepts requests, sn subscriptions, updates and a q timeout listener.
 */
package com.soldanor.d.z;

import com.soldanor.io.request.k;
import com.soldanor.io.request.pv;
import com.soldanor.values.v4;
import com.soldanor.transport.config.v;
import com.soldanor.buffer2.s_;
import com.soldanor.buffer2.sn;

public interface e {

  public v z();

  public void M();

  public s_ E();

  public void b(v persister);

  public c s();

  public void n(k request, n sender, String str)
          throws v4;

  public void n(sn subscriptions, long control);

  public void s(pv update);

  public void q(q timeoutListener);
}
