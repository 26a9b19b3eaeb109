/*
 * Serves a fixed set of named items to data-push subscribers: an events collector, server, license
 * and client-library details, per-monitor socket info, and live log streams at four levels. Every
 * item name, error message, regex and config key is held in an encoded string table that the
 * static initializer unpacks and decodeString decodes on demand. subscribe and unsubscribe
 * dispatch on the item name, and they keep per-item state in the subscriptions map and the
 * collector field. Log items register appenders with ProducerAppenderBridge and remove them again
 * on unsubscribe. Both methods are synchronized on the instance, so the map and the collector
 * field are only changed under that lock.
 */
package com.soldanor.logging;

import com.soldanor.init.Config;
import com.soldanor.interfaces.data.FailureException;
import com.soldanor.interfaces.data.ItemEventListener;
import com.soldanor.interfaces.data.SmartDataProvider;
import com.soldanor.interfaces.data.SubscriptionException;
import com.soldanor.kext.monitor.KextMonitorFactory;
import com.soldanor.limits.ClientLimits;
import com.soldanor.logback_bridge.ProducerAppenderBridge;
import com.soldanor.registry.KextHolder;
import com.soldanor.registry.Session;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One instance per adapter; the adapter name is passed to every collector it creates, and the
 * listener set through setListener is passed to every object it builds.
 */
public final class SmartSubscriptionProvider implements SmartDataProvider {
   
    /**
     * Compiled once in the static block from decoded strings and exposed only through the
     * package-private getters below.
     */
    private static final Pattern itemPattern;
    private static final Pattern valuePattern;
    private static final Pattern keyPattern;
    
    /**
     * Read once at class load from Config, with false as the default when the key is absent.
     */
    private static final boolean enabled;

    // Encoded string table and the cache of its decoded entries
    private static final String[] ENCODED_STRINGS;
    /**
     * Filled lazily by decodeString; a slot's index matches the index of its source entry in
     * ENCODED_STRINGS.
     */
    private static final String[] DECODED_STRINGS;

    private final String adapterName;
    /**
     * Not final and set after construction, so subscribe passes whatever listener is in place at
     * that moment; a later setListener does not reach objects already created.
     */
    private ItemEventListener listener;
    /**
     * At most one collector is live per instance: subscribe refuses a second one, and unsubscribe
     * activates it and then clears it.
     */
    private EditionInfoPublisher collector = null;
    private SynchronizedErrorAppender session = null;
    /**
     * Raw map keyed by the full item name, whose values are CloseTask, ReleaseTask or one of the
     * appender types; each branch casts its value back to the type it stored.
     */
    private HashMap subscriptions = new HashMap();
    
    static boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Lets other classes in the package reach an instance's private listener without a public
     * getter.
     */
    static ItemEventListener listenerOf(SmartSubscriptionProvider ssp) {
        return ssp.listener;
    }
    
    static Pattern getKeyPattern() {
        return keyPattern;
    }
    
    static Pattern getItemPattern() {
        return itemPattern;
    }
    
    static Pattern getValuePattern() {
        return valuePattern;
    }

    /**
     * No work happens here; init is empty, so the instance is usable once setListener has been
     * called.
     */
    public SmartSubscriptionProvider(String adapterName) {
        this.adapterName = adapterName;
    }

    @Override
    public void init(Map parameters, File configDir) {
    }

    @Override
    public void setListener(ItemEventListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void subscribe(String item, boolean b) {
    }

    /**
     * Branch order matters: the prefix test for monitor items runs after the exact-name tests, so
     * a name that equals an earlier item is never treated as a prefix match.
     */
    @Override
    public synchronized void subscribe(String item, Object handle, boolean b) throws SubscriptionException, 
            FailureException {
                // Collector item: a second subscribe while one is live fails, and nothing is
                // registered twice.
                if (item.equals(decodeString(-9089, 5866))) {
                    if (collector != null) {
                        throw new SubscriptionException(decodeString(-9148, 10101));
                    } else {
                        // The monitor factory is optional; either a missing holder instance or a
                        // null factory leaves collector null, which triggers the fallback below.
                        KextMonitorFactory mf = KextHolder.instance == null ? null : 
                            KextHolder.instance.getMonitorFactory();

                        if (mf != null) {
                            collector = mf.createEventsCollector(this.adapterName, this.listener,
                                            handle);
                        }

                        // Also covers a factory that exists but returns null, so a collector is
                        // always present before registration.
                        if (collector == null) {
                            collector = new EditionInfoPublisher(this.adapterName, this.listener,
                                            handle);
                        }
                        
                        // Registered only on the path that created a new collector, never on the
                        // duplicate path that threw above.
                        ClientLimits.registerCollector(collector);
                    }
                } else if (item.equals(decodeString(-9103, -1697))) {
                    EditionInfoPublisher.sendServerInfo(this.listener, handle);
                } else if (item.equals(decodeString(-9106, -27633))) {
                    // The task is created once per item name and reused on later subscribes, but
                    // the handle it holds stays the one from the first subscribe.
                    CloseTask ct = (CloseTask) this.subscriptions.get(item);
                    if (ct == null) {
                        ct = new CloseTask(this, handle);
                        this.subscriptions.put(item, ct);
                    }
                    
                    // The task is handed to Session before the details are sent, so it is in place
                    // when the listener receives them.
                    Session.setCloseTask(ct);
                    EditionInfoPublisher.sendLicenseDetails(this.listener, handle);
                } else if (item.equals(decodeString(-9118, 31864))) {
                	// Same reuse pattern as the close task: the first handle wins, and Session is
                	// given the stored task each time.
                	ReleaseTask rt = (ReleaseTask) this.subscriptions.get(item);
                	if (rt == null) {
                		rt = new ReleaseTask(this, handle);
                		this.subscriptions.put(item, rt);
                	}
                	
                	Session.setReleaseTask(rt); 
                	EditionInfoPublisher.sendClientLibs(this.listener, handle);
                } else if (item.startsWith(decodeString(-9091, -27121))) {
                    // Whatever follows the prefix is used as the monitor id; for example, a prefix
                    // of length 4 and an item of length 10 leave a 6-character id, and an item
                    // equal to the prefix gives an empty id.
                    String monitorId = item.substring(decodeString(-9091, -27121).length());
                    EditionInfoPublisher.sendServerSocketInfo(monitorId, this.listener, handle);
                } else if (item.equals(decodeString(-9093, -17197)) || item.equals(decodeString(-9098, 28595))) {
                    // Two item names lead to error-level streaming; the boolean passed to the
                    // appender records which of the two was used.
                    ErrorAppender errorAppender = (ErrorAppender) this.subscriptions.get(item);
                    
                    if (errorAppender != null) {
                        // One appender per item name; a duplicate subscribe throws before anything
                        // new is built, so the bridge never holds two appenders for the same item.
                        throw new SubscriptionException(decodeString(-9109, 32200));
                    }
                    
                    errorAppender = new ErrorAppender(this, handle, item.equals(decodeString(-9100, 23622)));
                    this.subscriptions.put(item, errorAppender);
                    // Added to the bridge only after it is stored in the map, so unsubscribe can
                    // always find the appender it needs to remove.
                    ProducerAppenderBridge.getMyInstance().addListener(errorAppender);
                } else if (item.equals(decodeString(-9097, -13334)) || item.equals(decodeString(-9104, -26477))) {
                    // Same pattern as the error branch, for the warn level with its own pair of
                    // item names.
                    WarnAppender warnAppender = (WarnAppender) this.subscriptions.get(item);
                    
                    if (warnAppender != null) {
                        throw new SubscriptionException(decodeString(-9109, 32200));
                    }
                    
                    warnAppender = new WarnAppender(this, handle, item.equals(decodeString(-9113, 12694)));
                    this.subscriptions.put(item, warnAppender);
                    ProducerAppenderBridge.getMyInstance().addListener(warnAppender);
                } else if (item.equals(decodeString(-9114, 32668)) || item.equals(decodeString(-9102, -1182))) {
                    // Same pattern again for the info level.
                    InfoAppender infoAppender = (InfoAppender) this.subscriptions.get(item);
                    
                    if (infoAppender != null) {
                        throw new SubscriptionException(decodeString(-9109, 32200));
                    }
                    
                    infoAppender = new InfoAppender(this, handle, item.equals(decodeString(-9119, -13606)));
                    this.subscriptions.put(item, infoAppender);
                    ProducerAppenderBridge.getMyInstance().addListener(infoAppender);
                } else if (item.equals(decodeString(-9094, 1589)) || item.equals(decodeString(-9107, -28645))) {
                    // Same pattern for the catch-all appender, which has its own pair of item
                    // names.
                    CatchAllAppender catchAllAppender = (CatchAllAppender) this.subscriptions.get(item);
                    
                    if (catchAllAppender != null) {
                        throw new SubscriptionException(decodeString(-9109, 32200));
                    }
                    
                    catchAllAppender = new CatchAllAppender(this, handle, item.equals(decodeString(-9090, -17891)));
                    this.subscriptions.put(item, catchAllAppender);
                    ProducerAppenderBridge.getMyInstance().addListener(catchAllAppender);
                } else {
                    // Any unknown item fails with the item name appended to the decoded message.
                    throw new SubscriptionException(decodeString(-9110, 15065) + item);
                }
    }

    /**
     * Uses startsWith for most branches, but lookups still use the full item, so an appender is
     * found only under the exact name it was stored with.
     */
    @Override
    public synchronized void unsubscribe(String item) throws SubscriptionException, FailureException {
                if (item.equals(decodeString(-9108, 21085))) {
                    // Unsubscribing the collector when none is live throws instead of being
                    // ignored.
                    if (collector != null) {
                        // activate() runs before the field is cleared, and clearing it allows a
                        // later subscribe to create a new collector.
                        collector.activate();
                        collector = null;
                    } else {
                        throw new SubscriptionException(decodeString(-9109, 32200));
                    }
                } else if (item.equals(decodeString(-9103, -1697))) {
                    //nothing to do
                } else if (item.equals(decodeString(-9111, 17306))) {
                	// Removing a missing entry is harmless, and Session is cleared whether or not
                	// an entry existed.
                	ReleaseTask rt = (ReleaseTask) this.subscriptions.get(item);
                	if (rt != null) {
                		this.subscriptions.remove(item);
                	}
                	
               		Session.setReleaseTask(null);
                } else if (item.startsWith(decodeString(-9120, -29408))) {
                    CloseTask ct = (CloseTask) this.subscriptions.get(item);
                    if (ct != null) {
                        this.subscriptions.remove(item);
                    }
                    
                    Session.setCloseTask(null);
                } else if (item.startsWith(decodeString(-9091, -27121))) {
                    //nothing to do
                } else if (item.startsWith(decodeString(-9096, -28739))) {
                    // Unlike the task branches, a missing appender here raises an error instead of
                    // being skipped.
                    ErrorAppender errorAppender = (ErrorAppender) this.subscriptions.get(item);
                
                    if (errorAppender == null) {
                        throw new SubscriptionException(decodeString(-9109, 32200));
                    }
                
                    // Removed from the bridge before the map entry goes, so no appender that is
                    // still live is ever left without a map entry.
                    ProducerAppenderBridge.getMyInstance().removeListener(errorAppender);
                    this.subscriptions.remove(item);
                } else if (item.startsWith(decodeString(-9095, 565))) {
                    // Same removal order for the warn appender.
                    WarnAppender warnAppender = (WarnAppender) this.subscriptions.get(item);
                
                    if (warnAppender == null) {
                        throw new SubscriptionException(decodeString(-9109, 32200));
                    }
                
                    ProducerAppenderBridge.getMyInstance().removeListener(warnAppender);
                    this.subscriptions.remove(item);
                } else if (item.startsWith(decodeString(-9147, 30575))) {
                    // Same removal order for the info appender.
                    InfoAppender infoAppender = (InfoAppender) this.subscriptions.get(item);
                
                    if (infoAppender == null) {
                        throw new SubscriptionException(decodeString(-9109, 32200));
                    }
                
                    ProducerAppenderBridge.getMyInstance().removeListener(infoAppender);
                    this.subscriptions.remove(item);
                } else if (item.startsWith(decodeString(-9099, 2519))) {
                    // Same removal order for the catch-all appender.
                    CatchAllAppender catchAllAppender = (CatchAllAppender) this.subscriptions.get(item);
                
                    if (catchAllAppender == null) {
                        throw new SubscriptionException(decodeString(-9109, 32200));
                    }

                    ProducerAppenderBridge.getMyInstance().removeListener(catchAllAppender);
                    this.subscriptions.remove(item);
                } else {
                    // Unrecognized items fail, with the item name appended to the message.
                    throw new SubscriptionException(decodeString(-9101, 27749) + item);
                }
    }

    /**
     * Not synchronized; it only reads the string table and the argument, and never touches the map
     * or the collector.
     */
    @Override
    public boolean isSnapshotAvailable(String s) {
                if (s.equals(decodeString(-9117, -12070))) {
                    return true;
                }
            
                // Prefix match, so every item that begins with this decoded prefix reports a
                // snapshot.
                if (s.startsWith(decodeString(-9092, -28002))) {
                    return true;
                }
            
                return false;
    }
    
    static {
        // Unpack the encoded string table: two packed sections of length-prefixed chunks
        String[] table = new String[34];
        // Each section is a run of chunks; every chunk is preceded by a char that holds its
        // length, except the first, whose length is preset in chunkLength.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = 'Y';
        // Starts at -1 because the pos++ at the top of the loop steps over a length char; on the
        // first pass there is none, so it lands on index 0.
        int pos = -1;
        // Per-section XOR key, combined with a mask that depends on position to undo each chunk.
        int key = 49;
        boolean secondSection = false;
        // An empty first section skips the loop entirely, and the second section is then never
        // read.
        while (dataLength > 0) {
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // Each char is XORed with key ^ chunkMask(j); for example, with key 49 at j = 0
                // the mask is 5, so the char is XORed with 52.
                chars[j] = (char) (chars[j] ^ (key ^ chunkMask(j)));
            }
            // The table has exactly 34 slots, so the two sections together must hold no more than
            // 34 chunks or this store throws.
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            // If data remains, the char at pos is the next chunk's length, and the pos++ above
            // then skips past it.
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            // The second section's end stops the loop; the end of the first switches to the second
            // section with its own key and preset length.
            if (secondSection) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '\u001c';
            pos = -1;
            key = 19;
            secondSection = true;
        }
        ENCODED_STRINGS = table;
        // Sized to match ENCODED_STRINGS so that every index computed in decodeString is valid in
        // both arrays.
        DECODED_STRINGS = new String[34];
        java.util.Arrays.fill(DECODED_STRINGS, "");

        // These decodeString calls must come after both tables are assigned above, because static
        // initializers run in order and the arrays would otherwise still be null.
        itemPattern = Pattern.compile(decodeString(-9112, -10775));
        valuePattern = Pattern.compile(decodeString(-9115, -14296));
        keyPattern = Pattern.compile(decodeString(-9116, 16837));
        
        // Fixed at class load; a later change to the config value does not affect isEnabled.
        enabled = Config.getBoolean(decodeString(-9105, -5121), "", false);
    }

    /**
     * The mask cycles every 7 positions, and positions 3 and 6 share the value 80; for example, j
     * = 9 gives 9 % 7 = 2, so the mask is 96.
     */
    private static int chunkMask(int position) {
        switch (position % 7) {
            case 0: return 5;
            case 1: return 55;
            case 2: return 96;
            case 3: return 80;
            case 4: return 119;
            case 5: return 78;
            default: return 80;
        }
    }

    // Decodes (and caches) an entry of the string table
    private static String decodeString(int id, int salt) {
        // Maps an id to a table slot by XOR and keeping the low 16 bits; for example, -9110 is
        // 0xFFFFDC6A, and XOR with 0xFFFFDC64 gives 0x0E, slot 14.
        int index = (id ^ 0xffffdc64) & 0xffff;
        // Only a null slot is decoded and stored; any other value is returned as it stands.
        if (DECODED_STRINGS[index] == null) {
            char[] chars = ENCODED_STRINGS[index].toCharArray();
            // The first char's low byte picks a seed from seedFor, so both decoding keys depend on
            // the stored text as well as on the salt.
            int seed = seedFor(chars[0] & 0xff);
            // The salt's low byte minus the seed, wrapped into 0..255; for example, salt -1697 has
            // low byte 95, and with a seed of 100 this gives -5 + 256 = 251.
            int evenKey = (salt & 0xff) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // The salt's second byte minus the same seed, wrapped the same way; for salt -1697
            // that byte is 0xF9, which is 249.
            int oddKey = ((salt & 0xffff) >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions use separate rolling keys, so each key only advances on its
            // own positions.
            for (int j = 0; j < chars.length; j++) {
                if (j % 2 == 0) {
                    chars[j] = (char) (chars[j] ^ evenKey);
                    // The key is rotated right by 3 bits within 8 bits and then mixed with the
                    // char just decoded, so every later char depends on every earlier char at
                    // positions of the same parity.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[j]) & 0xff;
                } else {
                    chars[j] = (char) (chars[j] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[j]) & 0xff;
                }
            }
            // Interned, so equal decoded strings share one instance across all callers.
            DECODED_STRINGS[index] = new String(chars).intern();
        }
        return DECODED_STRINGS[index];
    }

    /**
     * Maps each possible low byte to a seed: cases cover 0 through 254, and the default handles
     * 255.
     */
    private static int seedFor(int value) {
        switch (value) {
            case 0: return 81;
            case 1: return 109;
            case 2: return 37;
            case 3: return 28;
            case 4: return 192;
            case 5: return 26;
            case 6: return 27;
            case 7: return 124;
            case 8: return 220;
            case 9: return 8;
            case 10: return 188;
            case 11: return 52;
            case 12: return 53;
            case 13: return 76;
            case 14: return 12;
            case 15: return 153;
            case 16: return 197;
            case 17: return 132;
            case 18: return 234;
            case 19: return 255;
            case 20: return 136;
            case 21: return 141;
            case 22: return 66;
            case 23: return 203;
            case 24: return 238;
            case 25: return 40;
            case 26: return 204;
            case 27: return 182;
            case 28: return 246;
            case 29: return 239;
            case 30: return 161;
            case 31: return 215;
            case 32: return 21;
            case 33: return 207;
            case 34: return 172;
            case 35: return 211;
            case 36: return 249;
            case 37: return 190;
            case 38: return 58;
            case 39: return 138;
            case 40: return 219;
            case 41: return 60;
            case 42: return 252;
            case 43: return 121;
            case 44: return 116;
            case 45: return 209;
            case 46: return 106;
            case 47: return 223;
            case 48: return 168;
            case 49: return 103;
            case 50: return 35;
            case 51: return 31;
            case 52: return 19;
            case 53: return 221;
            case 54: return 198;
            case 55: return 32;
            case 56: return 96;
            case 57: return 83;
            case 58: return 222;
            case 59: return 152;
            case 60: return 102;
            case 61: return 216;
            case 62: return 196;
            case 63: return 90;
            case 64: return 217;
            case 65: return 139;
            case 66: return 33;
            case 67: return 165;
            case 68: return 130;
            case 69: return 3;
            case 70: return 175;
            case 71: return 6;
            case 72: return 101;
            case 73: return 99;
            case 74: return 150;
            case 75: return 170;
            case 76: return 186;
            case 77: return 231;
            case 78: return 82;
            case 79: return 128;
            case 80: return 148;
            case 81: return 180;
            case 82: return 193;
            case 83: return 25;
            case 84: return 177;
            case 85: return 140;
            case 86: return 16;
            case 87: return 226;
            case 88: return 118;
            case 89: return 29;
            case 90: return 183;
            case 91: return 9;
            case 92: return 104;
            case 93: return 93;
            case 94: return 1;
            case 95: return 57;
            case 96: return 18;
            case 97: return 69;
            case 98: return 105;
            case 99: return 174;
            case 100: return 167;
            case 101: return 80;
            case 102: return 24;
            case 103: return 233;
            case 104: return 199;
            case 105: return 191;
            case 106: return 151;
            case 107: return 200;
            case 108: return 34;
            case 109: return 22;
            case 110: return 162;
            case 111: return 23;
            case 112: return 164;
            case 113: return 194;
            case 114: return 62;
            case 115: return 240;
            case 116: return 178;
            case 117: return 63;
            case 118: return 77;
            case 119: return 89;
            case 120: return 55;
            case 121: return 242;
            case 122: return 131;
            case 123: return 113;
            case 124: return 166;
            case 125: return 179;
            case 126: return 7;
            case 127: return 85;
            case 128: return 245;
            case 129: return 214;
            case 130: return 117;
            case 131: return 0;
            case 132: return 71;
            case 133: return 235;
            case 134: return 133;
            case 135: return 129;
            case 136: return 251;
            case 137: return 160;
            case 138: return 11;
            case 139: return 205;
            case 140: return 146;
            case 141: return 47;
            case 142: return 48;
            case 143: return 122;
            case 144: return 250;
            case 145: return 15;
            case 146: return 43;
            case 147: return 54;
            case 148: return 149;
            case 149: return 206;
            case 150: return 163;
            case 151: return 176;
            case 152: return 237;
            case 153: return 91;
            case 154: return 156;
            case 155: return 79;
            case 156: return 61;
            case 157: return 137;
            case 158: return 97;
            case 159: return 46;
            case 160: return 243;
            case 161: return 67;
            case 162: return 142;
            case 163: return 70;
            case 164: return 17;
            case 165: return 119;
            case 166: return 120;
            case 167: return 20;
            case 168: return 248;
            case 169: return 13;
            case 170: return 95;
            case 171: return 228;
            case 172: return 154;
            case 173: return 184;
            case 174: return 169;
            case 175: return 4;
            case 176: return 244;
            case 177: return 127;
            case 178: return 213;
            case 179: return 49;
            case 180: return 100;
            case 181: return 2;
            case 182: return 92;
            case 183: return 108;
            case 184: return 98;
            case 185: return 65;
            case 186: return 143;
            case 187: return 50;
            case 188: return 147;
            case 189: return 86;
            case 190: return 189;
            case 191: return 232;
            case 192: return 173;
            case 193: return 202;
            case 194: return 41;
            case 195: return 126;
            case 196: return 253;
            case 197: return 225;
            case 198: return 195;
            case 199: return 212;
            case 200: return 181;
            case 201: return 227;
            case 202: return 230;
            case 203: return 56;
            case 204: return 78;
            case 205: return 84;
            case 206: return 144;
            case 207: return 72;
            case 208: return 88;
            case 209: return 125;
            case 210: return 112;
            case 211: return 14;
            case 212: return 59;
            case 213: return 254;
            case 214: return 115;
            case 215: return 39;
            case 216: return 145;
            case 217: return 64;
            case 218: return 208;
            case 219: return 229;
            case 220: return 241;
            case 221: return 157;
            case 222: return 218;
            case 223: return 171;
            case 224: return 187;
            case 225: return 247;
            case 226: return 45;
            case 227: return 74;
            case 228: return 75;
            case 229: return 30;
            case 230: return 123;
            case 231: return 51;
            case 232: return 38;
            case 233: return 236;
            case 234: return 107;
            case 235: return 44;
            case 236: return 135;
            case 237: return 87;
            case 238: return 36;
            case 239: return 155;
            case 240: return 224;
            case 241: return 210;
            case 242: return 201;
            case 243: return 185;
            case 244: return 68;
            case 245: return 110;
            case 246: return 10;
            case 247: return 73;
            case 248: return 114;
            case 249: return 111;
            case 250: return 94;
            case 251: return 158;
            case 252: return 42;
            case 253: return 159;
            case 254: return 5;
            default: return 134;
        }
    }
}
