/*
 * TextDiffAlgorithm is a single shared diff strategy that turns an old and a new text value into a
 * compact patch string built from keep, insert and delete steps. isApplicable screens a pair by
 * length bounds and by requiring text without supplementary characters. diff runs
 * DiffMatchPatch.diffMain, and mergeDiffs folds the resulting operations into calls on a
 * StringDiffBuilder. When error logging is on, diff also re-applies the patch through
 * DiffPatchCalculator and returns it only if it rebuilds the new text. All settings are read once
 * in the static initializer and shared by every call.
 */
package com.soldanor.diff;

import com.soldanor.connection.Logger;
import com.soldanor.p.text.Item;
import com.soldanor.core.text.TextChars;
import com.soldanor.dispatch.ItemContext;
import com.soldanor.init.Config;
import com.soldanor.interfaces.data.DiffAlgorithm;

import java.util.LinkedList;
import java.util.List;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

public class TextDiffAlgorithm
extends DiffAlgorithmBase
{
    /**
     * When true, minLength is set to 0, isCached reports true, and acceptsResult takes a patch of
     * any length.
     */
    private static final boolean forceDiff;
    /**
     * Lower bound that both texts must meet in isApplicable; set to 0 under forceDiff, otherwise
     * read from config with a default of 10.
     */
    private static int minLength;
    /**
     * isApplicable rejects a pair only when both texts are longer than this; one long text alone
     * does not disqualify it. The default is 10000.
     */
    private static final int maxLength;
    private static final int typeId = 2;
    /**
     * Read as milliseconds and converted to the seconds value that DiffMatchPatch.diffTimeout
     * expects.
     */
    private static final int timeout;
    /**
     * One DiffMatchPatch instance is shared by all calls; its diffTimeout is set once in the
     * static block and not changed afterwards.
     */
    private static final DiffMatchPatch diffMatchPatch;
    /**
     * Chooses error-level logging over debug-level logging for failures, and turns on the re-apply
     * check of every patch in diff.
     */
    private static final boolean logErrors;
    /**
     * Assigned last in the static block, so every setting it depends on has already been read when
     * it is built.
     */
    private static final TextDiffAlgorithm INSTANCE;
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    static {
        // Builds the encoded string table read by decodeString.
        String[] strings = new String[21];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = '"';
        int position = -1;
        int key = 122;
        boolean lastBlock = false;
        while (dataLength > 0) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0: mask = 80; break;
                    case 1: mask = 72; break;
                    case 2: mask = 4; break;
                    case 3: mask = 108; break;
                    case 4: mask = 100; break;
                    case 5: mask = 54; break;
                    default: mask = 108; break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = 4;
            position = -1;
            key = 114;
            lastBlock = true;
        }
        encodedStrings = strings;
        decodedStrings = new String[21];
        java.util.Arrays.fill(decodedStrings, "");

        forceDiff = Config.getBoolean(decodeString(20539, -8582), decodeString(20523, 13473), false);
        maxLength = Config.getInt(decodeString(20520, 8598), 10000);
        timeout = Config.getInt(decodeString(20535, -6717), 10);
        logErrors = Config.getBoolean(decodeString(20543, 11777), "", false);
        // Under forceDiff the configured minimum is never read, so texts of any length, including
        // empty ones, pass the lower bound.
        if (forceDiff) {
            minLength = 0;
        } else {
            minLength = Config.getInt(decodeString(20534, -5870), 10);
        }
        diffMatchPatch = new DiffMatchPatch();
        // Float division keeps the fraction: the default of 10 becomes 0.01 seconds, where integer
        // division would give 0.
        diffMatchPatch.diffTimeout = timeout / 1000.0F;
        INSTANCE = new TextDiffAlgorithm();
    }

    /**
     * The constructor is private, so every caller shares this one instance and the static
     * settings.
     */
    public static TextDiffAlgorithm getInstance() {
        return INSTANCE;
    }

    private TextDiffAlgorithm() {
        super("", decodeString(20530, 22802), DiffAlgorithm.DIFF_MATCH_PATCH, 2);
    }

    @Override
    public boolean isReversible() {
        return true;
    }

    @Override
    public boolean isCached() {
        return forceDiff;
    }

    @Override
    protected boolean isApplicable(Item oldItem, Item newItem, ItemContext context) {
        String previous = oldItem.getValue();
        String current = newItem.getValue();
        if (previous.length() < minLength) {
            return false;
        }
        if (current.length() < minLength) {
            return false;
        }
        if (previous.length() > maxLength && current.length() > maxLength) {
            return false;
        }
        // only texts without supplementary characters are diffed
        if (previous.length() == TextDiffAlgorithm.codePointLength(previous) && current.length() == TextDiffAlgorithm.codePointLength(current)) {
            return true;
        }
        return false;
    }

    @Override
    protected String diff(Item oldItem, Item newItem, ItemContext context, Logger logger) {
        String oldText = oldItem.getValue();
        String newText = newItem.getValue();
        LinkedList<DiffMatchPatch.Diff> diffs;
        try {
            // The false argument turns off DiffMatchPatch's line-level speedup, so the comparison
            // runs character by character within the configured timeout.
            diffs = TextDiffAlgorithm.diffMatchPatch.diffMain(oldText, newText, false);
        }
        catch (RuntimeException | Error ex) {
            // With logErrors on, the full old and new texts are logged at error level. Otherwise
            // they are logged only when debug logging is enabled.
            if (logErrors) {
                logger.error(decodeString(20532, 18031) + oldText + decodeString(20529, -20273) + newText, ex);
                return null;
            }
            if (logger.isDebugEnabled()) {
                logger.debug(decodeString(20536, -32419) + oldText + decodeString(20540, -13283) + newText, ex);
            }
            return null;
        }
        String patch;
        try {
            // An IllegalStateException from an unknown operation in mergeDiffs lands in the catch
            // below and also produces null.
            patch = this.mergeDiffs(diffs);
        }
        catch (RuntimeException | Error ex) {
            if (logErrors) {
                logger.error(decodeString(20536, -32419) + oldText + decodeString(20540, -13283) + newText + decodeString(20537, -18059) + diffs, ex);
                return null;
            }
            if (logger.isDebugEnabled()) {
                logger.debug(decodeString(20536, -32419) + oldText + decodeString(20540, -13283) + newText + decodeString(20542, 9405) + diffs, ex);
            }
            return null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(decodeString(20522, -32510) + oldText + decodeString(20540, -13283) + newText + decodeString(20542, 9405) + diffs + decodeString(20531, -11694) + patch);
        }
        // Only in this mode is the patch checked. It must rebuild newText exactly from oldText, or
        // a warning is logged and null is returned. Without logErrors, the patch is returned
        // unchecked.
        if (logErrors) {
            try {
                String afterPatching = this.applyPatch(patch, oldText);
                if (afterPatching.equals(newText)) {
                    return patch;
                }
                logger.warn(decodeString(20521, -25711) + patch + decodeString(20538, -6475) + oldText + decodeString(20528, -25443) + afterPatching + decodeString(20533, -2373) + newText);
                return null;
            }
            catch (RuntimeException | Error ex) {
                logger.error(decodeString(20524, -13486) + patch + decodeString(20541, 9142) + oldText, ex);
                return null;
            }
        }
        return patch;
    }

    @Override
    protected boolean acceptsResult(String patch, Item item) {
        // Example: for a value of 100 characters, a 40-character patch is accepted and a
        // 120-character one is rejected, unless forceDiff is set.
        return forceDiff || patch.length() < item.getValue().length();
    }

    /**
     * Counts code points rather than chars; for text with no surrogate pairs it equals length().
     */
    private static int codePointLength(String str) {
        return str.codePointCount(0, str.length());
    }

    /**
     * Holds at most one pending run of each kind: kept length, inserted text and deleted length. A
     * pending run is flushed to the builder when an operation of another kind needs it emitted.
     * Trace with EQUAL "abc", DELETE "x", INSERT "y", EQUAL "defgh": pending equal 3; DELETE gives
     * keep(3) and pending delete 1; INSERT gives pending insert "y". EQUAL "defgh" is longer than
     * 2, so it gives insert("y"), then delete(1), then pending equal 5. The end gives keep(5).
     * Insertions are emitted before deletions at each flush.
     */
    private String mergeDiffs(List<DiffMatchPatch.Diff> diffs) {
        DiffBuilder diffBuilder = new StringDiffBuilder(null);
        String pendingInsertText = "";
        int pendingEqualLength = 0;
        int pendingDeleteLength = 0;
        for (DiffMatchPatch.Diff aDiff : diffs) {
            // Empty or null operation texts are skipped. With assertions enabled they fail the
            // assert instead.
            if (aDiff.text == null || aDiff.text.length() == 0) {
                assert false;
                continue;
            }
            try {
                switch (aDiff.operation) {
                    case INSERT: {
                        // Consecutive inserts are joined into one pending text. The assert holds
                        // because an EQUAL with an insert pending either folds into it or flushes
                        // it.
                        if (!pendingInsertText.isEmpty()) {
                            assert (pendingEqualLength == 0);
                            pendingInsertText = pendingInsertText + aDiff.text;
                        } else {
                            // A pending keep must be emitted before the insert begins, or it would
                            // be placed after the inserted text.
                            if (pendingEqualLength > 0) {
                                diffBuilder.keep(pendingEqualLength);
                                pendingEqualLength = 0;
                            }
                            pendingInsertText = aDiff.text;
                        }
                        break;
                    }
                    case EQUAL: {
                        // Adjacent equal runs add up into one keep instead of several.
                        if (pendingEqualLength > 0) {
                            assert (pendingInsertText.isEmpty());
                            assert (pendingDeleteLength == 0);
                            pendingEqualLength += aDiff.text.length();
                        } else if (this.isTrivialText(aDiff.text)) {
                            if (!pendingInsertText.isEmpty() || pendingDeleteLength > 0) {
                                // a short unchanged run between changes is folded into them
                                pendingInsertText = pendingInsertText + aDiff.text;
                                // Example: with insert "y" and delete 1 pending, a trivial EQUAL
                                // "-" makes them insert "y-" and delete 2. The unchanged character
                                // is removed and re-added instead of splitting the change with
                                // keep(1).
                                pendingDeleteLength += aDiff.text.length();
                            } else {
                                pendingEqualLength = aDiff.text.length();
                            }
                        } else {
                            // A non-trivial unchanged run ends the change, so the pending insert
                            // and then the pending delete are emitted before the run is held as a
                            // keep.
                            if (!pendingInsertText.isEmpty()) {
                                diffBuilder.insert(pendingInsertText);
                                pendingInsertText = "";
                            }
                            if (pendingDeleteLength > 0) {
                                diffBuilder.delete(pendingDeleteLength);
                                pendingDeleteLength = 0;
                            }
                            pendingEqualLength = aDiff.text.length();
                        }
                        break;
                    }
                    case DELETE: {
                        // A pending keep is flushed first so the deletion starts after it. Deleted
                        // lengths keep adding up across DELETE operations and trivial equals.
                        if (pendingEqualLength > 0) {
                            assert (pendingInsertText.isEmpty());
                            diffBuilder.keep(pendingEqualLength);
                            pendingEqualLength = 0;
                        }
                        pendingDeleteLength += aDiff.text.length();
                        break;
                    }
                    default: {
                        // diffMain yields only INSERT, DELETE and EQUAL, so any other operation is
                        // treated as a broken state.
                        throw new IllegalStateException();
                    }
                }
            }
            finally {
                // Checked after each operation: an insert and a keep are never both pending, and a
                // keep and a delete are never both pending.
                assert (pendingInsertText.isEmpty() || pendingEqualLength == 0);
                assert (pendingEqualLength == 0 || pendingDeleteLength == 0);
            }
        }
        // Emits the trailing keep and then any trailing insert; at most one of the two can be
        // pending here.
        if (pendingEqualLength > 0) {
            diffBuilder.keep(pendingEqualLength);
            assert (pendingInsertText.isEmpty());
        }
        if (!pendingInsertText.isEmpty()) {
            diffBuilder.insert(pendingInsertText);
            assert (pendingEqualLength == 0);
        }
        String patch = diffBuilder.build();
        // An empty build, as happens when the diff list was empty, is replaced by the builder's
        // output for a zero-length keep, so the caller gets that output instead of an empty patch.
        if (!patch.isEmpty()) {
            return patch;
        }
        diffBuilder.keep(0);
        return diffBuilder.build();
    }

    /**
     * True for texts of at most 2 characters in which TextChars.isSignificant rejects every char.
     * mergeDiffs never passes an empty text, because empty operations are skipped before this is
     * called.
     */
    private final boolean isTrivialText(String text) {
        return text.length() <= 2 && !text.chars().anyMatch(n -> TextChars.isSignificant(n));
    }

    /**
     * The asserts require both strings to be free of surrogate pairs, which matches the pairs
     * isApplicable admits. The work is done by a fresh DiffPatchCalculator for each call.
     */
    public String applyPatch(String patch, String currentValue) {
        assert (patch.length() == TextDiffAlgorithm.codePointLength(patch));
        assert (currentValue.length() == TextDiffAlgorithm.codePointLength(currentValue));
        return new DiffPatchCalculator(patch, currentValue).apply();
    }

    // Decodes an entry of the string table on first use and caches it.
    private static String decodeString(int id, int seed) {
        // The id is XORed with a fixed constant and cut to 16 bits to give a table index. For
        // example, 20539 is 0x503B, which XORed with 0x5038 gives index 3.
        int index = (id ^ 0x5038) & 0xffff;
        if (decodedStrings[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();
            int base;
            // The low byte of the first char selects a base value from a fixed 256-entry table.
            // Any value from 255 upward falls to the default.
            switch (chars[0] & 0xff) {
                case 0: base = 173; break;
                case 1: base = 130; break;
                case 2: base = 55; break;
                case 3: base = 233; break;
                case 4: base = 210; break;
                case 5: base = 66; break;
                case 6: base = 99; break;
                case 7: base = 179; break;
                case 8: base = 227; break;
                case 9: base = 38; break;
                case 10: base = 28; break;
                case 11: base = 217; break;
                case 12: base = 177; break;
                case 13: base = 159; break;
                case 14: base = 218; break;
                case 15: base = 83; break;
                case 16: base = 47; break;
                case 17: base = 203; break;
                case 18: base = 181; break;
                case 19: base = 184; break;
                case 20: base = 197; break;
                case 21: base = 255; break;
                case 22: base = 141; break;
                case 23: base = 81; break;
                case 24: base = 61; break;
                case 25: base = 119; break;
                case 26: base = 45; break;
                case 27: base = 6; break;
                case 28: base = 243; break;
                case 29: base = 132; break;
                case 30: base = 187; break;
                case 31: base = 166; break;
                case 32: base = 16; break;
                case 33: base = 101; break;
                case 34: base = 43; break;
                case 35: base = 229; break;
                case 36: base = 67; break;
                case 37: base = 53; break;
                case 38: base = 180; break;
                case 39: base = 74; break;
                case 40: base = 158; break;
                case 41: base = 172; break;
                case 42: base = 79; break;
                case 43: base = 87; break;
                case 44: base = 32; break;
                case 45: base = 94; break;
                case 46: base = 164; break;
                case 47: base = 85; break;
                case 48: base = 10; break;
                case 49: base = 232; break;
                case 50: base = 221; break;
                case 51: base = 163; break;
                case 52: base = 96; break;
                case 53: base = 17; break;
                case 54: base = 225; break;
                case 55: base = 216; break;
                case 56: base = 86; break;
                case 57: base = 247; break;
                case 58: base = 19; break;
                case 59: base = 51; break;
                case 60: base = 178; break;
                case 61: base = 211; break;
                case 62: base = 157; break;
                case 63: base = 195; break;
                case 64: base = 224; break;
                case 65: base = 154; break;
                case 66: base = 52; break;
                case 67: base = 107; break;
                case 68: base = 21; break;
                case 69: base = 13; break;
                case 70: base = 252; break;
                case 71: base = 23; break;
                case 72: base = 201; break;
                case 73: base = 1; break;
                case 74: base = 202; break;
                case 75: base = 204; break;
                case 76: base = 161; break;
                case 77: base = 156; break;
                case 78: base = 241; break;
                case 79: base = 88; break;
                case 80: base = 240; break;
                case 81: base = 175; break;
                case 82: base = 160; break;
                case 83: base = 220; break;
                case 84: base = 104; break;
                case 85: base = 139; break;
                case 86: base = 98; break;
                case 87: base = 89; break;
                case 88: base = 171; break;
                case 89: base = 129; break;
                case 90: base = 191; break;
                case 91: base = 124; break;
                case 92: base = 7; break;
                case 93: base = 58; break;
                case 94: base = 70; break;
                case 95: base = 65; break;
                case 96: base = 196; break;
                case 97: base = 215; break;
                case 98: base = 95; break;
                case 99: base = 235; break;
                case 100: base = 110; break;
                case 101: base = 73; break;
                case 102: base = 208; break;
                case 103: base = 226; break;
                case 104: base = 148; break;
                case 105: base = 97; break;
                case 106: base = 75; break;
                case 107: base = 228; break;
                case 108: base = 20; break;
                case 109: base = 186; break;
                case 110: base = 39; break;
                case 111: base = 144; break;
                case 112: base = 62; break;
                case 113: base = 200; break;
                case 114: base = 71; break;
                case 115: base = 239; break;
                case 116: base = 127; break;
                case 117: base = 12; break;
                case 118: base = 91; break;
                case 119: base = 117; break;
                case 120: base = 9; break;
                case 121: base = 183; break;
                case 122: base = 121; break;
                case 123: base = 125; break;
                case 124: base = 26; break;
                case 125: base = 18; break;
                case 126: base = 92; break;
                case 127: base = 59; break;
                case 128: base = 140; break;
                case 129: base = 50; break;
                case 130: base = 168; break;
                case 131: base = 143; break;
                case 132: base = 46; break;
                case 133: base = 142; break;
                case 134: base = 24; break;
                case 135: base = 78; break;
                case 136: base = 128; break;
                case 137: base = 76; break;
                case 138: base = 25; break;
                case 139: base = 212; break;
                case 140: base = 122; break;
                case 141: base = 108; break;
                case 142: base = 113; break;
                case 143: base = 150; break;
                case 144: base = 33; break;
                case 145: base = 189; break;
                case 146: base = 49; break;
                case 147: base = 146; break;
                case 148: base = 135; break;
                case 149: base = 245; break;
                case 150: base = 5; break;
                case 151: base = 118; break;
                case 152: base = 151; break;
                case 153: base = 35; break;
                case 154: base = 100; break;
                case 155: base = 116; break;
                case 156: base = 246; break;
                case 157: base = 170; break;
                case 158: base = 237; break;
                case 159: base = 194; break;
                case 160: base = 37; break;
                case 161: base = 40; break;
                case 162: base = 56; break;
                case 163: base = 244; break;
                case 164: base = 219; break;
                case 165: base = 34; break;
                case 166: base = 82; break;
                case 167: base = 84; break;
                case 168: base = 114; break;
                case 169: base = 44; break;
                case 170: base = 145; break;
                case 171: base = 207; break;
                case 172: base = 42; break;
                case 173: base = 102; break;
                case 174: base = 250; break;
                case 175: base = 90; break;
                case 176: base = 106; break;
                case 177: base = 126; break;
                case 178: base = 77; break;
                case 179: base = 223; break;
                case 180: base = 0; break;
                case 181: base = 137; break;
                case 182: base = 209; break;
                case 183: base = 231; break;
                case 184: base = 230; break;
                case 185: base = 72; break;
                case 186: base = 251; break;
                case 187: base = 188; break;
                case 188: base = 222; break;
                case 189: base = 29; break;
                case 190: base = 234; break;
                case 191: base = 199; break;
                case 192: base = 31; break;
                case 193: base = 167; break;
                case 194: base = 169; break;
                case 195: base = 60; break;
                case 196: base = 174; break;
                case 197: base = 193; break;
                case 198: base = 8; break;
                case 199: base = 236; break;
                case 200: base = 27; break;
                case 201: base = 48; break;
                case 202: base = 4; break;
                case 203: base = 3; break;
                case 204: base = 165; break;
                case 205: base = 249; break;
                case 206: base = 57; break;
                case 207: base = 214; break;
                case 208: base = 2; break;
                case 209: base = 30; break;
                case 210: base = 185; break;
                case 211: base = 248; break;
                case 212: base = 182; break;
                case 213: base = 112; break;
                case 214: base = 134; break;
                case 215: base = 131; break;
                case 216: base = 133; break;
                case 217: base = 155; break;
                case 218: base = 242; break;
                case 219: base = 36; break;
                case 220: base = 254; break;
                case 221: base = 120; break;
                case 222: base = 111; break;
                case 223: base = 152; break;
                case 224: base = 80; break;
                case 225: base = 103; break;
                case 226: base = 14; break;
                case 227: base = 176; break;
                case 228: base = 238; break;
                case 229: base = 162; break;
                case 230: base = 253; break;
                case 231: base = 105; break;
                case 232: base = 68; break;
                case 233: base = 138; break;
                case 234: base = 149; break;
                case 235: base = 109; break;
                case 236: base = 136; break;
                case 237: base = 213; break;
                case 238: base = 192; break;
                case 239: base = 147; break;
                case 240: base = 15; break;
                case 241: base = 93; break;
                case 242: base = 153; break;
                case 243: base = 205; break;
                case 244: base = 190; break;
                case 245: base = 22; break;
                case 246: base = 123; break;
                case 247: base = 69; break;
                case 248: base = 198; break;
                case 249: base = 63; break;
                case 250: base = 206; break;
                case 251: base = 54; break;
                case 252: base = 64; break;
                case 253: base = 115; break;
                case 254: base = 41; break;
                default: base = 11; break;
            }
            // Two keys come from the seed: its low byte and its second byte, each minus the base
            // and wrapped into 0..255. For example, 0x10 minus a base of 0x20 gives -16, then 240.
            int evenKey = (seed & 0xff) - base;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xffff) >>> 8) - base;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions use separate keys. After each char, its key is rotated right
            // by 3 bits within a byte and mixed with the new char, so each char depends on the
            // earlier chars of the same parity.
            for (int n = 0; n < chars.length; n++) {
                if (n % 2 == 0) {
                    chars[n] = (char) (chars[n] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[n]) & 0xff;
                } else {
                    chars[n] = (char) (chars[n] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[n]) & 0xff;
                }
            }
            // The result is interned and stored at its index, so later calls with the same index
            // read the stored entry.
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }
}
