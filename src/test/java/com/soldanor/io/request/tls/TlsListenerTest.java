/*
 * Starts TLS listeners from PKCS12 keystores that keytool generates in a temporary folder. It
 * connects with a client that accepts any certificate and reads the server certificate's subject
 * and the HTTP answer. One test runs the same keystore under the default provider and under
 * Conscrypt. The other replaces the keystore file while the listener runs and polls until new
 * connections present the new certificate.
 */
package com.soldanor.io.request.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.soldanor.io.request.Context;
import com.soldanor.io.request.Listeners;
import com.soldanor.io.request.ServerAcceptor;

class TlsListenerTest {

    @TempDir
    Path folder;

    /** A PKCS12 keystore with one key whose certificate names the given CN, made by keytool. */
    private File keystore(String name) throws Exception {
        File file = folder.resolve(name + ".p12").toFile();
        // An EC key on secp256r1, valid for two days, with the same store and key password that
        // start passes as keystorePassword.
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "server", "-keyalg", "EC",
                "-groupname", "secp256r1", "-dname", "CN=" + name, "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        // keytool must exit with 0; its merged output becomes the failure message.
        assertEquals(0, keytool.waitFor(), new String(keytool.getInputStream().readAllBytes()));
        return file;
    }

    private ServerAcceptor start(File keystore, String provider) throws Exception {
        Context context = Listeners.context("tls", 0);
        context.secure = true;
        context.keystore = keystore;
        context.keystorePassword = "secret";
        context.provider = provider;
        return Listeners.start(context);
    }

    /** Connects, trusting any certificate; answers the CN of the server's certificate and the answer's first line. */
    private static String[] request(ServerAcceptor acceptor) throws Exception {
        SSLContext client = SSLContext.getInstance("TLS");
        // The trust manager accepts any chain, so the self-signed test certificate passes the
        // handshake.
        client.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", Listeners.port(acceptor))) {
            socket.startHandshake();
            // The first peer certificate is the server's own, and its subject is expected to read
            // CN= followed by the keystore name.
            X509Certificate certificate = (X509Certificate) socket.getSession().getPeerCertificates()[0];
            return new String[] {certificate.getSubjectX500Principal().getName(), Listeners.get(socket, new byte[0])};
        }
    }

    @Test
    void servesRequestsOverTlsWithTheJdkOrConscrypt() throws Exception {
        File keys = keystore("one");
        // A null provider leaves the setting unset; each run starts and halts its own listener.
        for (String provider : new String[] {null, "Conscrypt"}) {
            ServerAcceptor acceptor = start(keys, provider);
            String[] answer = request(acceptor);
            assertEquals("CN=one", answer[0]);
            assertTrue(answer[1].startsWith("HTTP/1.1 404"), provider + ": " + answer[1]);
            acceptor.halt();
        }
    }

    @Test
    void takesAReplacedKeystoreWithoutRestart() throws Exception {
        File keys = keystore("one");
        ServerAcceptor acceptor = start(keys, null);
        assertEquals("CN=one", request(acceptor)[0]);
        // The second keystore is moved over the first one's path, replacing it in place.
        Files.move(keystore("two").toPath(), keys.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Sets the file's modification time five seconds ahead, so it differs from the first
        // keystore's time.
        keys.setLastModified(System.currentTimeMillis() + 5000);
        String name = "";
        // Polls up to 50 times at 100 ms, five seconds in all, opening a new connection each time
        // until the certificate names CN=two.
        for (int i = 0; i < 50 && !name.equals("CN=two"); i++) {
            Thread.sleep(100);
            name = request(acceptor)[0];
        }
        assertEquals("CN=two", name);
        acceptor.halt();
    }
}
