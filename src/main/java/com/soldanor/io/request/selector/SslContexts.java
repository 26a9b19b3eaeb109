package com.soldanor.io.request.selector;

import com.soldanor.init.Config;
import com.soldanor.values.core.ChannelSettings;

import java.security.Provider;

import org.conscrypt.Conscrypt;

/** The sources of TLS engines a listener can use: the JVM's keys, a keystore, or a keystore with the Conscrypt provider. */
public final class SslContexts {

    private static Provider conscrypt;

    private SslContexts() {
    }

    public static ChannelSettings fromSystem(Config config) {
        return new ChannelSettings("system", null);
    }

    public static synchronized ChannelSettings fromProvider(Config config) {
        if (conscrypt == null) {
            conscrypt = Conscrypt.newProvider();
        }
        return new ChannelSettings("provider", conscrypt);
    }

    public static ChannelSettings fromKeystore(Config config) {
        return new ChannelSettings("keystore", null);
    }
}
