/*
 * Contract returned by t.k, where g maps an int to a p, G reports a flag and O takes no input.
 */
package com.soldanor.d.z;

public interface w {
  public p g(int i);

  public boolean G();

  public void O();
}
