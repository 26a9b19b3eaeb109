/*
 * Serves a bind on the owner's session. It resolves the request type from the context code and
 * binds it with the session identity and id. It then restarts the session state and resumes it at
 * the output's current position. Next it hands the listener a stream over that output, and finally
 * returns what the owner's dispatcher produces for the request. Every step goes through
 * SessionController accessors on the one shared owner, so all of them act on that controller's
 * state.
 */
package com.soldanor.session.bind;

import com.soldanor.binding.Bind;
import com.soldanor.binding.BindHandler;
import com.soldanor.binding.BindListener;
import com.soldanor.binding.BindResult;
import com.soldanor.binding.task.StreamTask;
import com.soldanor.io.request.Context;
import com.soldanor.io.request.RequestType;
import com.soldanor.query.RequestData;
import com.soldanor.query.Settings;
import com.soldanor.d.session.SessionIdentity;
import com.soldanor.d.session.StatusProvider;
import com.soldanor.transport.TransportException;
import com.soldanor.transport.config.ChannelContext;
import com.soldanor.values.ServerException;
import com.soldanor.values.StreamMode;

import java.io.IOException;

abstract class RequestHandler extends BindHandler {
    
    final SessionController owner;
    
    RequestHandler(SessionController owner) {
        super();
        
        this.owner = owner;
    }

    @Bind
    public BindResult attach(Context c, RequestData req, Settings settings, 
            StatusProvider sp, BindListener lsn) 
            throws ServerException, IOException, TransportException {
        
        final RequestType type = RequestType.fromCode(c.code);
        
        // The channel context must be a SessionIdentity. With assertions off, any other type fails
        // at the cast below with a ClassCastException.
        ChannelContext sic = SessionController.state(owner).channel.context();
        if (!assertionsDisabled && !(sic instanceof SessionIdentity)) {
            throw new AssertionError();
        }
        SessionIdentity si = (SessionIdentity)sic;
        
        SessionController.binder(owner).bind(type, si, owner.getSessionId());
        
        // The restart comes before the resume, so the resume below acts on freshly restarted
        // state.
        SessionController.state(owner).restart();
        
        // The output position is read once and passed to the resume. The stream below is built on
        // the same output, so both start from the same point.
        final long low = SessionController.output(owner).position();
        SessionController.state(owner).resume(low);
        
        StreamTask st = new StreamTask(SessionController.output(owner), false, StreamMode.DEFAULT, tag);
        lsn.onStream(st);
        
        // Exceptions from the dispatcher propagate to the caller unchanged.
        return SessionController.dispatcher(owner).process(req, settings, sp, lsn);
    }
    
    private static final String tag;
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        // each character is XOR-ed with a position-dependent key
        while (index < chars.length) {
            int key;
            switch (index % 7) {
            case 0:
                key = 122; break;
            case 1:
                key = 10; break;
            case 2:
                key = 36; break;
            case 3:
                key = 1; break;
            case 4:
                key = 89; break;
            case 5:
                key = 79; break;
            default:
                key = 110;
            }
            chars[index] = (char) (chars[index] ^ (18 ^ key));
            index++;
        }
        tag = new String(chars).intern();
    }
    
    /**
     * The assertion status is taken from SessionController rather than from this class.
     */
    static final boolean assertionsDisabled = !SessionController.class
            .desiredAssertionStatus();
}
