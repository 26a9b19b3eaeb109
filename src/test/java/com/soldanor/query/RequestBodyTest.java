package com.soldanor.query;

import static com.soldanor.query.Exchange.exchange;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/** Request bodies through RequestLayer, ChunkedBodyReader and QueryParameters. */
class RequestBodyTest {

    @TempDir
    static Path folder;

    @BeforeAll
    static void echo() throws Exception {
        Exchange.configure(folder);
        RequestLayer.claim("/echo", (request, response) -> {
            response.getHeaders().setStatus(request.getName(), 200, "OK");
            response.getWriter().write("[" + request.getBody() + "] a=" + request.getParameter("a")
                    + " b=" + request.getParameter("b") + " c=" + request.getParameter("c"));
        });
    }

    @Test
    void readsAChunkedBodyWholeAndGoesOnAfterIt() throws Exception {
        String answer = exchange("POST /echo HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "5\r\nhello\r\n6;x=y\r\n world\r\n0\r\nTrailer: t\r\n\r\n"
                + "GET /echo?a=2 HTTP/1.1\r\nConnection: close\r\n\r\n");
        assertTrue(answer.contains("[hello world] a=null") && answer.endsWith("[] a=2 b=null c=null"), answer);
    }

    @Test
    void decodesQueryAndFormParameters() throws Exception {
        String body = "b=1%2B1&c=%C3%A9t%C3%A9+x";
        String answer = exchange("POST /echo?a=x%20y&c=no HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
                + "Content-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body);
        assertTrue(answer.endsWith("a=x y b=1+1 c=\u00e9t\u00e9 x"), answer);
    }

    @Test
    void refusesABodyOverTheLimitAndCloses() throws Exception {
        String answer = exchange("POST /echo HTTP/1.1\r\nContent-Length: 300\r\n\r\n" + "x".repeat(300)
                + "GET /echo HTTP/1.1\r\n\r\n");
        assertTrue(answer.startsWith("HTTP/1.1 413 ") && answer.contains("Connection: close\r\n")
                && !answer.contains("200"), answer);
        String chunked = exchange("POST /echo HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "50\r\n" + "y".repeat(80) + "\r\n50\r\n" + "y".repeat(80) + "\r\n0\r\n\r\n");
        assertTrue(chunked.startsWith("HTTP/1.1 413 "), chunked);
    }

    @Test
    void refusesAnUnknownContentCoding() throws Exception {
        String answer = exchange("POST /echo HTTP/1.1\r\nContent-Encoding: br\r\nContent-Length: 3\r\n"
                + "Connection: close\r\n\r\nabc");
        assertTrue(answer.startsWith("HTTP/1.1 415 "), answer);
    }

    @Test
    void refusesAMalformedChunkSize() throws Exception {
        String answer = exchange("POST /echo HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n-1\r\nx\r\n0\r\n\r\n");
        assertTrue(answer.startsWith("HTTP/1.1 400 "), answer);
    }
}
