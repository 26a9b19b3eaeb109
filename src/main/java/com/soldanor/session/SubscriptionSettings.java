package com.soldanor.session;

import com.soldanor.init.Config;
import com.soldanor.registry.Environment;
import com.soldanor.registry.SharedService;

/** The settings of shared subscriptions (names of the session layer's own), read once from the configuration. */
public class SubscriptionSettings extends SharedService {

    /** Subscriptions a client may start within the interval, when the limit is enabled. */
    public final int requestLimit = Config.getInt("subscription.rate.limit", 100);
    public final long requestInterval = Config.getLong("subscription.rate.interval_ms", 1000);
    public final boolean limitEnabled = Config.getBoolean("subscription.rate.enabled");
    /** Milliseconds an unsubscription from the data adapter may be put off. */
    public final long maxUnsubscribeDelay = Config.getLong("subscription.unsubscribe.max_delay_ms", 0);
    /** Milliseconds a released subscription is kept for a lease. */
    public final long leaseTime = Config.getLong("subscription.lease_ms", 0);
    /** Milliseconds a subscription no one holds is kept before it is closed. */
    public final long lazyCloseDelay = Config.getLong("subscription.lazy_close_ms", 0);
    /** Milliseconds of margin in the windows of the streams. */
    public final long margin = Config.getLong("subscription.margin_ms", 0);

    public SubscriptionSettings() throws Environment {
        super(SubscriptionSettings.class.getName());
    }
}
