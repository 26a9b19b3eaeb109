/*
 * Checks that a ByteArrayTask parses only the first length bytes of its array: the whole request
 * head is accepted and the receiver told done, while the head cut by two bytes lacks its closing
 * CRLF, is refused and the receiver told cancel.
 */
package com.soldanor.binding.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.soldanor.io.request.Context;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.io.request.SendCallback;

class ByteArrayTaskTest {

    private final StringBuilder told = new StringBuilder();

    private final SendCallback receiver = new SendCallback() {
        public void done() {
            told.append("done");
        }

        public void cancel() {
            told.append("cancel");
        }
    };

    @Test
    void parsesOnlyTheFirstLengthBytes() {
        byte[] head = "GET /x HTTP/1.1\r\nHost: a\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        RequestInfo codec = new RequestInfo(new Context());
        assertTrue(new ByteArrayTask(codec, head, head.length).process(receiver));
        assertFalse(new ByteArrayTask(codec, head, head.length - 2).process(receiver));
        // The callbacks append in call order, so this shows done came first and cancel second.
        assertEquals("donecancel", told.toString());
    }
}
