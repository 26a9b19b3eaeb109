/*
 * Exception type holding only a message, which is passed to r; h.b declares that it can throw it.
 */
package com.soldanor.d.z;

import com.soldanor.init.r;

public class g extends r {

  public g(String message) {
    super(message);
  }
}
