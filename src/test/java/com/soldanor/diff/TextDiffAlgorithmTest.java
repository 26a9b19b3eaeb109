/*
 * Checks the diff-match-patch algorithm. compute turns a before value and an after value into
 * patch text, and applyPatch on the before value rebuilds the after value. For some pairs, compute
 * gives no patch.
 */
package com.soldanor.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.connection.Logger;
import com.soldanor.p.text.Item;
import org.junit.jupiter.api.Test;

/** Job 3: a diff-match-patch difference is shorter than the value and gives it back. */
class TextDiffAlgorithmTest {

    @Test
    void diffAppliedBackGivesTheNewValue() {
        TextDiffAlgorithm diff = TextDiffAlgorithm.getInstance();
        Logger log = Logger.getFactory("test").getLogger(null);
        String before = "The quick brown fox jumps over the lazy dog, twice a day.";
        String after = "The quick red fox jumped over the lazy dog, twice a day!";
        String patch = diff.compute(new Item(before), new Item(after), null, log);
        assertNotNull(patch);
        // The patch text is expected to be shorter than the value it rebuilds.
        assertTrue(patch.length() < after.length());
        assertEquals(after, diff.applyPatch(patch, before));
        String cut = "The quick brown fox jumps over the";
        // A value cut off partway also round-trips through compute and applyPatch.
        assertEquals(cut, diff.applyPatch(diff.compute(new Item(before), new Item(cut), null, log), before));
        // For these short values, compute is expected to return null instead of a patch.
        assertNull(diff.compute(new Item("short"), new Item("shorter"), null, log));
    }
}
