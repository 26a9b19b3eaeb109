/*
 * Builds text subscription commands for batching. Each encode* call clears tempBuffer and writes
 * one command into it, and hasRoom and transferTemp let a caller check that the pending text fits
 * the batch limit before appending it to outBuffer. A line holds a command token (or an empty one
 * for item lists), then adapter and group names separated by commas, then an optional field list
 * in which runs of unchanged fields are compressed, and ends with LineTokens.END. outBuffer
 * gathers the batch until reset. tempBuffer can be dropped by release and recreated by
 * ensureTempBuffer.
 */
package com.soldanor.protocol.commands;

import com.soldanor.core.BatchEncoder;
import com.soldanor.core.Context;
import com.soldanor.core.FieldType;
import com.soldanor.core.Request;
import com.soldanor.subscription.ItemRef;
import com.soldanor.values.LongMath;
import com.soldanor.p.text.Item;
import com.soldanor.p.text.MessageWriter;
import com.soldanor.p.text.ReservedItem;
import com.soldanor.p.text.Separator;
import com.soldanor.p.text.Token;

import java.util.ArrayList;

public class SubscriptionEncoder extends BatchEncoder {

    /**
     * Unpacked once at class load. Indexes 0, 1 and 2 feed the subscribe, setup and unsubscribe
     * tokens.
     */
    private static final String[] STRINGS = decodeStrings("", 3);
    
    /**
     * Separates fields within the list after the first one, which is preceded by a comma.
     */
    public static final char DELIMITER = Delimiters.DEFAULT.FIELD;
    /**
     * In the field list '^' marks either a reserved field name or a count of skipped unchanged
     * fields.
     */
    public static final char ESCAPE_CHAR = '^';

    private static final Separator COMMA_SEP = new Separator(',');
    private static final Separator FIELD_SEP = new Separator(DELIMITER);
    private static final Separator ESCAPE_TOKEN = new Separator(ESCAPE_CHAR);

    private static final Token CMD_UNSUBSCRIBE = new Token(STRINGS[2]);
    private static final Token CMD_SUBSCRIBE = new Token(STRINGS[0]);
    private static final Token CMD_SETUP = new Token(STRINGS[1]);
    
    /**
     * Leads each items line, so such a line starts directly with the comma before the adapter
     * name.
     */
    private static final Token EMPTY_ARG           = new Token("");
    
    /**
     * Created by initialize and never set to null here, so it is used without checks but needs
     * initialize first.
     */
    private MessageWriter outBuffer;
    /**
     * Holds the single command being built. It is null after release, which is why reset and
     * clearBuffers test it.
     */
    private MessageWriter tempBuffer;
    
    
    @Override
    public void initialize(long length, long threshold) {
        super.initialize(length, threshold);
        // Both capacities come from threshold through LongMath.nanosToInt; outBuffer gets 10 more
        // than tempBuffer.
        outBuffer = new MessageWriter(LongMath.nanosToInt(threshold)+10, true);
        tempBuffer = new MessageWriter(LongMath.nanosToInt(threshold), true);
    }
    
    @Override
    public void ensureTempBuffer(long length, long threshold) {
        super.ensureTempBuffer(length, threshold);
        // Recreates the temp buffer only after release dropped it, so repeated calls keep the
        // existing one.
        if (tempBuffer == null) tempBuffer = new MessageWriter(LongMath.nanosToInt(threshold), true);
    }
    
    @Override
    public void release() {
        super.release();
        // Needs a live tempBuffer, so ensureTempBuffer must run before another release.
        tempBuffer.release();
        tempBuffer = null;
    }
    
    @Override
    public void reset() {
        super.reset();
        outBuffer.clear();
        if (tempBuffer != null) tempBuffer.clear();
    }
    
    @Override
    public void clearBuffers() {
        super.clearBuffers();
        // Frees both buffers' storage but keeps the references, whereas release also drops
        // tempBuffer.
        outBuffer.release();
        if (tempBuffer != null) tempBuffer.release();
    }

    
    // creates a 'setup' command directly into a MessageWriter
    @Override
    protected void encodeSetup(ItemRef ss, ArrayList<Item> actualFields, boolean onlyKeys, int reqId) {
        // Special descriptors are rejected only when assertions are enabled.
        assert !ss.getDescriptor().isSpecial();
        tempBuffer.clear();
        // The setup line goes first and an items line follows in the same buffer, so one call
        // leaves two END-terminated lines pending.
        writeSetup(ss, reqId, tempBuffer);
        writeItems(ss, actualFields, tempBuffer);
    }
    
    // writes the items of a subscription directly into a MessageWriter
    @Override
    protected void encodeItems(ItemRef ss, ArrayList<Item> actualFields, boolean onlyKeys) {
        assert !ss.getDescriptor().isSpecial();
        tempBuffer.clear();
        writeItems(ss, actualFields, tempBuffer);
    }

    // creates a 'unsub' command directly into a MessageWriter
    @Override
    protected void encodeUnsubscribe(ItemRef ss) {
        tempBuffer.clear();
        writeUnsubscribe(ss, tempBuffer);
    }

    // creates a 'sub' command directly into a MessageWriter
    @Override
    protected void encodeSubscribe(ItemRef ss) {
        tempBuffer.clear();
        writeSubscribe(ss, tempBuffer);
    }

    // writes the items of a subscription directly into a MessageWriter
    private static final void writeItems(ItemRef ss, ArrayList<Item> actualFields, MessageWriter tempBuffer) {
        assert ss.getParent() == null;

        // Items line: empty token, comma, adapter, comma, group, then the field list and END.
        tempBuffer.write(EMPTY_ARG);
        tempBuffer.writeSeparator(COMMA_SEP);
        tempBuffer.write(ss.getAdapterName());
        tempBuffer.writeSeparator(COMMA_SEP);
        tempBuffer.write(ss.getGroupName());
                
        writeFieldNames(actualFields, tempBuffer);
        
        tempBuffer.write(LineTokens.END);
        
    }

    /**
     * Writes the field list. The first written slot is preceded by a comma and the rest by
     * FIELD_SEP. A reserved item gets '^' and its raw name before writeItem. With flag 0, a run of
     * unchanged fields shorter than 4 becomes that many empty slots and a longer run becomes one
     * slot holding '^' and the count. With a nonzero flag, extra separators are written and the
     * list stops after the first unchanged run.
     */
    private final static void writeFieldNames(ArrayList<Item> actualFields, MessageWriter tempBuffer) {
        int flag = CommandQueue.getFlag();

        boolean isFirst = true;
        
        int n = actualFields.size();
        // An empty list writes nothing, so END follows the group name.
        if (n == 0) return;
        
        int i = 0;
        Item item = actualFields.get(i);
        
        // item turns null only when i reaches n, and list entries themselves must be non-null, as
        // the asserts check.
        while (item != null) {

                // Identity comparison with the UNCHANGED sentinel.
                if (item != FieldType.UNCHANGED) {
                    if (isFirst) {
                        isFirst = false;
                        tempBuffer.writeSeparator(COMMA_SEP);
                        if (flag != 0) tempBuffer.writeSeparator(FIELD_SEP);
                    } else {
                        tempBuffer.writeSeparator(FIELD_SEP);
                    }
                    if (item instanceof ReservedItem) {
                        String name = ((ReservedItem) item).getName();
                        // '^' followed by digits is the skip-count form, so reserved names must
                        // not start with a digit.
                        assert !Character.isDigit(name.charAt(0));
                        tempBuffer.writeSeparator(ESCAPE_TOKEN);
                        tempBuffer.writeRaw(name);
                    }
                    tempBuffer.writeItem(item);
                    if (++i == n) {
                        item = null;
                    } else {
                        item = actualFields.get(i);
                        assert item != null;
                    }
                    
                } else {
                    int count = 0;
                    // Consumes the whole run, leaving i on the next changed field or at n.
                    while (item == FieldType.UNCHANGED) {
                        count++;
                        if (++i == n) {
                            item = null;
                        } else {
                            item = actualFields.get(i);
                            assert item != null;
                        }
                    }
                    
                    // short runs of unchanged fields become empty slots, longer ones a '^' followed by their count
                    if (count < 4) {
                        // E.g. fields x, U, U, y give x, two separators for the empty slots, then
                        // y's own separator and y; with five U in place of two, a single
                        // separator, '^' and 5 appear between x and y instead.
                        for (int j = 0; j < count; j++) {
                            if (isFirst) {
                                isFirst = false;
                                tempBuffer.writeSeparator(COMMA_SEP);
                                if (flag != 0) tempBuffer.writeSeparator(FIELD_SEP);
                            } else {
                                tempBuffer.writeSeparator(FIELD_SEP);
                            }
                            if (flag != 0) break;
                        }
                    }
                    if (count >= 4 || flag != 0) {
                        if (isFirst) {
                            isFirst = false;
                            tempBuffer.writeSeparator(COMMA_SEP);
                            if (flag != 0) tempBuffer.writeSeparator(FIELD_SEP);
                        } else {
                            tempBuffer.writeSeparator(FIELD_SEP);
                        }
                        tempBuffer.writeSeparator(ESCAPE_TOKEN);
                        tempBuffer.write(new Token(count));
                    }
                    
                    // With a nonzero flag the field list ends after the first unchanged run.
                    if (flag != 0) break;
                }
            
        }

    }
    
    
    // writes a 'setup' command directly into a MessageWriter
    private static final void writeSetup(ItemRef ss, int reqId, MessageWriter tempBuffer) {
        assert ss.getParent() == null;

        // Setup line: setup token, adapter, group and the request id, separated by commas, then
        // END.
        tempBuffer.write(CMD_SETUP);

        tempBuffer.writeSeparator(COMMA_SEP);
        tempBuffer.write(ss.getAdapterName());
        tempBuffer.writeSeparator(COMMA_SEP);
        tempBuffer.write(ss.getGroupName());

        tempBuffer.writeSeparator(COMMA_SEP);
        tempBuffer.write(new Token(reqId));

        tempBuffer.write(LineTokens.END);

    }

    // writes an 'unsub' command directly into a MessageWriter
    private static final void writeUnsubscribe(ItemRef ss, MessageWriter tempBuffer) {
        assert ss.getParent() == null;

        tempBuffer.write(CMD_UNSUBSCRIBE);

        tempBuffer.writeSeparator(COMMA_SEP);
        tempBuffer.write(ss.getAdapterName());
        tempBuffer.writeSeparator(COMMA_SEP);
        tempBuffer.write(ss.getGroupName());

        tempBuffer.write(LineTokens.END);

    }

    // writes a 'sub' command directly into a MessageWriter
    private static final void writeSubscribe(ItemRef ss, MessageWriter tempBuffer) {
        assert ss.getParent() == null;

        tempBuffer.write(CMD_SUBSCRIBE);

        tempBuffer.writeSeparator(COMMA_SEP);
        tempBuffer.write(ss.getAdapterName());
        tempBuffer.writeSeparator(COMMA_SEP);
        tempBuffer.write(ss.getGroupName());

        tempBuffer.write(LineTokens.END);

    }



    @Override
    protected boolean hasRoom() {
        // The limit is strict, so combined content of exactly the converted getMaxLength counts as
        // full.
        return outBuffer.size() + tempBuffer.size() < LongMath.nanosToInt(getMaxLength());
    }

    @Override
    protected int transferTemp() {
        // Copies the pending command into the batch and returns its size. tempBuffer is not
        // cleared here; the next encode* call clears it.
        outBuffer.append(tempBuffer);
        return tempBuffer.size();
    }

    @Override
    protected void encodeCommand(Request request) {
        // The request body goes in unchanged and gets its own END.
        outBuffer.append(request.getBody());
        outBuffer.write(LineTokens.END);
    }

    @Override
    protected void appendTo(Context ctx) {
        // As in transferTemp, append copies its argument into outBuffer, so the context writer's
        // content joins the batch.
        MessageWriter buffer = ctx.getWriter();
        outBuffer.append(buffer);
    }


    @Override
    public MessageWriter getOutBuffer() {
        return outBuffer;
    }


    @Override
    public long pendingNanos() {
        // outBuffer's size converted back with LongMath.nanosOf.
        return LongMath.nanosOf(outBuffer.size());
    }


    @Override
    public boolean isEmpty() {
        
        // The base class bookkeeping and outBuffer must agree on emptiness; this is checked only
        // with assertions.
        assert super.isEmpty() == (outBuffer.size() == 0);
        
        return outBuffer.size() == 0;
    }


    // splits the packed literal into segments (the first one 2 chars long, each next one
    // preceded by its length) and unmasks every segment character by character
    private static String[] decodeStrings(String packed, int count) {
        // Slots not reached by any segment keep the fill value, and the input must hold at most
        // count segments or index runs past the array.
        String[] result = new String[count];
        java.util.Arrays.fill(result, "");
        int index = 0;
        int position = 0;
        int segmentLength = 2;
        if (packed.length() == 0) return result;
        while (true) {
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 56;
                        break;
                    case 1:
                        mask = 13;
                        break;
                    case 2:
                        mask = 58;
                        break;
                    case 3:
                        mask = 25;
                        break;
                    case 4:
                        mask = 92;
                        break;
                    case 5:
                        mask = 65;
                        break;
                    default:
                        mask = 82;
                        break;
                }
                // The mask cycles with j % 7 and restarts with each segment, and each char is
                // XORed with 53 ^ mask.
                chars[j] = (char) (chars[j] ^ (53 ^ mask));
            }
            result[index++] = new String(chars).intern();
            position += segmentLength;
            if (position >= packed.length()) {
                return result;
            }
            // The char after a segment is read as the next segment's length; e.g. a 2-char first
            // segment followed by a char of value 3 makes the next segment positions 3 to 5.
            segmentLength = packed.charAt(position);
            position++;
        }
    }

}
