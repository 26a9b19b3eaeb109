/*
 * Builds a listener's SSLContext at construction and keeps its protocol, cipher-suite and switch
 * settings beside it. KeystoreWatcher builds a new one each time the keystore file changes. The
 * context comes from the JVM default, or from the keystore file through the Conscrypt or JDK
 * provider.
 */
package com.soldanor.io.request;

import com.soldanor.init.Config;
import com.soldanor.io.request.selector.SslContexts;
import com.soldanor.values.core.ChannelSettings;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The TLS set-up of a listener: the SSL context made from its keystore file and password
 * (PKCS12 or JKS), by the JDK or by the provider it names, and the protocols, cipher suites
 * and switches to enable.
 */
public final class TlsConfig {

    final SSLContext sslContext;
    final String[] protocols;
    final String[] cipherSuites;
    final Map<String, Boolean> options;

    public TlsConfig(Context context, Config config) throws IOException {
        // The arrays and map are held as the listener holds them, not copied.
        this.protocols = context.protocols;
        this.cipherSuites = context.cipherSuites;
        this.options = context.tlsOptions;
        try {
            if (context.keystoreSource.system) {
                sslContext = SSLContext.getDefault();
            } else {
                ChannelSettings settings = context.hasProvider() ? SslContexts.fromProvider(config) : SslContexts.fromKeystore(config);
                // A listener without a password opens the keystore and its keys with a null
                // password.
                char[] password = context.keystorePassword == null ? null : context.keystorePassword.toCharArray();
                KeyStore keystore = KeyStore.getInstance(context.keystore, password);
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(keystore, password);
                sslContext = settings.getProvider() != null
                        ? SSLContext.getInstance("TLS", settings.getProvider()) : SSLContext.getInstance("TLS");
                // Null trust managers and a null random source leave the JDK's defaults in place.
                sslContext.init(keys.getKeyManagers(), null, null);
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Security and argument errors become an IOException naming the listener and the file;
            // KeystoreWatcher catches that kind of exception and keeps the previous keys.
            throw new IOException("TLS set-up of " + context.name + " from " + context.keystore + " failed: " + e, e);
        }
    }
}
