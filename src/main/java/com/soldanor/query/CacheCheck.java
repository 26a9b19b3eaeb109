package com.soldanor.query;

import com.soldanor.connection.Logger;
import com.soldanor.query.items.HttpResponse;
import com.soldanor.query.items.ItemSubscription;

/**
 * Tells whether a response may be kept by caches.
 */
public final class CacheCheck {

    private CacheCheck() {
    }

    /** A successful answer to a GET or HEAD may be cached. */
    public static boolean isCacheable(ItemSubscription request, Object details, HttpResponse response, Logger log) {
        String method = request.getMethod();
        return response.getHeaders().getStatus() == 200 && (method.equals("GET") || method.equals("HEAD"));
    }
}
