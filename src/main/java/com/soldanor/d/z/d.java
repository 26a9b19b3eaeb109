/*
 * Contract of six boolean queries plus p, which returns an rw.
 */
package com.soldanor.d.z;

import com.soldanor.session.rw;

public interface d {

  public boolean t();

  public boolean U();

  public boolean k();

  public boolean f();

  public boolean x();

  public boolean z();

  public rw p();
}
