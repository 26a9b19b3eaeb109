/*
 * Contract handed out by e.s(), made of timing queries and updates that pass long timestamps,
 * periods and deltas, boolean checks keyed by int codes, sockets or s handlers, and calls that can
 * throw k. The names O, M and o are overloaded and are told apart only by their parameters.
 */
package com.soldanor.d.z;

import com.soldanor.transport.config.s;
import com.soldanor.y.k;
import com.soldanor.y.x;

import java.net.Socket;

public interface c {

  public Integer X();

  public void a(x config) throws k;

  public void M() throws k;

  public long j();

  public long O(long delta);

  public boolean m(int code);

  public void d();

  public void s(long timestamp);

  public void O() throws k;

  public void J(long timestamp) throws k;

  public long E(long period);

  public void r();

  public boolean o(int kind);

  public long H();

  public boolean M(Socket socket);

  public boolean R();

  public long y(long clientId);

  public boolean o(s handler);

  public boolean Q(s handler);

  public boolean z();

  public boolean b();
}
