/*
 * Drives complete HTTP exchanges, given as raw request text, against a folder of pages written
 * once before all tests, and inspects the response text returned. Covers a served file's content
 * type and cache header, the default page of a folder, the padded not-found page, conditional
 * requests, a redirect, and several kept-alive requests in one stream.
 */
package com.soldanor.query;

import static com.soldanor.query.Exchange.exchange;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Static pages through RequestLayer and FileResponder. */
class StaticFilesTest {

    @TempDir
    static Path folder;

    @BeforeAll
    static void pages() throws Exception {
        // The paths requested below are relative to the folder that configure returns.
        Path pages = Exchange.configure(folder);
        Exchange.write(pages, "index.html", "<h1>home</h1>");
        Exchange.write(pages, "a.txt", "alpha");
        // Makes sub a folder with its own default page; the redirect test requests it without the
        // trailing slash.
        Exchange.write(pages, "sub/index.html", "sub home");
    }

    @Test
    void servesAFileWithItsTypeAndCacheHeader() throws Exception {
        // The query string ?x=1 must not change which file is served.
        String answer = exchange("GET /a.txt?x=1 HTTP/1.1\r\nHost: h\r\nConnection: close\r\n\r\n");
        assertTrue(answer.startsWith("HTTP/1.1 200 "), answer);
        assertTrue(answer.contains("Content-Type: text/plain; charset=UTF-8\r\n"), answer);
        assertTrue(answer.contains("Cache-Control: max-age=3600\r\n"), answer);
        // The body follows directly after the blank line that ends the headers.
        assertTrue(answer.endsWith("\r\n\r\nalpha"), answer);
    }

    @Test
    void servesTheDefaultPageForAFolder() throws Exception {
        String answer = exchange("GET / HTTP/1.1\r\nConnection: close\r\n\r\n");
        assertTrue(answer.startsWith("HTTP/1.1 200 ") && answer.endsWith("<h1>home</h1>"), answer);
    }

    @Test
    void answersNotFoundWithThePaddedPage() throws Exception {
        String answer = exchange("GET /missing.html HTTP/1.1\r\nConnection: close\r\n\r\n");
        assertTrue(answer.startsWith("HTTP/1.1 404 "), answer);
        // The exact Content-Length pins the size of the not-found page, so any change to its text
        // or padding breaks this check.
        assertTrue(answer.contains("Content-Length: 532\r\n") && answer.contains("Soldanor"), answer);
    }

    @Test
    void answersNotModifiedSinceTheServerStart() throws Exception {
        // A date one minute ahead lies after the file was written, so a 304 with an empty body is
        // expected. The 1994 date in the next request is earlier, so that request gets the full
        // file.
        String since = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(1));
        String answer = exchange("GET /a.txt HTTP/1.1\r\nIf-Modified-Since: " + since + "\r\nConnection: close\r\n\r\n");
        assertTrue(answer.startsWith("HTTP/1.1 304 ") && answer.endsWith("\r\n\r\n"), answer);
        String old = exchange("GET /a.txt HTTP/1.1\r\nIf-Modified-Since: Sun, 06 Nov 1994 08:49:37 GMT\r\n\r\n");
        assertTrue(old.startsWith("HTTP/1.1 200 ") && old.endsWith("alpha"), old);
    }

    @Test
    void redirectsAFolderNamedWithoutItsSlash() throws Exception {
        String answer = exchange("GET /sub HTTP/1.1\r\nConnection: close\r\n\r\n");
        // Only the 13-character status prefix "HTTP/1.1 302 " is compared.
        assertEquals("HTTP/1.1 302 ", answer.substring(0, 13), answer);
    }

    @Test
    void servesKeptAliveRequestsInTurnAndRefusesAMalformedOne() throws Exception {
        // Three requests share one stream: a GET, then a HEAD whose answer ends at its blank line
        // because it has no body, then a request line with no protocol version, which must get
        // 400. The (?s) flag lets .* span line breaks.
        String answer = exchange("GET /a.txt HTTP/1.1\r\n\r\nHEAD /a.txt HTTP/1.1\r\n\r\nGET /a.txt\r\n\r\n");
        assertTrue(answer.matches("(?s)HTTP/1.1 200 .*alpha\\s*HTTP/1.1 200 .*\r\n\r\nHTTP/1.1 400 .*"), answer);
    }
}
