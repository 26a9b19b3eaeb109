/*
 * Contract whose b handles a v request with an l handler and may throw g, while the other methods
 * take string ids, values or a list.
 */
package com.soldanor.d.z;

import com.soldanor.request.l;
import com.soldanor.request.v;

import java.util.List;

public interface h {

  public void b(v request, l handler)
      throws g;

  public void X(String id);

  public void B(String id, String value);

  public void P(String id);

  public void H(List<String> list);

  public void Y(String str);
}
