package com.soldanor.io.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.soldanor.registry.Environment;
import com.soldanor.registry.Session;
import com.soldanor.registry.SharedService;

/** Starts listeners on 127.0.0.1 the way the server start does, and talks to them. */
public final class Listeners {

    /** The log lines written since {@link #start}. */
    public static final List<String> lines = new CopyOnWriteArrayList<>();

    static {
        Session session = new Session();
        SharedService.configure(session, com.soldanor.init.Logger.getLogger("test"));
        try {
            SharedService.register(MonitorService.class, session);
        } catch (Environment e) {
            throw new IllegalStateException(e);
        }
        AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                lines.add(event.getFormattedMessage());
            }
        };
        appender.start();
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.soldanor.net.connection"))
                .setLevel(ch.qos.logback.classic.Level.DEBUG);
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).addAppender(appender);
    }

    /** A plain listener's settings, on a free port unless port is given. */
    public static Context context(String name, int port) {
        Context context = new Context();
        context.name = name;
        context.label = name;
        context.host = "127.0.0.1";
        context.port = port;
        context.acceptBacklog = 50;
        context.idleTimeout = 60000;
        context.proxyTimeout = 2000;
        context.handshakeTimeout = 5000;
        return context;
    }

    /** Binds the listener and starts accepting, as the server start does. */
    public static ServerAcceptor start(Context context) throws IOException {
        ServerAcceptor.initialize(null);
        ServerAcceptor acceptor = new ServerAcceptor(context, null);
        acceptor.startAccepting(null, null, null);
        return acceptor;
    }

    public static int port(ServerAcceptor acceptor) {
        return ServerAcceptor.getServerChannel(acceptor).socket().getLocalPort();
    }

    /** Sends the bytes, then a GET, and gives back the answer's status line ("" if the server closed). */
    public static String get(Socket socket, byte[] before) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(before);
        out.write("GET /nothing-here HTTP/1.1\r\nHost: test\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return statusLine(socket.getInputStream());
    }

    /** Reads up to the next status line, past what is left of an earlier answer. */
    static String statusLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            line.write(c);
            String text = line.toString(StandardCharsets.US_ASCII);
            if (c == '\n' && text.contains("HTTP/1.1 ")) {
                return text.substring(text.indexOf("HTTP/1.1 ")).trim();
            }
        }
        return "";
    }

    private Listeners() {
    }
}
