/*
 * Builds one ItemRequest per response in the session context, each holding a SubscriptionTable,
 * and hands the list to the owner's dispatcher. Each request also carries the response, settings,
 * transport and source. With a session, each table's id depends on whether its response is indexed
 * and whether a tag is set. Without a session, all tables share table info read from the response
 * header. Table errors of the caught kinds are kept on the request's error field, so the remaining
 * responses are still handled.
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
import com.soldanor.tables.SubscriptionTable;
import com.soldanor.tables.errors.DetailedTableException;
import com.soldanor.tables.errors.TableException;
import com.soldanor.tables.errors.TableRejectedException;
import com.soldanor.values.ServerException;

import java.util.ArrayList;

abstract class SubscriptionRequestBase extends BindingBase implements RequestHandler {
    
    /**
     * Fixed at class load; the checks below run only when assertions are enabled for RequestOwner.
     */
    static final boolean assertionsDisabled = !RequestOwner.class.desiredAssertionStatus();
    
    final RequestOwner owner;
    
    SubscriptionRequestBase(RequestOwner owner) {
        this.owner = owner;
    }
    
    //-----------------------------------------------------------------------
    // RequestHandler Implementation
    //-----------------------------------------------------------------------
    
    @Override
    @BoundMethod
    public Result handle(SessionContext2 context, RequestContext requestContext, ResultSink sink) throws ServerException, QueryException, RequestFailedException, CoreException {
        final String tag = SessionContext2.getTag();
        // Precondition: requestContext is null exactly when the owner holds a session.
        if (!assertionsDisabled && (requestContext == null) != (RequestOwner.getSession(owner) != null)) {
            throw new AssertionError();
        }
        // Only non-indexed responses, or indexed ones while a tag is set, consume a number.
        int n = 0;
        ArrayList<ItemRequest> requests = new ArrayList<ItemRequest>();
        com.soldanor.tables.TableInfo fw = null;
        // A null header leaves fw null. A header that TableInfo rejects fails the whole call as
        // RequestFailedException.
        if (RequestOwner.getSession(owner) == null) {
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
            ItemRequest request = new ItemRequest();
            request.response = resp;
            request.settings = context.settings;
            request.transport = context.transport;
            request.source = context.source;
            try {
                com.soldanor.tables.TableInfo w;
                if (RequestOwner.getSession(owner) != null) {
                    if (!assertionsDisabled && requestContext != null) {
                        throw new AssertionError();
                    }
                    String id;
                    // Example with no tag and responses in the order non-indexed, indexed,
                    // non-indexed: the ids are "1", noIndexTag, "2". With a tag, the same three
                    // responses get "1", "2", "3".
                    if (resp.isIndexed()) {
                        id = noIndexTag;
                        if (tag != null) {
                            id = Integer.toString(++n);
                        }
                    } else {
                        id = Integer.toString(++n);
                    }
                    w = new com.soldanor.tables.TableInfo(RequestOwner.getSession(owner).getGroup(), RequestOwner.getSession(owner).getSchema(), id);
                    request.request = new SubscriptionTable(resp, w, true);
                    // With a tag, the session-scoped table is discarded and rebuilt from fw with
                    // the flag false, although the id above was still computed.
                    if (tag != null) {
                        request.request = new SubscriptionTable(resp, fw, false);
                    }
                } else {
                    request.request = new SubscriptionTable(resp, fw, false);
                }
            } catch (DetailedTableException e) {
                // When the source is direct, a detailed exception must carry a detail. In every
                // case the exception is stored as the request's error.
                if (!assertionsDisabled && context.source.isDirect() && e.getDetail() == null) {
                    throw new AssertionError();
                }
                request.error = e;
            } catch (TableException | TableRejectedException e) {
                request.error = e;
            }
            // Failed requests stay in the list, so list index matches response order.
            requests.add(request);
            resp = context.responses.getNext();
        } while (resp != null);
        StreamSource streamSource = null;
        if (requestContext != null) {
            // A single response gets only a stream source. Larger batches also set the count on
            // the shared settings and register a list callback.
            if (requests.size() > 1) {
                Settings settings = context.settings;
                settings.setCount(requests.size());
                sink.addCallback(new SubscriptionListCallback(this, settings));
            }
            streamSource = context.source.createStreamSource(requestContext, requests.size());
        }
        return RequestOwner.getDispatcher().dispatch(requests, context.settings, streamSource, sink);
    }
    
    /**
     * Id shared by indexed responses in the session branch when no tag is set. It is assigned only
     * in the static initializer below.
     */
    private static final String noIndexTag; // set in clinit

    static {
        // Decodes the tag with a position-dependent XOR key
        char[] chars = "".toCharArray();
        // The key cycles with period seven: indexes 1 and 8 both fall in case 1. The mask applied
        // to each character is 50 XOR the key, not the key alone.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 25;
                    break;
                case 4:
                    key = 111;
                    break;
                case 5:
                    key = 62;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (50 ^ key));
        }
        // The static initializer runs before any instance exists, so the field is set before any
        // handle call.
        noIndexTag = new String(chars).intern();
    }
}
