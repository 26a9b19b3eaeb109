/*
 * Answers O(str) by building a u from the inherited s and k and the stored credentials, so the
 * string is sent between the username and the password.
 */
package com.soldanor.d.y;

import com.soldanor.session.ap;

public class v extends com.soldanor.d.d.q {
  private q q;

  public v(ap session, com.soldanor.d.d.u socketWrapper, q credentials) {
    super(session, socketWrapper);
    this.q = credentials;
  }

  @Override
  public void O(String str) {
    // A new u is made on every call, and nothing is kept between calls.
    u protocolSender = new u(this.s, this.k, this.q);
    protocolSender.s(str);
  }
}
