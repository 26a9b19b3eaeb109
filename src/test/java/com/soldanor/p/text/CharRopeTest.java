package com.soldanor.p.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** CharRope over several chunks. */
class CharRopeTest {

    private static CharRope rope(String... chunks) {
        CharRope rope = new CharRope();
        for (String chunk : chunks) {
            rope.append(chunk.toCharArray());
        }
        return rope;
    }

    @Test
    void startsWithTextAcrossChunks() {
        CharRope rope = rope("GE", "T /a", " HTTP/1.1");
        assertTrue(rope.startsWithText("GET /"));
        assertTrue(rope.startsWithText("GET /a HTTP/1.1"));
        assertFalse(rope.startsWithText("GET /b"));
        assertFalse(rope.startsWithText("GET /a HTTP/1.1 "));
    }

    @Test
    void takesPrefixesAndSplitsAcrossChunks() {
        CharRope rope = rope("a=1&b", "=2&c=", "3");
        assertEquals(3, rope.indexOfText("&b="));
        assertEquals("a=1", rope.takePrefix(3).snapshot().asString());
        rope.removePrefix(1);
        StringBuilder tokens = new StringBuilder();
        for (var it = rope.tokenFor('&'); it.hasNext();) {
            tokens.append('[').append(it.next().snapshot().asString()).append(']');
        }
        assertEquals("[b=2][c=3]", tokens.toString());
    }
}
