package com.soldanor.control;

import com.soldanor.init.ClientSettings;
import com.soldanor.init.ConfigException;
import com.soldanor.init.ConnectionListener;
import com.soldanor.proxy.ProxyRegistry;
import com.soldanor.proxy.ProxySettings;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * One request of the licence client: an HTTP(S) POST of the licence key to the licence server,
 * through the proxy of {@link ProxyRegistry} when one is set. The answer body is returned.
 */
public class ControlRequest {

    /** The setting that names the licence server: a URL, or host[:port][/path] to reach by HTTPS or HTTP. */
    public static final String ENDPOINT_SETTING = "licence.endpoint";

    /**
     * Posts the key and returns the body of a 200 answer; null when no such answer came in the
     * given time. The licence server is the one the client settings name; one without scheme is
     * reached by HTTPS if ssl, else by HTTP. The proxy comes from ProxyRegistry.
     */
    public String send(String key, int timeoutSec, ConnectionListener listener, ClientSettings settings, boolean ssl, boolean first)
        throws IOException, GeneralSecurityException, InterruptedException {
        String target;
        try {
            target = settings.getString(ENDPOINT_SETTING);
        } catch (ConfigException e) {
            listener.error("No licence server is configured: " + e.getMessage());
            return null;
        }
        URI uri = URI.create(target.contains("://") ? target : (ssl ? "https://" : "http://") + target);
        int timeout = timeoutSec * 1000;
        RequestConfig.Builder config = RequestConfig.custom()
            .setConnectTimeout(timeout).setSocketTimeout(timeout).setConnectionRequestTimeout(timeout);
        ProxySettings proxySettings = ProxyRegistry.getSettings();
        HttpHost proxy = proxySettings == null ? null : proxySettings.proxyFor(uri);
        if (proxy != null) {
            config.setProxy(proxy);
        }
        if (first) {
            listener.info("Licence server: " + uri + (proxy == null ? "" : " through proxy " + proxy));
        }
        HttpPost post = new HttpPost(uri);
        post.setConfig(config.build());
        post.setEntity(new StringEntity(key, ContentType.create("text/plain", StandardCharsets.UTF_8)));
        SSLContext sslContext = SSLContext.getDefault();
        try (CloseableHttpClient client = HttpClients.custom().setSSLContext(sslContext).build();
             CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status != 200) {
                listener.warn("Licence server " + uri + " answered HTTP " + status);
                return null;
            }
            return body;
        } catch (IOException e) {
            listener.warn("No answer from licence server " + uri + ": " + e);
            return null;
        }
    }
}
