package com.soldanor.session;

import com.soldanor.binding.BindingBase;
import com.soldanor.binding.BoundMethod;
import com.soldanor.binding.Result;
import com.soldanor.binding.ResultSink;
import com.soldanor.query.QueryException;
import com.soldanor.query.core.CoreException;
import com.soldanor.session.sources.RecoverableSource;
import com.soldanor.tables.errors.RecoveryException;
import com.soldanor.values.ServerException;

abstract class ReconnectRequestBase extends BindingBase implements ReconnectHandler {
        
    static final boolean assertionsDisabled = !ReconnectOwner.class.desiredAssertionStatus();
    
    final ReconnectOwner owner;
    
    ReconnectRequestBase(ReconnectOwner owner) {
        this.owner = owner;
    }
    
    //-----------------------------------------------------------------------
    // ReconnectHandler Implementation
    //-----------------------------------------------------------------------

    @Override
    @BoundMethod
    public Result execute(SessionContext2 context, ResultSink sink) throws ServerException, QueryException, RequestFailedException, CoreException {
        this.owner.prepare(context.responses, false, false, owner.computeFlags(context));
        RequestContext requestContext = context.settings.createRequestContext(context.responses, context.transport.getRetryLimit(), context.source);
        if (context.source.needsRecovery()) {
            // Only a RecoverableSource may report needing recovery; the cast below depends on
            // this.
            if (!assertionsDisabled && !(context.source instanceof RecoverableSource)) {
                throw new AssertionError();
            }
            try {
                ReconnectSupport.recover(context.responses, (RecoverableSource) context.source);
            } catch (RecoveryException e) {
                // A recovery failure is expected only from a source that can no longer retry. It
                // is wrapped as RequestFailedException, and the handler is never reached.
                if (!assertionsDisabled && context.source.canRetry()) {
                    throw new AssertionError();
                }
                throw new RequestFailedException(e); 
            }
        }
        // The same context goes on together with the request context built above, which is what
        // selects the sessionless path in the handler.
        return ReconnectOwner.getRequestHandler(owner).handle(context, requestContext, sink);
    }
}
