/*
 * Creates sockets for Apache HttpClient that go through a SOCKS proxy when the request context
 * holds its address under PROXY_ATTRIBUTE_KEY, and connect directly otherwise. The static block
 * builds that key once at class load. createSocket picks the proxy for each request, and
 * connectSocket passes the target by host name so that name lookup is left to the socket's proxy.
 */
package com.soldanor.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/*package*/class ProxySocketFactory extends SSLConnectionSocketFactory {
    /**
     * Context attribute name under which callers store the SOCKS proxy's InetSocketAddress; it is
     * built by the static block below.
     */
    private static final String PROXY_ATTRIBUTE_KEY;

    static {
        char[] charArray = "".toCharArray();
        int length = charArray.length;
        int index = 0;
        // a one-character key is decoded once before the length check
        boolean decodeNext = length == 1;
        // Alternates two steps: XOR the character at index with 106 XOR a value chosen by index
        // mod 7, then check whether every character is done, interning the result once index
        // reaches length.
        while (true) {
            if (decodeNext) {
                int j;
                switch (index % 7) {
                    case 0:
                        j = 9;
                        break;
                    case 1:
                        j = 93;
                        break;
                    case 2:
                        j = 104;
                        break;
                    case 3:
                        j = 94;
                        break;
                    case 4:
                        j = 70;
                        break;
                    case 5:
                        j = 90;
                        break;
                    default:
                        j = 8;
                        break;
                }
                charArray[index] = (char) (charArray[index] ^ (106 ^ j));
                index++;
                decodeNext = false;
                continue;
            }
            if (length <= index) {
                PROXY_ATTRIBUTE_KEY = new String(charArray).intern();
                break;
            }
            decodeNext = true;
        }
    }

    public ProxySocketFactory(SSLContext sslContext) {
        super(sslContext);
    }

    @Override
    public Socket createSocket(HttpContext httpContext) throws IOException {
        // The attribute must be an InetSocketAddress, or the cast throws ClassCastException; if it
        // is absent, the value is null and a direct socket is returned.
        InetSocketAddress socksaddr = (InetSocketAddress) httpContext.getAttribute(PROXY_ATTRIBUTE_KEY);
        if (socksaddr != null) {
            Proxy proxy = new Proxy(Proxy.Type.SOCKS, socksaddr);
            return new Socket(proxy);
        } else {
            return new Socket(Proxy.NO_PROXY);
        }
    }

    @Override
    public Socket connectSocket(
            int connectTimeout,
            Socket socket,
            HttpHost host,
            InetSocketAddress remoteAddress,
            InetSocketAddress localAddress,
            HttpContext context) throws IOException {
        // Convert address to unresolved
        InetSocketAddress unresolvedRemote = InetSocketAddress.createUnresolved(host.getHostName(), remoteAddress.getPort());
        // The parent connects the socket, within the given timeout, to this unresolved address,
        // which keeps only the host name and the original port.
        return super.connectSocket(connectTimeout, socket, host, unresolvedRemote, localAddress, context);
    }
}
