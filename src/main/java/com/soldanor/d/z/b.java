/*
 * Contract built by t.E through u, with four operations: o and W take a request and a string, N
 * takes a flag, and e takes an sn engine.
 */
package com.soldanor.d.z;

import com.soldanor.request.k;
import com.soldanor.buffer2.sn;

public interface b {

  public void o(k request, String str);

  public void N(boolean flag);

  public void e(sn sessionEngine);

  public boolean W(k request, String str);
}
