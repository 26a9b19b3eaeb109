/*
 * Turns the responses in a session context into a list of SessionContext requests, each wrapping
 * one response in an ItemTable, and passes the list to the owner's dispatcher. How each table is
 * built depends on whether the owner holds a session. With a session, each table gets a numbered
 * id under the session's group and schema. Without one, the tables share table info read from the
 * response header. Table errors of the caught kinds are stored on their request instead of thrown,
 * so later responses are still processed. When a request context is given, a stream source sized
 * to the list is created.
 */
package com.soldanor.session;

import com.soldanor.binding.BindingBase;
import com.soldanor.binding.BoundMethod;
import com.soldanor.binding.Result;
import com.soldanor.binding.ResultSink;
import com.soldanor.query.QueryException;
import com.soldanor.query.Response;
import com.soldanor.query.Settings;
import com.soldanor.query.core.CoreException;
import com.soldanor.d.session.StreamSource;
import com.soldanor.tables.ItemTable;
import com.soldanor.tables.errors.DetailedTableException;
import com.soldanor.tables.errors.TableException;
import com.soldanor.tables.errors.TableRejectedException;
import com.soldanor.values.ServerException;

import java.util.ArrayList;

abstract class ItemRequestBase extends BindingBase implements RequestHandler {
    
    /**
     * Evaluated once when the class loads, so the assertion checks below run only when assertions
     * are enabled for ItemRequestOwner.
     */
    static final boolean assertionsDisabled = !ItemRequestOwner.class.desiredAssertionStatus();
    
    final ItemRequestOwner owner;
    
    ItemRequestBase(ItemRequestOwner owner) {
        this.owner = owner;
    }
    
    //-----------------------------------------------------------------------
    // RequestHandler Implementation
    //-----------------------------------------------------------------------
    
    @Override
    @BoundMethod
    public Result handle(SessionContext2 context, RequestContext requestContext, ResultSink sink) throws ServerException, QueryException, RequestFailedException, CoreException {
        final String tag = SessionContext2.getTag();
        // Precondition: a request context is passed exactly when the owner has no session. For
        // example, an owner with a session together with a non-null request context fails here
        // when assertions are on.
        if (!assertionsDisabled && (requestContext == null) != (ItemRequestOwner.getSession(owner) != null)) {
            throw new AssertionError();
        }
        // Counts tables built in the session branch, so their ids run "1", "2", and so on in
        // response order.
        int n = 0;
        ArrayList<SessionContext> requests = new ArrayList<SessionContext>();
        com.soldanor.tables.TableInfo fw = null;
        // Header-based table info is built only in the sessionless case. A null header leaves fw
        // null, and a header the TableInfo constructor rejects aborts the whole call before any
        // response is read.
        if (ItemRequestOwner.getSession(owner) == null) {
            Response header = context.responses.getHeader();
            try {
                if (header != null) {
                    fw = new com.soldanor.tables.TableInfo(header);
                }
            } catch (TableException e) {
                throw new RequestFailedException(e);
            }
        }
        // The first response is processed even when it is null
        Response resp = context.responses.getFirst();
        do {
            SessionContext request = new SessionContext(null);
            request.connection = resp;
            request.config = context.settings;
            request.transport = context.transport;
            try {
                if (ItemRequestOwner.getSession(owner) != null) {
                    if (!assertionsDisabled && requestContext != null) {
                        throw new AssertionError();
                    }
                    if (!assertionsDisabled && resp.isIndexed()) {
                        throw new AssertionError();
                    }
                    // Pre-increment gives the first response id "1".
                    String id = Integer.toString(++n);
                    com.soldanor.tables.TableInfo w = new com.soldanor.tables.TableInfo(ItemRequestOwner.getSession(owner).getGroup(), ItemRequestOwner.getSession(owner).getSchema(), id);
                    request.eventBus = new ItemTable(resp, w, true, ItemRequestOwner.getOption(owner));
                    // When a tag is present, the session-scoped table just built is replaced by
                    // one built from fw with the flag false, as in the sessionless branch.
                    if (tag != null) {
                        request.eventBus = new ItemTable(resp, fw, false, ItemRequestOwner.getOption(owner));
                    }
                } else {
                    request.eventBus = new ItemTable(resp, fw, false, ItemRequestOwner.getOption(owner));
                }
            } catch (DetailedTableException e) {
                // When the source is direct, a detailed exception must carry a detail. Either way,
                // the exception becomes the request's stream buffer.
                if (!assertionsDisabled && context.source.isDirect() && e.getDetail() == null) {
                    throw new AssertionError();
                }
                request.streamBuffer = e;
            } catch (TableException | TableRejectedException e) {
                request.streamBuffer = e;
            }
            // Added even after a table error, so list positions match response order. The loop
            // stops at the first null from getNext.
            requests.add(request);
            resp = context.responses.getNext();
        } while (resp != null);
        StreamSource streamSource = null;
        if (requestContext != null) {
            // Count and list callback apply only to batches of more than one. setCount changes the
            // same settings object that is later passed to dispatch.
            if (requests.size() > 1) {
                Settings settings = context.settings;
                settings.setCount(requests.size());
                sink.addCallback(new ItemListCallback(this, settings));
            }
            streamSource = context.source.createStreamSource(requestContext, requests.size());
        }
        // streamSource is still null here when no request context was given.
        return ItemRequestOwner.getDispatcher().dispatch(requests, context.settings, streamSource, sink);
    }
}
