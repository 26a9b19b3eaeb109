/*
 * Hands the base class y a new v, built from the session, socket wrapper and credentials, together
 * with the channel count.
 */
package com.soldanor.d.y;

import com.soldanor.session.ap;
import com.soldanor.d.d.y;

public class i extends y {
    public i(
            ap session,
            com.soldanor.d.d.u socketWrapper,
            int chnCount,
            q credentials) {
        super(new v(session, socketWrapper, credentials),
                chnCount);
    }

}
