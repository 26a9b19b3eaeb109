/*
 * Single callback that takes the current time as a long; e.q registers one.
 */
package com.soldanor.d.z;

public interface q {

  public void w(long now);
}
