package com.soldanor.http.fileresponse;

import com.soldanor.io.request.RequestInfo;
import com.soldanor.io.request.Context;
import com.soldanor.query.ProtocolException;
import com.soldanor.query.items.HttpResponse;
import com.soldanor.query.items.ItemSubscription;
import com.soldanor.values.Snapshot;

/**
 * Answers a GET or HEAD with the file of the pages folder that its path names (see
 * {@link ResourceLoader}): the file (200), a folder's index page, a redirect to the folder
 * named with its final '/' (302), 304 when the If-Modified-Since date is not older than the
 * resources, or the not-found page (404).
 */
public final class StaticFileResponder extends FileResponder {

    private final RequestInfo info;
    private final ItemSubscription request;
    private final HttpResponse response;

    public StaticFileResponder(Context settings, RequestInfo info, ItemSubscription request, HttpResponse response) {
        super(settings);
        this.info = info;
        this.request = request;
        this.response = response;
    }

    @Override
    public boolean tryServe() throws ProtocolException {
        Snapshot path = request.getPath();
        if (request.getDate() != null) {
            logRequest(request);
            handleIfModified(path, info, request, response, null, -1);
        } else {
            serveFile(path, info, request, response, -1);
        }
        return true;
    }
}
