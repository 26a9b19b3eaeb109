/*
 * Buffers and throttles updates for one subscribed item before they are written to a client
 * channel. processUpdate filters incoming snapshots by start time, pulls ready items from a
 * SnapshotTask, passes each through sendItem and queues the result, splitting composite results
 * into pieces. drain peeks at the head of the queue and writes it through the dispatcher.
 * onActivity(true) then removes that head and updates the sent, skipped and discarded counters,
 * and advance releases the removed item's key in the queue for a later send. Sends are grouped
 * into periods of intervalMillis: deadline moves forward whenever drain finds it passed, and
 * scheduleNext never schedules past it while the queue holds overdue entries.
 */
package com.soldanor.diff;

import com.soldanor.dispatch.CompositeUpdate;
import com.soldanor.dispatch.FieldType;
import com.soldanor.dispatch.Snapshot;
import com.soldanor.dispatch.SnapshotEnd;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.metadata.bridge.BridgeException;
import com.soldanor.metadata.bridge.BridgeStateException;
import com.soldanor.p.text.Token;
import com.soldanor.connection.Logger;
import com.soldanor.transport.config.ChannelContext;
import com.soldanor.subscription.ItemDescriptor;
import com.soldanor.engine.subscription.SubscribedItem;
import com.soldanor.engine.UpdateKind;
import com.soldanor.engine.UpdateSink;
import com.soldanor.init.LogCategory;

public class ThrottledSubscription extends AbstractSubscription {
    /**
     * Used for debug traces and to switch on the queue checks in flushIfDue.
     */
    private static final LogCategory log;

    /**
     * Length of each throttling period, set to 1000 ms in the static block; added to the clock to
     * form deadline.
     */
    private static long intervalMillis;

    /**
     * Shared sentinel compared by identity in drain, onActivity and advance; processUpdate
     * substitutes it for every SnapshotEnd.
     */
    public final static Snapshot endOfSnapshot;

    /**
     * Shared sentinel compared by identity; drain marks it as CLEARSNAPSHOT and onActivity counts
     * it as sent.
     */
    public final static Snapshot clearSnapshot;

    /**
     * Cutoff set by setStartTime and read under the object lock; processUpdate drops updates
     * timestamped earlier.
     */
    private long startTime;

    /**
     * Created only by the first setStartTime call; while it is null, processUpdate drops every
     * update.
     */
    private SnapshotTask snapshotState;

    /**
     * When true, processUpdate skips items that report isSnapshot, so they never reach the queue
     * or pendingCount.
     */
    private final boolean conflating;

    /**
     * Replaced by queue.cleared() when a composite result arrives while the channel is closing.
     */
    private UpdateQueue queue;

    private UpdateDispatcher dispatcher;

    /**
     * Fallback for scheduleNext when the queue reports no next time; starts at construction time
     * and is reset by advance.
     */
    private long lastSendTime;

    /**
     * Items accepted but not yet accounted for; drain and onActivity subtract queue.size() and
     * pending clears from it to get lost and skipped counts.
     */
    private int pendingCount;

    private long sentCount;

    private long discardedCount;

    private long skippedCount;

    /**
     * End of the current period; drain starts a new period once the clock reaches it.
     */
    private long deadline;

    /**
     * Scale factor for getBufferSize; 10 unless setMultiplier changes it.
     */
    private int multiplier = 10;

    /**
     * Item removed by the last onActivity(true) call; held until advance releases its key and sets
     * the field back to null.
     */
    private Snapshot currentItem;

    private static final String[] encodedStrings;

    private static final String[] decodedStrings;
 
    static {
        String[] ids = new String[20];
        int index = 0;
        {
            // Two encoded blocks, each made of length-prefixed parts with its own seed
            String idString = "";
            int idLength = idString.length();
            char partLength = '\u0018';
            int start = -1;
            int seed = 112;
            boolean lastBlock = false;
            while (idLength > 0) {
                start++;
                char[] c = idString.substring(start, start + partLength).toCharArray();
                int i3 = 0;
                do {
                    int high = (i3 % 7) == 0 ? 0x08 : (i3 % 7) == 1 ? 0x71 : (i3 % 7) == 2 ? 0x5d : (i3 % 7) == 3 ? 0x1e : (i3 % 7) == 4 ? 0x3f : (i3 % 7) == 5 ? 0x7f : 0x5d;
                    c[i3] ^= seed ^ high;
                    i3++;
                } while (i3 < c.length);
                ids[index++] = new String(c).intern();
                if ((start += partLength) < idLength) {
                    partLength = idString.charAt(start);
                    continue;
                }
                if (lastBlock) {
                    break;
                }
                idString = "";
                idLength = idString.length();
                partLength = '\u0017';
                start = -1;
                seed = 53;
                lastBlock = true;
            }
        }
        encodedStrings = ids;
        decodedStrings = new String[20];
        java.util.Arrays.fill(decodedStrings, "");
        {
            // The log category is built from three names resolved through decodeString.
            log = LogCategory.create(decodeString(26503, -18382), decodeString(26501, -16329), decodeString(26505, 13839));
        }
        {
            ThrottledSubscription.intervalMillis = 1000L;
        }
        // Both sentinels carry no item, timestamp -1 and COMMAND mode; the composite one has no
        // parts.
        endOfSnapshot = new SnapshotEnd(null, -1L, Mode.COMMAND);
        clearSnapshot = new CompositeUpdate(null, -1L, Mode.COMMAND, new Snapshot[0]);
    }

    /**
     * Maps id to a slot by XOR with 0x678c and keeping 16 bits; for example 26503 is 0x6787, which
     * gives slot 11 of the 20.
     */
    private static String decodeString(int id, int key) {
        int index = (id ^ 0x678c) & 0xffff;
        if (decodedStrings[index] == null) {
            String text = encodedStrings[index];
            char[] chars = text.toCharArray();
            int high = (((chars[0] & 0xff)) == 0 ? 0xfb : ((chars[0] & 0xff)) == 1 ? 0x02 : ((chars[0] & 0xff)) == 2 ? 0xc3 : ((chars[0] & 0xff)) == 3 ? 0xcf : ((chars[0] & 0xff)) == 4 ? 0x2c : ((chars[0] & 0xff)) == 5 ? 0x6b : ((chars[0] & 0xff)) == 6 ? 0x36 : ((chars[0] & 0xff)) == 7 ? 0xf6 : ((chars[0] & 0xff)) == 8 ? 0xb7 : ((chars[0] & 0xff)) == 9 ? 0xca : ((chars[0] & 0xff)) == 10 ? 0x1e : ((chars[0] & 0xff)) == 11 ? 0xc2 : ((chars[0] & 0xff)) == 12 ? 0x89 : ((chars[0] & 0xff)) == 13 ? 0x6d : ((chars[0] & 0xff)) == 14 ? 0xc7 : ((chars[0] & 0xff)) == 15 ? 0x88 : ((chars[0] & 0xff)) == 16 ? 0x21 : ((chars[0] & 0xff)) == 17 ? 0x37 : ((chars[0] & 0xff)) == 18 ? 0x5c : ((chars[0] & 0xff)) == 19 ? 0xcb : ((chars[0] & 0xff)) == 20 ? 0x7e : ((chars[0] & 0xff)) == 21 ? 0xe8 : ((chars[0] & 0xff)) == 22 ? 0x3e : ((chars[0] & 0xff)) == 23 ? 0x90 : ((chars[0] & 0xff)) == 24 ? 0x1a : ((chars[0] & 0xff)) == 25 ? 0x1d : ((chars[0] & 0xff)) == 26 ? 0xaa : ((chars[0] & 0xff)) == 27 ? 0x47 : ((chars[0] & 0xff)) == 28 ? 0x92 : ((chars[0] & 0xff)) == 29 ? 0x59 : ((chars[0] & 0xff)) == 30 ? 0x40 : ((chars[0] & 0xff)) == 31 ? 0xba : ((chars[0] & 0xff)) == 32 ? 0xd7 : ((chars[0] & 0xff)) == 33 ? 0xb2 : ((chars[0] & 0xff)) == 34 ? 0x9d : ((chars[0] & 0xff)) == 35 ? 0x54 : ((chars[0] & 0xff)) == 36 ? 0xb0 : ((chars[0] & 0xff)) == 37 ? 0xc9 : ((chars[0] & 0xff)) == 38 ? 0x51 : ((chars[0] & 0xff)) == 39 ? 0x49 : ((chars[0] & 0xff)) == 40 ? 0xa1 : ((chars[0] & 0xff)) == 41 ? 0x26 : ((chars[0] & 0xff)) == 42 ? 0x57 : ((chars[0] & 0xff)) == 43 ? 0xbc : ((chars[0] & 0xff)) == 44 ? 0xaf : ((chars[0] & 0xff)) == 45 ? 0x69 : ((chars[0] & 0xff)) == 46 ? 0xf4 : ((chars[0] & 0xff)) == 47 ? 0x0e : ((chars[0] & 0xff)) == 48 ? 0x4f : ((chars[0] & 0xff)) == 49 ? 0xae : ((chars[0] & 0xff)) == 50 ? 0x64 : ((chars[0] & 0xff)) == 51 ? 0xef : ((chars[0] & 0xff)) == 52 ? 0xa5 : ((chars[0] & 0xff)) == 53 ? 0xe0 : ((chars[0] & 0xff)) == 54 ? 0x93 : ((chars[0] & 0xff)) == 55 ? 0xe1 : ((chars[0] & 0xff)) == 56 ? 0x10 : ((chars[0] & 0xff)) == 57 ? 0xf8 : ((chars[0] & 0xff)) == 58 ? 0x7d : ((chars[0] & 0xff)) == 59 ? 0xb1 : ((chars[0] & 0xff)) == 60 ? 0xbe : ((chars[0] & 0xff)) == 61 ? 0xd0 : ((chars[0] & 0xff)) == 62 ? 0xa6 : ((chars[0] & 0xff)) == 63 ? 0xb9 : ((chars[0] & 0xff)) == 64 ? 0x9b : ((chars[0] & 0xff)) == 65 ? 0xbd : ((chars[0] & 0xff)) == 66 ? 0xac : ((chars[0] & 0xff)) == 67 ? 0x6f : ((chars[0] & 0xff)) == 68 ? 0x2d : ((chars[0] & 0xff)) == 69 ? 0x6e : ((chars[0] & 0xff)) == 70 ? 0x52 : ((chars[0] & 0xff)) == 71 ? 0xfa : ((chars[0] & 0xff)) == 72 ? 0x0c : ((chars[0] & 0xff)) == 73 ? 0xcd : ((chars[0] & 0xff)) == 74 ? 0xd9 : ((chars[0] & 0xff)) == 75 ? 0x97 : ((chars[0] & 0xff)) == 76 ? 0x58 : ((chars[0] & 0xff)) == 77 ? 0x41 : ((chars[0] & 0xff)) == 78 ? 0x0d : ((chars[0] & 0xff)) == 79 ? 0xc4 : ((chars[0] & 0xff)) == 80 ? 0xff : ((chars[0] & 0xff)) == 81 ? 0x71 : ((chars[0] & 0xff)) == 82 ? 0x9f : ((chars[0] & 0xff)) == 83 ? 0xfe : ((chars[0] & 0xff)) == 84 ? 0xfd : ((chars[0] & 0xff)) == 85 ? 0xdf : ((chars[0] & 0xff)) == 86 ? 0xc1 : ((chars[0] & 0xff)) == 87 ? 0x24 : ((chars[0] & 0xff)) == 88 ? 0xb3 : ((chars[0] & 0xff)) == 89 ? 0xa0 : ((chars[0] & 0xff)) == 90 ? 0xd6 : ((chars[0] & 0xff)) == 91 ? 0x7a : ((chars[0] & 0xff)) == 92 ? 0xd1 : ((chars[0] & 0xff)) == 93 ? 0xe9 : ((chars[0] & 0xff)) == 94 ? 0x07 : ((chars[0] & 0xff)) == 95 ? 0x76 : ((chars[0] & 0xff)) == 96 ? 0x81 : ((chars[0] & 0xff)) == 97 ? 0x28 : ((chars[0] & 0xff)) == 98 ? 0x86 : ((chars[0] & 0xff)) == 99 ? 0x84 : ((chars[0] & 0xff)) == 100 ? 0x05 : ((chars[0] & 0xff)) == 101 ? 0xdc : ((chars[0] & 0xff)) == 102 ? 0x6a : ((chars[0] & 0xff)) == 103 ? 0x4c : ((chars[0] & 0xff)) == 104 ? 0x60 : ((chars[0] & 0xff)) == 105 ? 0x18 : ((chars[0] & 0xff)) == 106 ? 0x32 : ((chars[0] & 0xff)) == 107 ? 0x67 : ((chars[0] & 0xff)) == 108 ? 0x2a : ((chars[0] & 0xff)) == 109 ? 0xc6 : ((chars[0] & 0xff)) == 110 ? 0xf0 : ((chars[0] & 0xff)) == 111 ? 0x2b : ((chars[0] & 0xff)) == 112 ? 0x5e : ((chars[0] & 0xff)) == 113 ? 0x5d : ((chars[0] & 0xff)) == 114 ? 0x8a : ((chars[0] & 0xff)) == 115 ? 0x16 : ((chars[0] & 0xff)) == 116 ? 0x96 : ((chars[0] & 0xff)) == 117 ? 0x70 : ((chars[0] & 0xff)) == 118 ? 0x62 : ((chars[0] & 0xff)) == 119 ? 0xd2 : ((chars[0] & 0xff)) == 120 ? 0x74 : ((chars[0] & 0xff)) == 121 ? 0xb6 : ((chars[0] & 0xff)) == 122 ? 0x55 : ((chars[0] & 0xff)) == 123 ? 0x2e : ((chars[0] & 0xff)) == 124 ? 0x7c : ((chars[0] & 0xff)) == 125 ? 0x00 : ((chars[0] & 0xff)) == 126 ? 0x72 : ((chars[0] & 0xff)) == 127 ? 0x01 : ((chars[0] & 0xff)) == 128 ? 0xe3 : ((chars[0] & 0xff)) == 129 ? 0x5a : ((chars[0] & 0xff)) == 130 ? 0xf2 : ((chars[0] & 0xff)) == 131 ? 0xe6 : ((chars[0] & 0xff)) == 132 ? 0x63 : ((chars[0] & 0xff)) == 133 ? 0x42 : ((chars[0] & 0xff)) == 134 ? 0x38 : ((chars[0] & 0xff)) == 135 ? 0x48 : ((chars[0] & 0xff)) == 136 ? 0xe2 : ((chars[0] & 0xff)) == 137 ? 0x44 : ((chars[0] & 0xff)) == 138 ? 0x3a : ((chars[0] & 0xff)) == 139 ? 0x9a : ((chars[0] & 0xff)) == 140 ? 0xd5 : ((chars[0] & 0xff)) == 141 ? 0xec : ((chars[0] & 0xff)) == 142 ? 0x27 : ((chars[0] & 0xff)) == 143 ? 0x0a : ((chars[0] & 0xff)) == 144 ? 0x83 : ((chars[0] & 0xff)) == 145 ? 0xde : ((chars[0] & 0xff)) == 146 ? 0x9c : ((chars[0] & 0xff)) == 147 ? 0x33 : ((chars[0] & 0xff)) == 148 ? 0x22 : ((chars[0] & 0xff)) == 149 ? 0x9e : ((chars[0] & 0xff)) == 150 ? 0xd4 : ((chars[0] & 0xff)) == 151 ? 0x5b : ((chars[0] & 0xff)) == 152 ? 0xe5 : ((chars[0] & 0xff)) == 153 ? 0x7b : ((chars[0] & 0xff)) == 154 ? 0x3f : ((chars[0] & 0xff)) == 155 ? 0x50 : ((chars[0] & 0xff)) == 156 ? 0xa7 : ((chars[0] & 0xff)) == 157 ? 0x3b : ((chars[0] & 0xff)) == 158 ? 0x8e : ((chars[0] & 0xff)) == 159 ? 0xab : ((chars[0] & 0xff)) == 160 ? 0x78 : ((chars[0] & 0xff)) == 161 ? 0xdd : ((chars[0] & 0xff)) == 162 ? 0xbb : ((chars[0] & 0xff)) == 163 ? 0x25 : ((chars[0] & 0xff)) == 164 ? 0xf7 : ((chars[0] & 0xff)) == 165 ? 0x1b : ((chars[0] & 0xff)) == 166 ? 0x4e : ((chars[0] & 0xff)) == 167 ? 0xa2 : ((chars[0] & 0xff)) == 168 ? 0x4b : ((chars[0] & 0xff)) == 169 ? 0x23 : ((chars[0] & 0xff)) == 170 ? 0x06 : ((chars[0] & 0xff)) == 171 ? 0x03 : ((chars[0] & 0xff)) == 172 ? 0x45 : ((chars[0] & 0xff)) == 173 ? 0xda : ((chars[0] & 0xff)) == 174 ? 0x56 : ((chars[0] & 0xff)) == 175 ? 0x8b : ((chars[0] & 0xff)) == 176 ? 0x14 : ((chars[0] & 0xff)) == 177 ? 0xcc : ((chars[0] & 0xff)) == 178 ? 0xdb : ((chars[0] & 0xff)) == 179 ? 0xc0 : ((chars[0] & 0xff)) == 180 ? 0x82 : ((chars[0] & 0xff)) == 181 ? 0x20 : ((chars[0] & 0xff)) == 182 ? 0x15 : ((chars[0] & 0xff)) == 183 ? 0x39 : ((chars[0] & 0xff)) == 184 ? 0x68 : ((chars[0] & 0xff)) == 185 ? 0xbf : ((chars[0] & 0xff)) == 186 ? 0x94 : ((chars[0] & 0xff)) == 187 ? 0x75 : ((chars[0] & 0xff)) == 188 ? 0xc8 : ((chars[0] & 0xff)) == 189 ? 0x30 : ((chars[0] & 0xff)) == 190 ? 0x73 : ((chars[0] & 0xff)) == 191 ? 0x8c : ((chars[0] & 0xff)) == 192 ? 0x98 : ((chars[0] & 0xff)) == 193 ? 0x4a : ((chars[0] & 0xff)) == 194 ? 0xeb : ((chars[0] & 0xff)) == 195 ? 0xfc : ((chars[0] & 0xff)) == 196 ? 0xb5 : ((chars[0] & 0xff)) == 197 ? 0x99 : ((chars[0] & 0xff)) == 198 ? 0x53 : ((chars[0] & 0xff)) == 199 ? 0x4d : ((chars[0] & 0xff)) == 200 ? 0xb8 : ((chars[0] & 0xff)) == 201 ? 0x1c : ((chars[0] & 0xff)) == 202 ? 0x61 : ((chars[0] & 0xff)) == 203 ? 0xe4 : ((chars[0] & 0xff)) == 204 ? 0x34 : ((chars[0] & 0xff)) == 205 ? 0x3c : ((chars[0] & 0xff)) == 206 ? 0x65 : ((chars[0] & 0xff)) == 207 ? 0x09 : ((chars[0] & 0xff)) == 208 ? 0x79 : ((chars[0] & 0xff)) == 209 ? 0x1f : ((chars[0] & 0xff)) == 210 ? 0xf5 : ((chars[0] & 0xff)) == 211 ? 0xce : ((chars[0] & 0xff)) == 212 ? 0x5f : ((chars[0] & 0xff)) == 213 ? 0x0b : ((chars[0] & 0xff)) == 214 ? 0xd3 : ((chars[0] & 0xff)) == 215 ? 0xd8 : ((chars[0] & 0xff)) == 216 ? 0xa8 : ((chars[0] & 0xff)) == 217 ? 0x95 : ((chars[0] & 0xff)) == 218 ? 0xe7 : ((chars[0] & 0xff)) == 219 ? 0x04 : ((chars[0] & 0xff)) == 220 ? 0x2f : ((chars[0] & 0xff)) == 221 ? 0xed : ((chars[0] & 0xff)) == 222 ? 0xf3 : ((chars[0] & 0xff)) == 223 ? 0x0f : ((chars[0] & 0xff)) == 224 ? 0x8d : ((chars[0] & 0xff)) == 225 ? 0x85 : ((chars[0] & 0xff)) == 226 ? 0xb4 : ((chars[0] & 0xff)) == 227 ? 0x11 : ((chars[0] & 0xff)) == 228 ? 0x29 : ((chars[0] & 0xff)) == 229 ? 0xa9 : ((chars[0] & 0xff)) == 230 ? 0x66 : ((chars[0] & 0xff)) == 231 ? 0x87 : ((chars[0] & 0xff)) == 232 ? 0x35 : ((chars[0] & 0xff)) == 233 ? 0x91 : ((chars[0] & 0xff)) == 234 ? 0x31 : ((chars[0] & 0xff)) == 235 ? 0x46 : ((chars[0] & 0xff)) == 236 ? 0xc5 : ((chars[0] & 0xff)) == 237 ? 0xa4 : ((chars[0] & 0xff)) == 238 ? 0x7f : ((chars[0] & 0xff)) == 239 ? 0x6c : ((chars[0] & 0xff)) == 240 ? 0xf1 : ((chars[0] & 0xff)) == 241 ? 0x19 : ((chars[0] & 0xff)) == 242 ? 0x13 : ((chars[0] & 0xff)) == 243 ? 0x3d : ((chars[0] & 0xff)) == 244 ? 0x80 : ((chars[0] & 0xff)) == 245 ? 0xad : ((chars[0] & 0xff)) == 246 ? 0x12 : ((chars[0] & 0xff)) == 247 ? 0x77 : ((chars[0] & 0xff)) == 248 ? 0x43 : ((chars[0] & 0xff)) == 249 ? 0x8f : ((chars[0] & 0xff)) == 250 ? 0xf9 : ((chars[0] & 0xff)) == 251 ? 0x08 : ((chars[0] & 0xff)) == 252 ? 0xa3 : ((chars[0] & 0xff)) == 253 ? 0x17 : ((chars[0] & 0xff)) == 254 ? 0xea : 0xee);
            // Each running key starts as one byte of key minus the table value chosen by the first
            // char, wrapped into 0..255; a byte of 0x10 minus 0x20 gives -16, which becomes 240.
            int count1 = (key & 0xff) - high;
            if (count1 < 0) {
                count1 += 256;
            }
            int count2 = ((key & 0xffff) >>> 8) - high;
            if (count2 < 0) {
                count2 += 256;
            }
            // Even positions use the first running key and odd positions the second; after each
            // char the key is rotated right by 3 within 8 bits and mixed with the char just
            // produced, so each char depends on the earlier ones of the same parity.
            for (int i = 0; i < chars.length; i++) {
                if ((i % 2) == 0) {
                    chars[i] ^= count1;
                    count1 = ((count1 >>> 3 | count1 << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] ^= count2;
                    count2 = ((count2 >>> 3 | count2 << 5) ^ chars[i]) & 0xff;
                }
            }
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }

    /**
     * Reads one named field of the update as a string; advance passes it to queue.release as the
     * item's name.
     */
    public static String itemName(FieldType fields) {
        return fields.getField(decodeString(26525, -9579)).asString();
    }

    /**
     * Reads another named field as a string; drain and advance compare it against fixed values to
     * choose special handling.
     */
    public static String itemKey(FieldType fields) {
        return fields.getField(decodeString(26509, -27308)).asString();
    }

    /**
     * Both lastSendTime and deadline start from the current clock, so the first period ends
     * intervalMillis after construction.
     */
    public ThrottledSubscription(SubscribedItem item, int snapshotLength, Token subscriptionId, boolean unique, boolean conflating) {
        super(item, snapshotLength, subscriptionId);
        this.queue = new UpdateQueue(unique);
        this.snapshotState = null;
        this.lastSendTime = System.currentTimeMillis();
        this.conflating = conflating;
        this.pendingCount = 0;
        this.sentCount = 0;
        this.discardedCount = 0;
        this.skippedCount = 0;
        this.deadline = System.currentTimeMillis() + intervalMillis;
    }

    @Override
    public void attach(ChannelContext channelContext, Logger connectionObserver) {
        // Must run before drain or onActivity(true), which use dispatcher without a null check.
        dispatcher = UpdateDispatcher.create(item.getId(), context, item.getInfo(), channelContext, connectionObserver);
    }

    @Override
    public synchronized void setStartTime(long snapshotStartTime) {
        this.startTime = snapshotStartTime;
        if (snapshotState == null) {
            snapshotState = new SnapshotTask(snapshotStartTime);
        }
    }

    @Override
    public void reportLag(long now, Logger connectionObserver) {
        // Only logs a warning naming the item; queue and counters are unchanged.
        connectionObserver.warn(decodeString(26507, 11557) + item.getInfo().getName());
    }

    @Override
    public void processUpdate(Snapshot snapshot, boolean reset, ItemDescriptor item, ChannelContext channelContext, Logger connectionObserver) throws BridgeException, BridgeStateException {
        Snapshot result;
        // A reset update is logged and dropped; nothing reaches snapshotState.
        if (reset) {
            connectionObserver.warn(decodeString(26500, -10826) + snapshot.describe());
            return;
        }
        long updateTime = snapshot.getTimestamp();
        // startTime and snapshotState are read under the same lock setStartTime holds, so a task
        // is never seen without its cutoff.
        synchronized (this) {
            if (snapshotState == null) {
                return;
            }
            if (updateTime < startTime) {
                return;
            }
        }
        // On a QueueException the update is logged and dropped, and no items are pulled in this
        // call.
        try {
            snapshotState.add(snapshot);
        } catch (QueueException e) {
            connectionObserver.error(decodeString(26504, -22088) + snapshot.describe(), e);
            return;
        }
        // Pulls every item the task has ready; a QueueException resets the task and retries, and a
        // null result ends the call.
        while (true) {
            // This local shadows the currentItem field, which is not changed here.
            Snapshot currentItem;
            try {
                currentItem = snapshotState.next();
            } catch (QueueException e) {
                snapshotState.reset();
                connectionObserver.error(decodeString(26498, -8020) + snapshot.describe(), e);
                continue;
            }
            if (currentItem == null) {
                return;
            }
            if (currentItem.isSnapshot()) {
                if (conflating) {
                    continue;
                }
                // The SnapshotEnd is swapped for the shared endOfSnapshot so later steps can
                // detect it by identity.
                if (currentItem instanceof SnapshotEnd) {
                    currentItem = endOfSnapshot;
                }
            }
            // Counted before sendItem, so an item for which sendItem returns null still raises
            // pendingCount, and drain later reports the gap as lost.
            pendingCount++;
            result = sendItem(currentItem, item, connectionObserver);
            if (result != null) {
                if (result instanceof CompositeUpdate) {
                    CompositeUpdate batch = (CompositeUpdate) result;
                    if (!channelContext.isClosing()) {
                        // Pieces are queued one by one and pendingCount grows by their number on
                        // top of the one already added; three pieces leave it four higher.
                        Snapshot[] items = batch.split(getContext().getOptions());
                        this.pendingCount += items.length;
                        for (Snapshot block : items) {
                            queue.add(block);
                        }
                    }
                    else {
                        // On a closing channel the pieces are not queued and the queue is replaced
                        // by its cleared form.
                        queue = queue.cleared();
                    }
                }
                else {
                    queue.add(result);
                }
                // Each queued result reschedules the next send before the checks run again.
                scheduleNext();
                flushIfDue();
            }
        }
    }

    // Consistency checks on the queue state, active only when the log category enables them
    private void flushIfDue() {
        if (!log.isCheckEnabled()) {
            return;
        }
        // Times here come from getDeadlineBase, not directly from the clock.
        long now = getDeadlineBase();
        // Before the deadline an item must be ready at the base time; strictly after it, overdue
        // entries are an error; at exactly the deadline nothing is checked.
        if (now < deadline) {
            if (queue.isEmpty()) {
                throw new RuntimeException(decodeString(26497, 10378));
            }
            if (queue.peek(now) == null) {
                throw new RuntimeException(decodeString(26511, -31220));
            }
        }
        else {
            if (now > deadline && queue.hasOverdue()) {
                throw new RuntimeException(decodeString(26499, -16977));
            }
        }
    }

    @Override
    public boolean hasPending() {
        // Overdue entries count as pending even when isEmpty reports true.
        return !queue.isEmpty() || queue.hasOverdue();
    }

    @Override
    public void drain(UpdateSink fields) {
        Snapshot item;
        // Once the period has ended a new one starts: the queue's period is reset, deadline moves
        // intervalMillis past now, and an empty peek marks the sink EMPTY.
        if (System.currentTimeMillis() >= deadline) {
            flushIfDue();
            if (log.isDebugEnabled()) {
                log.debug(decodeString(26496, 26186) + this.item.getInfo().getName());
            }
            queue.resetPeriod();
            deadline = System.currentTimeMillis() + intervalMillis;
            scheduleNext();
            flushIfDue();
            // drain only peeks; the head stays queued until onActivity(true) polls it.
            item = queue.peek(getDeadlineBase());
            if (item == null) {
                fields.mark(UpdateKind.EMPTY);
                return;
            }
        }
        else {
            // Within a period an item is expected to be ready; a null peek logs an error and
            // returns without marking the sink.
            assert getDeadlineBase() <= System.currentTimeMillis();
            assert !queue.isEmpty();
            flushIfDue();
            item = queue.peek(getDeadlineBase());
            if (item == null) {
                assert false;
                Logger.getLogger(decodeString(26508, 28165)).errorLog().log(decodeString(26527, -24367));
                return;
            }
        }
        // Sentinels only mark the sink; nothing is written through the dispatcher for them.
        if (item == ThrottledSubscription.endOfSnapshot) {
            fields.mark(UpdateKind.ENDOFSNAPSHOT);
            return;
        }
        if (item == ThrottledSubscription.clearSnapshot) {
            fields.mark(UpdateKind.CLEARSNAPSHOT);
            return;
        }
        // Snapshot items are marked and then written like any other update.
        if (item.isSnapshot()) {
            fields.mark(UpdateKind.SNAPSHOT);
        }
        dispatcher.write(item);
        // When the item's key equals a fixed value and more than two writes are pending, a
        // DeferredUpdate wrapping this subscription and the item is written as well.
        if (itemKey(item).equals(decodeString(26510, 25132)) && dispatcher.pendingWrites() > 2) {
            dispatchDeferred(item);
        }
        dispatcher.flush(fields.buffer, getContext().getOptions());
        // Pending clears are reported first and are excluded from the lost count.
        int clearCount = queue.pendingClears();
        if (clearCount > 0) {
            fields.reportCleared(clearCount);
        }
        // Example: pendingCount 5, queue size 3 and 1 pending clear give 1 lost item.
        int missed = pendingCount - queue.size() - clearCount;
        assert missed >= 0;
        if (missed > 0) {
            fields.reportLost(missed);
        }
    }

    private void dispatchDeferred(Snapshot item) {
        // Writes a DeferredUpdate for the given item right after it in the dispatcher.
        dispatcher.write(new DeferredUpdate(this, item));
    }

    @Override
    public void onActivity(boolean discardPending) {
        // With false nothing changes; counters and the queue change only when the head is to be
        // removed.
        if (!discardPending) {
            return;
        }
        assert !queue.isEmpty();
        flushIfDue();
        int clearCount = queue.pendingClears();
        // The polled item stays in the field until advance consumes it.
        currentItem = queue.poll(getDeadlineBase());
        // endOfSnapshot only lowers pendingCount; clearSnapshot also counts as sent.
        if (currentItem == endOfSnapshot) {
            pendingCount--;
        }
        else if (currentItem == clearSnapshot) {
            pendingCount--;
            sentCount++;
        }
        else {
            if (currentItem == null) {
                assert false;
                Logger.getLogger(decodeString(26506, -22380)).errorLog().log(decodeString(26502, 30130));
            }
            else if (!currentItem.isSnapshot()) {
                sentCount++;
            }
            int clearTail = queue.size();
            // Items accepted but neither still queued, a pending clear nor the polled item count
            // as skipped; pendingCount 6, size 2 and 1 clear add 2. The clears then count as
            // discarded, pendingCount is set to the queue size and dispatcher.cancel() is called.
            skippedCount += pendingCount - clearTail - clearCount - 1;
            discardedCount += clearCount;
            queue.consumeClears(clearCount);
            pendingCount = clearTail;
            dispatcher.cancel();
        }
        scheduleNext();
        flushIfDue();
    }

    @Override
    protected void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    @Override
    public int getBufferSize() {
        // With a positive item interval the size scales with distinct keys, otherwise with all
        // queued items; 4 keys and the default multiplier give 40.
        if (item.getInfo().getInterval() > 0) {
            return (queue.distinctKeys() * multiplier);
        }
        else {
            return (queue.totalItems() * multiplier);
        }
    }


    @Override
    protected long getDelay() {
        return 0;
    }

    /**
     * A next time of 0 means the queue has none, so lastSendTime is used; while entries are
     * overdue the time is capped at deadline, so nextTime 0, lastSendTime 1500 and deadline 1200
     * yield 1200. super.advance runs the inherited method, not the override below.
     */
    private void scheduleNext() {
        long next = queue.nextTime();
        if (next == 0) {
            next = lastSendTime;
        }
        if (queue.hasOverdue() && (next > deadline)) {
            if (log.isDebugEnabled()) {
                log.debug(decodeString(26526, -6885) + item.getInfo().getName());
            }
            next = deadline;
        }
        super.advance(next, 0L);
    }

    @Override
    protected void advance(long now, long throttle) {
        flushIfDue();
        assert currentItem != null;
        // endOfSnapshot has nothing to release.
        if (currentItem != endOfSnapshot) {
            if (currentItem == clearSnapshot) {
                // clearSnapshot releases with a null name and time 0.
                queue.release(null, 0L);
            }
            else if (itemKey(currentItem).equals(decodeString(26524, 26153))) {
                queue.release(itemName(currentItem), 0L);
            }
            else {
                assert now <= System.currentTimeMillis();
                long time = delayedTime(now, item.getInfo().getInterval());
                if (time > now) {
                    queue.release(itemName(currentItem), time);
                }
                else {
                    queue.release(itemName(currentItem), 0L);
                }
            }
        }
        currentItem = null;
        // The next send time is derived from the throttle argument and becomes scheduleNext's
        // fallback when the queue has no time of its own.
        lastSendTime = delayedTime(now, throttle);
        scheduleNext();
        flushIfDue();
    }

    /**
     * Does nothing; the queue and dispatcher are left as they are.
     */
    @Override
    public void close() {
    }

    @Override
    public long getSentCount() {
        return sentCount;
    }

    @Override
    public long getDiscardedCount() {
        return discardedCount;
    }

    @Override
    public long getSkippedCount() {
        return skippedCount;
    }
}
