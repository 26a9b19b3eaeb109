package com.soldanor.query.items;

import java.net.InetSocketAddress;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import com.soldanor.connection.Logger;
import com.soldanor.http.chunked.ContentType;
import com.soldanor.http.chunked.ResolveException;
import com.soldanor.query.ParameterSource;
import com.soldanor.values.Snapshot;

/**
 * An HTTP request: its request line, its headers (by lower-case name), and, once read,
 * its body and parameters.
 */
public final class ItemSubscription {

    /** The charset names that {@link #resolveText()} gives as these very instances. */
    public static final Snapshot LATIN1 = Snapshot.of("ISO-8859-1");
    public static final Snapshot US_ASCII = Snapshot.of("US-ASCII");
    public static final Snapshot UTF8 = Snapshot.of("UTF-8");

    /** The logger of the connection the request came on. */
    public final Logger log;

    private final String method;
    private final Snapshot target;
    private final String protocol;
    private final Map<String, String> headers;
    private final ClientConnection connection;
    private String body = "";
    private ParameterSource parameters;

    public ItemSubscription(String method, Snapshot target, String protocol, Map<String, String> headers,
            InetSocketAddress client, String listener, Logger log) {
        this.method = method;
        this.target = target;
        this.protocol = protocol;
        this.headers = headers;
        this.log = log;
        String cookies = headers.get("cookie");
        this.connection = new ClientConnection(client, listener, getQuery(), cookies == null ? null : Snapshot.of(cookies));
    }

    public String getMethod() {
        return method;
    }

    /** The request target as sent: path and query. */
    public Snapshot getTarget() {
        return target;
    }

    /** The path of the target, without the query. */
    public Snapshot getPath() {
        int query = target.indexOf('?', 0);
        return query == -1 ? target : target.substring(0, query).snapshot();
    }

    /** The query of the target (after '?'), not decoded; empty when there is none. */
    public Snapshot getQuery() {
        int query = target.indexOf('?', 0);
        return query == -1 ? Snapshot.EMPTY : target.skip(query + 1).snapshot();
    }

    /** The protocol of the request line, e.g. HTTP/1.1. */
    public String getName() {
        return protocol;
    }

    /** True when the minor version of the protocol is a positive integer (HTTP/1.1 on). */
    public boolean isPositiveInteger() {
        int dot = protocol.indexOf('.');
        try {
            return dot != -1 && Integer.parseInt(protocol.substring(dot + 1)) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The value of the named header (the name in lower case), or null. */
    public String getHeader(String name) {
        return headers.get(name);
    }

    /** The date of the If-Modified-Since header, or null when absent or not a date. */
    public Date getDate() {
        String value = headers.get("if-modified-since");
        if (value == null) {
            return null;
        }
        try {
            return Date.from(ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Whom the request comes from, for logs. */
    public String getSession() {
        return connection.describe();
    }

    public ClientConnection getConnection() {
        return connection;
    }

    /** The content codings of the body (Content-Encoding), or null when it has none. */
    public ContentType getValues() {
        String value = headers.get("content-encoding");
        return value == null ? null : new ContentType(Snapshot.of(value));
    }

    /**
     * The charset of the body, from the charset parameter of its Content-Type; ISO-8859-1
     * when it names none. The three charsets above are given as their instances.
     * @throws ResolveException when the charset parameter is blank
     */
    public Snapshot resolveText() throws ResolveException {
        String type = headers.get("content-type");
        if (type == null) {
            return LATIN1;
        }
        for (String parameter : type.split(";")) {
            int eq = parameter.indexOf('=');
            if (eq != -1 && parameter.substring(0, eq).trim().equalsIgnoreCase("charset")) {
                String name = parameter.substring(eq + 1).trim().replace("\"", "");
                if (name.isEmpty()) {
                    throw new ResolveException(type);
                }
                for (Snapshot known : new Snapshot[] {LATIN1, US_ASCII, UTF8}) {
                    if (known.asString().equalsIgnoreCase(name)) {
                        return known;
                    }
                }
                return Snapshot.of(name);
            }
        }
        return LATIN1;
    }

    /** True when the body is a form ({@code application/x-www-form-urlencoded}). */
    public boolean isForm() {
        String type = headers.get("content-type");
        return type != null && type.toLowerCase(Locale.ENGLISH).startsWith("application/x-www-form-urlencoded");
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** The (URL-decoded) value of the named query or body parameter, or null. */
    public Snapshot getParameter(String name) {
        return parameters == null ? null : parameters.getParameter(name);
    }

    public void setParameters(ParameterSource parameters) {
        this.parameters = parameters;
    }
}
