package com.soldanor.query.items;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.soldanor.init.Config;

/**
 * The status line and headers of an HTTP response, kept until the response is sent.
 */
public final class ResponseHeaders {

    /** How the server names itself in its pages (setting {@code http.server_token}). */
    public static final String SERVER_SETTING = Config.getString("http.server_token", "");

    private String protocol = "HTTP/1.1";
    private int status = 200;
    private String reason = "";
    private String contentType;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private boolean sent;

    public void setStatus(String protocol, int status, String reason) {
        this.protocol = protocol;
        this.status = status;
        this.reason = reason;
    }

    public int getStatus() {
        return status;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Sets the Content-Type; a blank type leaves the response without one. */
    public void setContentType(String contentType) {
        this.contentType = contentType == null || contentType.isEmpty() ? null : contentType;
    }

    /** Sends the given sequence number as the entity tag, in place of a modification date. */
    public void setSequenceNumber(long sequenceNumber) {
        headers.put("ETag", "\"" + sequenceNumber + "\"");
    }

    public void setDateHeader(String name, Date date) {
        headers.put(name, DateTimeFormatter.RFC_1123_DATE_TIME.format(date.toInstant().atOffset(ZoneOffset.UTC)));
    }

    /** True until the headers are sent. */
    public boolean isWritable() {
        return !sent;
    }

    void clear() {
        status = 200;
        reason = "";
        contentType = null;
        headers.clear();
    }

    /**
     * Writes the status line and the headers; a header with a blank name cannot be
     * written and is left out.
     */
    void writeTo(OutputStream out, int contentLength, boolean close) throws IOException {
        StringBuilder text = new StringBuilder();
        text.append(protocol).append(' ').append(status).append(' ').append(reason).append("\r\n");
        if (contentType != null) {
            text.append("Content-Type: ").append(contentType).append("\r\n");
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (!header.getKey().isEmpty()) {
                text.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        if (status != 304) {
            text.append("Content-Length: ").append(contentLength).append("\r\n");
        }
        if (close) {
            text.append("Connection: close\r\n");
        }
        text.append("\r\n");
        sent = true;
        out.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
