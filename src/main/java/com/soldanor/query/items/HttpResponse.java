package com.soldanor.query.items;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import com.soldanor.values.text.ByteSink;

/**
 * An HTTP response. Its headers and body are kept in memory until it is sent, so they may
 * be set in any order, and a response may be reset and written anew.
 */
public final class HttpResponse {

    private final OutputStream out;
    private final boolean headOnly;
    private final ResponseHeaders headers = new ResponseHeaders();
    private ByteSink body = new ByteSink(256);
    private PrintWriter writer;

    /**
     * @param out where the response goes
     * @param headOnly true for a HEAD request: the body is counted but not sent
     */
    public HttpResponse(OutputStream out, boolean headOnly) {
        this.out = out;
        this.headOnly = headOnly;
    }

    /** Starts the headers anew; headerCount is the number expected. */
    public void prepare(int headerCount) {
        headers.clear();
    }

    /** Completes the body: text given to the writer is added to it. */
    public void finish() {
        if (writer != null) {
            writer.flush();
        }
    }

    public ResponseHeaders getHeaders() {
        return headers;
    }

    /** Sizes the body for the given number of bytes; the length sent is that of the body. */
    public void setContentLength(int length) {
        if (body.size() == 0 && writer == null) {
            body = new ByteSink(Math.max(length, 0));
        }
    }

    public OutputStream getOutputStream() {
        return body;
    }

    public PrintWriter getWriter() {
        if (writer == null) {
            writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));
        }
        return writer;
    }

    /** Drops the headers and the body set so far. */
    public void reset() {
        headers.clear();
        body = new ByteSink(256);
        writer = null;
    }

    public void setContentType(String type, Charset charset) {
        headers.setContentType(type.isEmpty() ? "" : type + "; charset=" + charset.name());
    }

    /**
     * Adds the header telling how long (in seconds) the response may be kept by caches.
     * @return true if it was added, false for a negative age
     */
    public boolean writeCacheHeader(int maxAge) throws IOException {
        if (maxAge < 0) {
            return false;
        }
        headers.setHeader("Cache-Control", "max-age=" + maxAge);
        return true;
    }

    /** Writes the response out; close tells the client that the connection ends. */
    public void send(boolean close) throws IOException {
        finish();
        headers.writeTo(out, body.size(), close);
        if (!headOnly && headers.getStatus() != 304) {
            body.writeTo(out);
        }
        out.flush();
    }
}
