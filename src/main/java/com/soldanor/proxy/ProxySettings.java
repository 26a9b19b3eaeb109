package com.soldanor.proxy;

import com.github.markusbernhardt.proxy.selector.pac.PacProxySelector;

import com.soldanor.init.ClientSettings;
import com.soldanor.init.ConfigException;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;

import org.apache.http.HttpHost;

/**
 * The HTTP proxy for outgoing requests, from the client settings: a PAC file ("proxy.pac"),
 * else a fixed proxy ("proxy.host", "proxy.port"); none if neither is set.
 */
public class ProxySettings {

    private final String host;

    private final int port;

    private final File pacFile;

    private PacProxySelector pacSelector;

    public ProxySettings(ClientSettings settings) {
        try {
            this.host = settings.has("proxy.host") ? settings.getString("proxy.host") : null;
            this.port = settings.has("proxy.port") ? settings.getInt("proxy.port") : -1;
            this.pacFile = settings.has("proxy.pac") ? new File(settings.getString("proxy.pac")) : null;
        } catch (ConfigException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The HTTP proxy to reach the given address through, or null to go direct. Of a PAC
     * answer the first HTTP or DIRECT entry counts; SOCKS entries are not supported here.
     */
    public synchronized HttpHost proxyFor(URI uri) throws IOException {
        if (pacFile != null) {
            if (pacSelector == null) {
                pacSelector = new PacProxySelector(new PacFileScriptSource(pacFile));
            }
            for (Proxy proxy : pacSelector.select(uri)) {
                if (proxy.type() == Proxy.Type.DIRECT) {
                    return null;
                }
                if (proxy.type() == Proxy.Type.HTTP) {
                    InetSocketAddress address = (InetSocketAddress) proxy.address();
                    return new HttpHost(address.getHostString(), address.getPort());
                }
            }
            return null;
        }
        return host == null ? null : new HttpHost(host, port);
    }
}
