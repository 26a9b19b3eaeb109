package com.soldanor.dispatch;

import com.soldanor.init.Logger;
import com.soldanor.interfaces.data.DiffAlgorithm;
import com.soldanor.interfaces.data.IndexedItemEvent;
import com.soldanor.interfaces.data.ItemEvent;
import com.soldanor.interfaces.data.ItemEventListener;
import com.soldanor.interfaces.data.OldItemEvent;
import com.soldanor.system.FailureHandler;
import com.soldanor.values.concurrent.SerialQueue;
import com.soldanor.values.session.TransportBase;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstract implementation of the {@code ItemEventListener} interface that forwards every event
 * to the {@code ItemState} objects obtained through {@link #createItem(String)}.
 * <br>
 * Events received through the {@code update}, {@code endOfSnapshot}, {@code clearSnapshot} and
 * {@code declareFieldDiffOrder} methods are handled sequentially on an internal serial queue.
 */
public abstract class AbstractItemUpdater implements ItemEventListener {
    private static final Logger failureLogger;

    private static final Logger logger;

    private final String sourceName;

    private final SerialQueue<String> queue;

    private final ClassLoader classLoader;

    private static final String[] encoded;

    private static final String[] cache;

    // Unpacks the scrambled message table used by decode(int, int).
    static {
        String[] table = new String[37];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '%';
        int position = -1;
        int key = 16;
        boolean secondPart = false;
        while (packedLength > 0) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 60;
                        break;
                    case 1:
                        mask = 56;
                        break;
                    case 2:
                        mask = 34;
                        break;
                    case 3:
                        mask = 120;
                        break;
                    case 4:
                        mask = 89;
                        break;
                    case 5:
                        mask = 106;
                        break;
                    default:
                        mask = 110;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            table[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0004';
            position = -1;
            key = 87;
            secondPart = true;
        }
        encoded = table;
        cache = new String[37];
        java.util.Arrays.fill(cache, "");
        failureLogger = Logger.getLogger(decode(4153, 22484));
        logger = Logger.getLogger(decode(4155, -1058));
    }

    /**
     * @param sourceName Identifier used in log messages.
     * @param transport The transport passed to the event queue.
     */
    protected AbstractItemUpdater(String sourceName, TransportBase transport) {
        this.sourceName = sourceName;
        classLoader = Thread.currentThread().getContextClassLoader();
        queue = new SerialQueue<String>(decode(4142, 7908), transport, null, true, logger);
    }

    protected abstract ItemState createItem(String idfull);

    private ItemState findItem(String idfull) {
        if (idfull == null) throw new IllegalArgumentException(decode(4159, -16005) + sourceName);

        ItemState item = createItem(idfull);

        if (item == null || item.isClosed()) {
            logger.warn(decode(4147, -31555) + idfull + decode(4136, -28547) + sourceName);
            logger.trace(decode(4133, 53) + item);
            return null;
        }
        return item;
    }

    private ItemState resolveItem(Object idfull) {
        if (idfull == null) throw new IllegalArgumentException(decode(4146, -4650) + sourceName);

        if (!(idfull instanceof RawItemEvent))
            throw new IllegalArgumentException(decode(4143, -7363) + sourceName + decode(4145, 11857) + idfull);

        RawItemEvent event = (RawItemEvent) idfull;
        ItemState item = ItemState.fromHandle(event);
        if (item == null) {
            logger.debug(decode(4139, 13844) + event.name + decode(4099, 1265) + sourceName);
            logger.trace(decode(4151, -21557) + event);
            return null;
        }
        return item;
    }

    public void declareFieldDiffOrder(final String idfull, Map<String, DiffAlgorithm[]> fieldDiffOrder) {
        try {
            ItemState item = findItem(idfull);
            if (item == null) return;
    
            queue.execute(
                idfull, 
                new DeclareTask(this, idfull, fieldDiffOrder, item)
            );
        } catch (RuntimeException | Error e) {
            logger.error(decode(4138, -6658) + sourceName + "", e);
        }
    }
    
    public void smartDeclareFieldDiffOrder(Object idfull, Map<String, DiffAlgorithm[]> fieldDiffOrder) {
        ClassLoader cc = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);

            ItemState item = resolveItem(idfull);
            if (item == null) return;
            
            if (logger.isDebugEnabled()) {
                logger.debug(decode(4150, 597) + item.getId() + decode(4099, 1265) + sourceName + decode(4132, -7303) + describeFields(fieldDiffOrder));
                logger.trace(decode(4151, -21557) + item);
            }
            
            item.setFieldDiffOrder(fieldDiffOrder);
        } catch (RuntimeException | Error e) {
            logger.error(decode(4134, 3143) + sourceName + "", e);
        } finally {
            Thread.currentThread().setContextClassLoader(cc);
        }
    }

    public void update(final String idfull, ItemEvent update, boolean isSnapshot) {
        try {
            ItemState item = findItem(idfull);
            if (item == null) return;
    
            queue.execute(
                idfull, 
                new UpdateTask(this, isSnapshot, idfull, update, item)
            );
        } catch (RuntimeException | Error e) {
            logger.error(decode(4130, 32002) + sourceName + "", e);
        }
    }

    public void update(final String idfull, OldItemEvent update, boolean isSnapshot) {
        try {
            ItemState item = findItem(idfull);
            if (item == null) return;
    
            queue.execute(
                idfull,
                new OldUpdateTask(this, isSnapshot, idfull, update, item)
            );
        } catch (RuntimeException | Error e) {
            logger.error(decode(4154, 27366) + sourceName + "", e);
        }
    }
    
    public void update(final String idfull, Map update, boolean isSnapshot) {
        try {
            ItemState item = findItem(idfull);
            if (item == null) return;
    
            queue.execute(
                idfull,
                new MapUpdateTask(this, isSnapshot, idfull, update, item)
            );
        } catch (RuntimeException | Error e) {
            logger.error(decode(4130, 32002) + sourceName + "", e);
        }
    }

    public void update(final String idfull, IndexedItemEvent update, boolean isSnapshot) {
        try {
            ItemState item = findItem(idfull);
            if (item == null) return;
    
            queue.execute(
                idfull,
                new IndexedUpdateTask(this, isSnapshot, idfull, update, item)
            );
        } catch (RuntimeException | Error e) {
            logger.error(decode(4130, 32002) + sourceName + "", e);
        }
    }

    public void smartUpdate(Object idfull, ItemEvent update, boolean isSnapshot) {
        ClassLoader cc = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            
            ItemState item = resolveItem(idfull);
            if (item == null) return;
            
            if (logger.isDebugEnabled()) {
                logger.debug((isSnapshot ? decode(4141, -8224) : decode(4129, 26288)) + decode(4100, 5273) + item.getId() + decode(4099, 1265) + sourceName + decode(4148, 30105) + describeEvent(update));
                logger.trace(decode(4151, -21557) + item);
            }

            item.applyUpdate(update, isSnapshot);
        } catch (RuntimeException | Error e) {
            logger.error(decode(4130, 32002) + sourceName + "", e);
        } finally {
            Thread.currentThread().setContextClassLoader(cc);
        }
    }

    public void smartUpdate(Object idfull, OldItemEvent update, boolean isSnapshot) {
        ClassLoader cc = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);

            ItemState item = resolveItem(idfull);
            if (item == null) return;
            
            if (logger.isDebugEnabled()) {
                logger.debug((isSnapshot ? decode(4152, -2392) : decode(4144, 2348)) + decode(4135, -7058) + item.getId() + decode(4099, 1265) + sourceName + decode(4148, 30105) + describeOldEvent(update));
                logger.trace(decode(4151, -21557) + item);
            }

            item.applyOldUpdate(update, isSnapshot);
        } catch (RuntimeException | Error e) {
            logger.error(decode(4130, 32002) + sourceName + "", e);
        } finally {
            Thread.currentThread().setContextClassLoader(cc);
        }
    }

    @Override
    public void smartUpdate(Object idfull, Map update, boolean isSnapshot) {
        ClassLoader cc = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);

            ItemState item = resolveItem(idfull);
            if (item == null) return;
            
            if (logger.isDebugEnabled()) {
                logger.debug((isSnapshot ? decode(4141, -8224) : decode(4129, 26288)) + decode(4100, 5273) + item.getId() + decode(4099, 1265) + sourceName + decode(4148, 30105) + describeFields(update));
                logger.trace(decode(4151, -21557) + item);
            }

            item.applyMapUpdate(update, isSnapshot);
        } catch (RuntimeException | Error e) {
            logger.error(decode(4130, 32002) + sourceName + "", e);
        } finally {
            Thread.currentThread().setContextClassLoader(cc);
        }
    }

    public void smartUpdate(Object idfull, IndexedItemEvent update, boolean isSnapshot) {
        ClassLoader cc = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);

            ItemState item = resolveItem(idfull);
            if (item == null) return;
            
            if (logger.isDebugEnabled()) {
                logger.debug((isSnapshot ? decode(4141, -8224) : decode(4129, 26288)) + decode(4100, 5273) + item.getId() + decode(4099, 1265) + sourceName + decode(4148, 30105) + describeIndexedEvent(update));
                logger.trace(decode(4151, -21557) + item);
            }

            item.applyIndexedUpdate(update, isSnapshot);
        } catch (RuntimeException | Error e) {
            logger.error(decode(4130, 32002) + sourceName + "", e);
        } finally {
            Thread.currentThread().setContextClassLoader(cc);
        }
    }

    public void endOfSnapshot(String idfull) {
        try {
            ItemState item = findItem(idfull);
            if (item == null) return;
    
            queue.execute(
                idfull,
                new EndOfSnapshotTask(this, item)
            );
        } catch (RuntimeException | Error e) {
            logger.error(decode(4098, -15416) + sourceName + "", e);
        }
    }

    public void smartEndOfSnapshot(Object idfull) {
        ClassLoader cc = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);

            ItemState item = resolveItem(idfull);
            if (item == null) return;
            
            if (logger.isDebugEnabled()) {
                logger.debug(decode(4158, 16740) + item.getId() + decode(4099, 1265) + sourceName);
                logger.trace(decode(4151, -21557) + item);
            }

            item.applyEndOfSnapshot();
        } catch (RuntimeException | Error e) {
            logger.error(decode(4128, -721) + sourceName + "", e);
        } finally {
            Thread.currentThread().setContextClassLoader(cc);
        }
    }

    public void clearSnapshot(String idfull) {
        try {
            ItemState item = findItem(idfull);
            if (item == null) return;
    
            queue.execute(
                idfull,
                new ClearSnapshotTask(this, item)
            );
        } catch (RuntimeException | Error e) {
            logger.error(decode(4156, 20639) + sourceName + "", e);
        }
    }

    public void smartClearSnapshot(Object idfull) {
        ClassLoader cc = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);

            ItemState item = resolveItem(idfull);
            if (item == null) return;
            
            if (logger.isDebugEnabled()) {
                logger.debug(decode(4157, -10052) + item.getId() + decode(4099, 1265) + sourceName);
                logger.trace(decode(4151, -21557) + item);
            }

            item.applyClearSnapshot();
        } catch (RuntimeException | Error e) {
            logger.error(decode(4137, -27561) + sourceName + "", e);
        } finally {
            Thread.currentThread().setContextClassLoader(cc);
        }
    }

    @Override
    public void failure(Throwable e) {
        ClassLoader cc = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(classLoader);
            
            failureLogger.error(decode(4149, 1624) + sourceName + "", e);

            FailureHandler.handle(decode(4096, -12155));
        } finally {
            Thread.currentThread().setContextClassLoader(cc);
        }
    }

    private static void appendValue(StringBuilder buffer, Object v) {
        if (v == null)
            buffer.append(decode(4140, 2669));
        else if (v instanceof String)
            buffer.append((String) v);
        else if (v instanceof byte[]) {
            buffer.append('[');
            byte[] bv = (byte[]) v;
            buffer.append(new String(bv, StandardCharsets.ISO_8859_1));
            buffer.append(']');
        }
        else if (v instanceof ByteBuffer)
            buffer.append(v);
        else if (v instanceof DiffAlgorithm[])
            buffer.append(Arrays.toString((DiffAlgorithm[]) v));
        else
            buffer.append(v);
    }

    public static String describeFields(Map map) {
        StringBuilder description = new StringBuilder();

        description.append("");
        for (@SuppressWarnings("unchecked")
        Iterator<Map.Entry> it = map.entrySet().iterator(); it.hasNext();) {
            if (description.length() > 1)
                description.append(decode(4097, 1636));

            Map.Entry entry = it.next();
            description.append(entry.getKey());
            description.append("");

            appendValue(description, entry.getValue());
        }
        description.append("");
        return description.toString();
    }

    public static String describeEvent(ItemEvent event) {
        Iterator<String> names = event.getNames();
        if (names != null) {
            StringBuilder description = new StringBuilder();

            description.append("");
            while (names.hasNext()) {
                if (description.length() > 1)
                    description.append(decode(4097, 1636));

                String name = names.next();
                description.append(name);
                description.append("");

                appendValue(description, event.getValue(name));
            }
            description.append("");
            return description.toString();
        }
        return event.toString();
    }

    public static String describeOldEvent(OldItemEvent event) {
        Enumeration<String> names = event.getNames();
        if (names != null) {
            StringBuilder description = new StringBuilder();

            description.append("");
            while (names.hasMoreElements()) {
                if (description.length() > 1)
                    description.append(decode(4131, 24741));

                String name = names.nextElement();
                description.append(name);
                description.append("");

                appendValue(description, event.getValue(name));
            }
            description.append("");
            return description.toString();
        }
        return event.toString();
    }

    public static String describeIndexedEvent(IndexedItemEvent event) {
        StringBuilder description = new StringBuilder();

        description.append("");
        for (int i = 0, l = event.getMaximumIndex(); i <= l; i++) {
            String name = event.getName(i);
            if (name != null) {
                if (description.length() > 1)
                    description.append(decode(4097, 1636));

                description.append(name);
                description.append("");

                appendValue(description, event.getValue(i));
            }
        }
        description.append("");

        if (description.length() > 2)
            return description.toString();
        return event.toString();
    }
    
    static Logger getLogger() {
        return logger;
    }
    
    static String getSourceName(AbstractItemUpdater u) {
        return u.sourceName;
    }

    private static String decode(int id, int seed) {
        int slot = (id ^ 0x1020) & 0xffff;
        if (cache[slot] == null) {
            char[] chars = encoded[slot].toCharArray();
            int offset;
            switch (chars[0] & 0xff) {
                case 0: offset = 38; break;
                case 1: offset = 58; break;
                case 2: offset = 107; break;
                case 3: offset = 59; break;
                case 4: offset = 226; break;
                case 5: offset = 62; break;
                case 6: offset = 230; break;
                case 7: offset = 232; break;
                case 8: offset = 214; break;
                case 9: offset = 218; break;
                case 10: offset = 96; break;
                case 11: offset = 39; break;
                case 12: offset = 27; break;
                case 13: offset = 164; break;
                case 14: offset = 67; break;
                case 15: offset = 153; break;
                case 16: offset = 163; break;
                case 17: offset = 154; break;
                case 18: offset = 128; break;
                case 19: offset = 186; break;
                case 20: offset = 18; break;
                case 21: offset = 28; break;
                case 22: offset = 124; break;
                case 23: offset = 231; break;
                case 24: offset = 109; break;
                case 25: offset = 68; break;
                case 26: offset = 77; break;
                case 27: offset = 172; break;
                case 28: offset = 219; break;
                case 29: offset = 171; break;
                case 30: offset = 56; break;
                case 31: offset = 190; break;
                case 32: offset = 9; break;
                case 33: offset = 30; break;
                case 34: offset = 177; break;
                case 35: offset = 98; break;
                case 36: offset = 117; break;
                case 37: offset = 175; break;
                case 38: offset = 176; break;
                case 39: offset = 142; break;
                case 40: offset = 228; break;
                case 41: offset = 119; break;
                case 42: offset = 225; break;
                case 43: offset = 235; break;
                case 44: offset = 141; break;
                case 45: offset = 252; break;
                case 46: offset = 168; break;
                case 47: offset = 234; break;
                case 48: offset = 129; break;
                case 49: offset = 14; break;
                case 50: offset = 146; break;
                case 51: offset = 46; break;
                case 52: offset = 199; break;
                case 53: offset = 187; break;
                case 54: offset = 84; break;
                case 55: offset = 36; break;
                case 56: offset = 159; break;
                case 57: offset = 86; break;
                case 58: offset = 10; break;
                case 59: offset = 65; break;
                case 60: offset = 123; break;
                case 61: offset = 72; break;
                case 62: offset = 136; break;
                case 63: offset = 178; break;
                case 64: offset = 17; break;
                case 65: offset = 76; break;
                case 66: offset = 165; break;
                case 67: offset = 148; break;
                case 68: offset = 135; break;
                case 69: offset = 210; break;
                case 70: offset = 114; break;
                case 71: offset = 16; break;
                case 72: offset = 221; break;
                case 73: offset = 180; break;
                case 74: offset = 69; break;
                case 75: offset = 71; break;
                case 76: offset = 44; break;
                case 77: offset = 220; break;
                case 78: offset = 183; break;
                case 79: offset = 217; break;
                case 80: offset = 78; break;
                case 81: offset = 89; break;
                case 82: offset = 33; break;
                case 83: offset = 233; break;
                case 84: offset = 188; break;
                case 85: offset = 35; break;
                case 86: offset = 150; break;
                case 87: offset = 122; break;
                case 88: offset = 196; break;
                case 89: offset = 94; break;
                case 90: offset = 116; break;
                case 91: offset = 31; break;
                case 92: offset = 244; break;
                case 93: offset = 189; break;
                case 94: offset = 55; break;
                case 95: offset = 37; break;
                case 96: offset = 80; break;
                case 97: offset = 254; break;
                case 98: offset = 49; break;
                case 99: offset = 156; break;
                case 100: offset = 21; break;
                case 101: offset = 41; break;
                case 102: offset = 243; break;
                case 103: offset = 202; break;
                case 104: offset = 255; break;
                case 105: offset = 40; break;
                case 106: offset = 29; break;
                case 107: offset = 61; break;
                case 108: offset = 22; break;
                case 109: offset = 132; break;
                case 110: offset = 99; break;
                case 111: offset = 47; break;
                case 112: offset = 1; break;
                case 113: offset = 57; break;
                case 114: offset = 48; break;
                case 115: offset = 106; break;
                case 116: offset = 34; break;
                case 117: offset = 157; break;
                case 118: offset = 197; break;
                case 119: offset = 212; break;
                case 120: offset = 211; break;
                case 121: offset = 118; break;
                case 122: offset = 240; break;
                case 123: offset = 127; break;
                case 124: offset = 246; break;
                case 125: offset = 100; break;
                case 126: offset = 74; break;
                case 127: offset = 134; break;
                case 128: offset = 110; break;
                case 129: offset = 25; break;
                case 130: offset = 75; break;
                case 131: offset = 250; break;
                case 132: offset = 151; break;
                case 133: offset = 181; break;
                case 134: offset = 201; break;
                case 135: offset = 185; break;
                case 136: offset = 143; break;
                case 137: offset = 70; break;
                case 138: offset = 130; break;
                case 139: offset = 113; break;
                case 140: offset = 102; break;
                case 141: offset = 237; break;
                case 142: offset = 222; break;
                case 143: offset = 12; break;
                case 144: offset = 193; break;
                case 145: offset = 205; break;
                case 146: offset = 239; break;
                case 147: offset = 144; break;
                case 148: offset = 73; break;
                case 149: offset = 64; break;
                case 150: offset = 90; break;
                case 151: offset = 121; break;
                case 152: offset = 19; break;
                case 153: offset = 206; break;
                case 154: offset = 88; break;
                case 155: offset = 147; break;
                case 156: offset = 166; break;
                case 157: offset = 191; break;
                case 158: offset = 227; break;
                case 159: offset = 24; break;
                case 160: offset = 63; break;
                case 161: offset = 167; break;
                case 162: offset = 97; break;
                case 163: offset = 160; break;
                case 164: offset = 204; break;
                case 165: offset = 224; break;
                case 166: offset = 174; break;
                case 167: offset = 182; break;
                case 168: offset = 83; break;
                case 169: offset = 104; break;
                case 170: offset = 3; break;
                case 171: offset = 207; break;
                case 172: offset = 13; break;
                case 173: offset = 87; break;
                case 174: offset = 158; break;
                case 175: offset = 251; break;
                case 176: offset = 6; break;
                case 177: offset = 145; break;
                case 178: offset = 194; break;
                case 179: offset = 236; break;
                case 180: offset = 125; break;
                case 181: offset = 247; break;
                case 182: offset = 242; break;
                case 183: offset = 245; break;
                case 184: offset = 26; break;
                case 185: offset = 248; break;
                case 186: offset = 138; break;
                case 187: offset = 139; break;
                case 188: offset = 115; break;
                case 189: offset = 149; break;
                case 190: offset = 120; break;
                case 191: offset = 112; break;
                case 192: offset = 82; break;
                case 193: offset = 192; break;
                case 194: offset = 50; break;
                case 195: offset = 241; break;
                case 196: offset = 79; break;
                case 197: offset = 53; break;
                case 198: offset = 200; break;
                case 199: offset = 208; break;
                case 200: offset = 238; break;
                case 201: offset = 60; break;
                case 202: offset = 213; break;
                case 203: offset = 20; break;
                case 204: offset = 173; break;
                case 205: offset = 229; break;
                case 206: offset = 85; break;
                case 207: offset = 101; break;
                case 208: offset = 23; break;
                case 209: offset = 253; break;
                case 210: offset = 155; break;
                case 211: offset = 131; break;
                case 212: offset = 108; break;
                case 213: offset = 93; break;
                case 214: offset = 179; break;
                case 215: offset = 43; break;
                case 216: offset = 152; break;
                case 217: offset = 42; break;
                case 218: offset = 2; break;
                case 219: offset = 95; break;
                case 220: offset = 184; break;
                case 221: offset = 105; break;
                case 222: offset = 11; break;
                case 223: offset = 5; break;
                case 224: offset = 140; break;
                case 225: offset = 203; break;
                case 226: offset = 7; break;
                case 227: offset = 4; break;
                case 228: offset = 81; break;
                case 229: offset = 249; break;
                case 230: offset = 32; break;
                case 231: offset = 8; break;
                case 232: offset = 215; break;
                case 233: offset = 198; break;
                case 234: offset = 15; break;
                case 235: offset = 111; break;
                case 236: offset = 195; break;
                case 237: offset = 51; break;
                case 238: offset = 133; break;
                case 239: offset = 0; break;
                case 240: offset = 54; break;
                case 241: offset = 223; break;
                case 242: offset = 126; break;
                case 243: offset = 170; break;
                case 244: offset = 103; break;
                case 245: offset = 169; break;
                case 246: offset = 162; break;
                case 247: offset = 137; break;
                case 248: offset = 209; break;
                case 249: offset = 216; break;
                case 250: offset = 161; break;
                case 251: offset = 52; break;
                case 252: offset = 91; break;
                case 253: offset = 45; break;
                case 254: offset = 66; break;
                default: offset = 92; break;
            }
            int evenKey = (seed & 0xff) - offset;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xffff) >>> 8) - offset;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int index = 0; index < chars.length; index++) {
                char ch = chars[index];
                if (index % 2 == 0) {
                    chars[index] = (char) (ch ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[index]) & 0xff;
                } else {
                    chars[index] = (char) (ch ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[index]) & 0xff;
                }
            }
            cache[slot] = new String(chars).intern();
        }
        return cache[slot];
    }
}
