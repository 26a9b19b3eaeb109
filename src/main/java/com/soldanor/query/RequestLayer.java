package com.soldanor.query;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.soldanor.buffer.ByteChunk;
import com.soldanor.buffer.ChunkedBuffer;
import com.soldanor.connection.Logger;
import com.soldanor.connection.LoggerFactory;
import com.soldanor.http.chunked.ChunkedBodyReader;
import com.soldanor.http.chunked.ChunkedException;
import com.soldanor.http.chunked.HttpException;
import com.soldanor.http.fileresponse.FileResponder;
import com.soldanor.http.fileresponse.FileServeException;
import com.soldanor.http.fileresponse.StaticFileResponder;
import com.soldanor.init.Config;
import com.soldanor.io.request.Context;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.p.text.CharRope;
import com.soldanor.query.items.HttpResponse;
import com.soldanor.query.items.ItemSubscription;
import com.soldanor.init.ServerException;
import com.soldanor.values.SplitIterator;
import com.soldanor.values.TextCursor;

/**
 * The HTTP/1.1 request layer: reads the requests of a connection, one after the other, and
 * answers each. The request line and headers are kept as text in a {@link CharRope}, decoded
 * from the bytes queued in a {@link ChunkedBuffer}; a body is read through
 * {@link ChunkedBodyReader}; query and form parameters through {@link QueryParameters}.
 * Requests are dispatched by {@link #route}.
 */
public final class RequestLayer {

    /** A handler of the requests under a path claimed with {@link RequestLayer#claim}. */
    public interface Handler {
        void handle(ItemSubscription request, HttpResponse response) throws IOException;
    }

    /** The most bytes a request line and its headers may take. */
    private static final int MAX_HEAD = 65536;

    /**
     * The url under which bodies are read: ChunkedBodyReader answers a body over the limit
     * (413) and an unknown content coding (415) as client errors for the url that its own
     * (hidden, blank) literal names, and as server errors (500, 501) for any other.
     */
    private static final String BODY_URL = "";

    private static final Map<String, Handler> claims = new LinkedHashMap<>();

    private static final LoggerFactory logs = Logger.getFactory(RequestLayer.class.getName());

    private RequestLayer() {
    }

    /** Hands the requests whose path starts with the given prefix to the handler. */
    public static synchronized void claim(String pathPrefix, Handler handler) {
        claims.put(pathPrefix, handler);
    }

    private static synchronized Handler claimedBy(String path) {
        for (Map.Entry<String, Handler> claim : claims.entrySet()) {
            if (path.startsWith(claim.getKey())) {
                return claim.getValue();
            }
        }
        return null;
    }

    /** Serves the HTTP/1.1 requests of one connection (keep-alive) until it closes. */
    public static void serve(InputStream in, OutputStream out, Context listener, InetSocketAddress client)
            throws IOException {
        Session session = new Session();
        Logger log = logs.getLogger(listener);
        ChunkedBuffer pending = new ChunkedBuffer();
        while (true) {
            ItemSubscription request;
            try {
                request = readHead(in, pending, listener, client, log);
            } catch (ProtocolException | CharacterCodingException e) {
                log.warn("Malformed request from " + client + ": " + e.getMessage());
                HttpResponse response = new HttpResponse(out, false);
                response.getHeaders().setStatus("HTTP/1.1", 400, "Bad Request");
                response.send(true);
                return;
            }
            if (request == null) {
                return;
            }
            HttpResponse response = new HttpResponse(out, request.getMethod().equals("HEAD"));
            boolean close = !isKeepAlive(request);
            try {
                readBody(in, out, pending, request);
                readParameters(session, request);
                route(request, response, listener, log);
            } catch (HttpException e) {
                log.warn("Request " + request.getTarget().abbreviate(200) + " refused (" + e.getStatus() + ")");
                response.reset();
                response.getHeaders().setStatus(request.getName(), e.getStatus(), e.getReason());
                close |= e.isCloseConnection();
            } catch (ChunkedException | ProtocolException e) {
                log.warn("Malformed request " + request.getTarget().abbreviate(200) + ": " + e.getMessage());
                response.reset();
                response.getHeaders().setStatus(request.getName(), 400, "Bad Request");
                close = true;
            } catch (ServerException | FileServeException e) {
                log.error("Request " + request.getTarget().abbreviate(200) + " failed", e);
                response.reset();
                response.getHeaders().setStatus(request.getName(), 500, "Internal Server Error");
            }
            response.send(close);
            if (close) {
                return;
            }
        }
    }

    /**
     * The routing point: a path claimed by a handler (see {@link #claim}) goes to it; the
     * session requests of a later issue are to be claimed here. A GET or HEAD of any other
     * path is served from the static pages; anything else is not found (404).
     */
    private static void route(ItemSubscription request, HttpResponse response, Context listener, Logger log)
            throws IOException, ServerException, ProtocolException, FileServeException {
        Handler handler = claimedBy(request.getPath().asString());
        if (handler != null) {
            handler.handle(request, response);
        } else if (request.getMethod().equals("GET") || request.getMethod().equals("HEAD")) {
            new StaticFileResponder(listener, new RequestInfo(listener), request, response).handle(response);
        } else {
            FileResponder.logRequestTo(request, log);
            FileResponder.serveErrorPage(request, response, log);
        }
    }

    private static boolean isKeepAlive(ItemSubscription request) {
        String connection = request.getHeader("connection");
        String option = connection == null ? "" : connection.toLowerCase(Locale.ENGLISH);
        if (request.isPositiveInteger()) {
            return !option.contains("close");
        }
        return option.contains("keep-alive");
    }

    /** Reads the request head in the first length bytes; null when they hold no whole head. */
    public static ItemSubscription parseHead(byte[] bytes, int length, Context listener)
            throws IOException, ProtocolException {
        ChunkedBuffer pending = new ChunkedBuffer();
        pending.addChunk(new ByteChunk(Arrays.copyOf(bytes, length)));
        return readHead(InputStream.nullInputStream(), pending, listener, null, logs.getLogger(listener));
    }

    /**
     * Reads a request line and its headers; gives null when the connection ends before a
     * request begins.
     */
    private static ItemSubscription readHead(InputStream in, ChunkedBuffer pending, Context listener,
            InetSocketAddress client, Logger log) throws IOException, ProtocolException {
        int end;
        while ((end = headEnd(pending.toByteArray())) == -1) {
            if (pending.size() > MAX_HEAD) {
                throw new ProtocolException("request head longer than " + MAX_HEAD + " bytes");
            }
            if (!receive(in, pending)) {
                if (pending.isEmpty()) {
                    return null;
                }
                throw new ProtocolException("connection closed inside a request head");
            }
        }
        CharRope text = new CharRope();
        pending.split(end).writeTo(text, true);
        while (text.startsWithText("\r\n")) {
            text.removePrefix(2);
        }

        int eol = text.indexOfText("\r\n");
        TextCursor line = text.takePrefix(eol);
        text.removePrefix(2);
        SplitIterator parts = line.tokenFor(' ');
        TextCursor[] words = new TextCursor[3];
        int count = 0;
        while (parts.hasNext()) {
            TextCursor word = parts.next();
            if (count == 3 || word.length() == 0) {
                throw new ProtocolException("malformed request line");
            }
            words[count++] = word;
        }
        if (count != 3 || !words[2].startsWithText("HTTP/1.")) {
            throw new ProtocolException("malformed request line");
        }

        Map<String, String> headers = new HashMap<>();
        while ((eol = text.indexOfText("\r\n")) > 0) {
            TextCursor header = text.takePrefix(eol);
            text.removePrefix(2);
            int colon = header.indexOf(':', 0);
            if (colon <= 0) {
                throw new ProtocolException("malformed header");
            }
            String name = header.substring(0, colon).snapshot().asString().trim().toLowerCase(Locale.ENGLISH);
            String value = header.skip(colon + 1).snapshot().asString().trim();
            headers.merge(name, value, (first, next) -> first + ", " + next);
        }
        return new ItemSubscription(words[0].snapshot().asString(), words[1].snapshot(),
                words[2].snapshot().asString(), headers, client, listener.label, log);
    }

    /** The end of the first blank line (the end of a request head) in the bytes, or -1. */
    private static int headEnd(byte[] bytes) {
        for (int i = 3; i < bytes.length; i++) {
            if (bytes[i] == '\n' && bytes[i - 1] == '\r' && bytes[i - 2] == '\n' && bytes[i - 3] == '\r') {
                return i + 1;
            }
        }
        return -1;
    }

    /** Adds the bytes next received to pending; false at the end of the stream. */
    private static boolean receive(InputStream in, ChunkedBuffer pending) throws IOException {
        byte[] bytes = new byte[4096];
        int count = in.read(bytes);
        if (count == -1) {
            return false;
        }
        pending.addChunk(new ByteChunk(Arrays.copyOf(bytes, count)));
        return true;
    }

    /**
     * Reads the body, by its Content-Length or in chunks, decoding its content coding and its
     * charset; the size limit is the setting {@code http.max_body} (chars, 1000000 by default).
     */
    private static void readBody(InputStream in, OutputStream out, ChunkedBuffer pending, ItemSubscription request)
            throws IOException, HttpException, ChunkedException, ProtocolException {
        String coding = request.getHeader("transfer-encoding");
        String declared = request.getHeader("content-length");
        boolean chunked = coding != null;
        if (chunked && !coding.equalsIgnoreCase("chunked")) {
            throw new HttpException(BODY_URL, 501, "Not Implemented", true, coding);
        }
        long length = 0;
        if (!chunked && declared != null) {
            try {
                length = Long.parseLong(declared);
            } catch (NumberFormatException e) {
                throw new ProtocolException("bad Content-Length " + declared);
            }
            if (length < 0) {
                throw new ProtocolException("bad Content-Length " + declared);
            }
        }
        if (!chunked && length == 0) {
            return;
        }
        ChunkedBodyReader reader = new ChunkedBodyReader(request, BODY_URL);
        StringBuilder text = new StringBuilder();
        reader.begin(text, chunked ? -1 : length, Config.getInt("http.max_body", 1000000));
        if ("100-continue".equalsIgnoreCase(request.getHeader("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        if (chunked) {
            byte[] bytes = pending.drainBytes();
            int start = 0;
            while (reader.isLengthUnknown()) {
                if (start == bytes.length) {
                    if (!receive(in, pending)) {
                        throw new ProtocolException("connection closed inside a body");
                    }
                    bytes = pending.drainBytes();
                    start = 0;
                }
                int next = reader.readChunk(bytes, start, bytes.length, false);
                start = next == -1 ? bytes.length : next;
            }
            if (start < bytes.length) {
                pending.addChunk(new ByteChunk(Arrays.copyOfRange(bytes, start, bytes.length)));
            }
        } else {
            while (pending.size() < length) {
                if (!receive(in, pending)) {
                    throw new ProtocolException("connection closed inside a body");
                }
            }
            byte[] body = pending.split((int) length).drainBytes();
            reader.emitDecoded(body, 0, body.length, true);
        }
        request.setBody(text.toString());
    }

    /** Reads the parameters of the query and, for a form, of the body. */
    private static void readParameters(Session session, ItemSubscription request) throws ProtocolException {
        CharRope text = new CharRope();
        text.append(request.getQuery().asString().toCharArray());
        if (request.isForm() && !request.getBody().isEmpty()) {
            if (!text.isEmpty()) {
                text.append(new char[] {'&'});
            }
            text.append(request.getBody().toCharArray());
        }
        request.setParameters(new QueryParameters(session, text));
    }
}
