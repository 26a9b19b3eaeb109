/*
 * Handles an expiry by asking the owner's session to rebind, but only while that session still
 * matches the owner's connection. The expiry id itself is not used. A transport state failure
 * during the rebind is swallowed. A rejection fails an assertion only when assertions are enabled
 * for IoTask.
 */
package com.soldanor.session.bind;

import com.soldanor.control.RebindRequest;
import com.soldanor.control.errors.RejectedException;
import com.soldanor.transport.TransportStateException;
import com.soldanor.connection.Logger;
import com.soldanor.values.session.ExpiryHandler;

class ReconnectNotifier implements ExpiryHandler {

    ReconnectNotifier(IoTask owner, Logger logger) {
        
        this.owner = owner;
        this.logger = logger;
    }
    
    @Override
    public void expire(long id) {
        // Skips the logging and the rebind when the session no longer matches the connection that
        // IoTask reports for the owner.
        if ( owner.session
                .matches(IoTask.connectionOf( owner)) ) {
            logger.log(logPrefix +  owner.session
                    .getId());
            
            try {
                // The rebind request carries a zero value and both flags off.
                owner.session.rebind(new RebindRequest(0L, false, false));
            } catch (TransportStateException e) {
                // ignored
            } catch (RejectedException e) {
                // The assertion status comes from IoTask, not this class. With assertions off, the
                // rejection is dropped silently.
                if ( !assertionsDisabled ) {
                    throw new AssertionError();
                }
            }
        }
    }
    
    final IoTask owner;
    final Logger logger;
    
    private static final String logPrefix;
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        // each character is XOR-ed with a position-dependent key
        while (index < chars.length) {
            int key;
            switch (index % 7) {
            case 0:
                key = 2; break;
            case 1:
                key = 17; break;
            case 2:
                key = 96; break;
            case 3:
                key = 44; break;
            case 4:
                key = 86; break;
            case 5:
                key = 38; break;
            default:
                key = 99;
            }
            chars[index] = (char) (chars[index] ^ (90 ^ key));
            index++;
        }
        logPrefix = new String(chars).intern();
    }
    
    static final boolean assertionsDisabled = !IoTask.class
        .desiredAssertionStatus();
}
