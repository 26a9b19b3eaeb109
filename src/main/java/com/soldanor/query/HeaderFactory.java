package com.soldanor.query;

import com.soldanor.connection.Logger;
import com.soldanor.init.Config;
import com.soldanor.query.items.HttpResponse;
import com.soldanor.query.items.ItemSubscription;

/**
 * Computes the values of response headers.
 */
public final class HeaderFactory {

    private HeaderFactory() {
    }

    /** Seconds a cacheable response may be kept: setting {@code http.cache_max_age}, 3600 by default. */
    public static int computeMaxAge(ItemSubscription request, Object details, HttpResponse response, Logger log) {
        return Config.getInt("http.cache_max_age", 3600);
    }
}
