/*
 * Gathers server statistics, server identity, listening-socket details, feature and client-library
 * permissions, and license limits into string-to-string maps, and hands each map to an
 * ItemEventListener through smartUpdate under a caller-supplied key. As an InfoSource instance,
 * the class reports as inactive until activate() is called, and each sendItemStats call builds a
 * fresh map from a ServerStatistics sample through fillStatMap. The static send methods read
 * MBeans obtained from ClientLimits: sendClientLibs can publish several maps in one call,
 * sendFeatureDetails publishes at most one, and the others publish exactly one. Every map key, the
 * formatter patterns and several fixed values come from decode, which unpacks slots of the table
 * built by the static initializer and caches each result by slot.
 */
package com.soldanor.logging;

import com.soldanor.http.fileresponse.VersionInfo;
import com.soldanor.init.StartupGuard;
import com.soldanor.interfaces.data.ItemEventListener;
import com.soldanor.jmx.EditionDetailsMBean;
import com.soldanor.jmx.ServerMBean;
import com.soldanor.jmx.ServerSocketMBean;
import com.soldanor.limits.ClientLimits;
import com.soldanor.monitoring.InfoSource;
import com.soldanor.monitoring.ServerStatistics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditionInfoPublisher implements InfoSource {

    /**
     * Returned by getName to satisfy InfoSource; it is fixed at construction and not used when
     * building maps.
     */
    private final String name ;
    /**
     * Receives every map built by sendItemStats; the static send methods ignore this field and
     * take their own listener argument instead.
     */
    private final ItemEventListener listener;
    
    /**
     * Set false by the constructor and set true only by activate(); no method here sets it back,
     * so once activated the publisher stays active.
     */
    private boolean active;

    /**
     * Passed unchanged as the first argument of the smartUpdate call in sendItemStats; the static
     * methods take their own key parameter instead.
     */
    private final Object updateKey;

    /**
     * Formats the sample time inside fillStatMap, using a pattern taken from decode.
     * SimpleDateFormat keeps mutable state while formatting, so fillStatMap uses this object as
     * its lock and never formats outside that lock.
     */
    private final SimpleDateFormat dateFormat =
        new SimpleDateFormat(decode(8581, -25669));
        
    /**
     * Formats bandwidth, peak bandwidth, byte totals and heap size; the constructor builds it from
     * a decoded pattern and forces ',' as the grouping separator and '.' as the decimal separator.
     */
    private DecimalFormat groupingFormat;
    /**
     * Formats the event rates, CPU load and average latency; it has the same separators as
     * groupingFormat but its own decoded pattern.
     */
    private DecimalFormat plainFormat;

    /**
     * Shared array returned by getStringPool; the static initializer sets it to a new
     * three-element array. Several methods test it for null, and the result changes which map
     * entries they write and whether they stop early.
     */
    private static String[] stringPool;

    // Array to hold the encrypted String constants for this class
    private static final String[] unicodeStrings;

    // Array to hold the String constants once decrypted
    private static final String[] cachedStrings;
    
    static {
        // Receives the parts in the order they are read, across both blocks, so slot numbers
        // follow read order; count always indexes the next free slot.
        String[] decoded = new String[170];
        String[] pool = new String[3];
        int count = 0;
        // The first part of this block is 11 characters long, and each later part is preceded by
        // one character whose code gives that part's length.
        String data = "";
        int dataLength = data.length();
        int partLength = 11;
        // Runs before the tables are built, so later null checks on the pool see this
        // three-element array unless a caller replaces it through setStringPool.
        setStringPool(pool);

        //
        // Split the cyphered data into parts and decipher each of them
        //
        int index = -1;
        // The label lets the inner loop either restart this loop for the next part of the first
        // block, which resets key to 75, or leave both loops once the second block is used up.
        outer:
        while (dataLength > 0) {
            int key = 75;
            index++;
            // index sits on a length character, or at -1 before the first part, so the increment
            // moves it to the part's first character; at the start, index goes from -1 to 0 and
            // part covers characters 0 to 10.
            String part = data.substring(index, index + partLength);
            // Holds -1 while parts come from the first block and 0 once the second block is in
            // use; the branch after each part depends on it.
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                int j = 0;
                do {
                    int mix;
                    // mix repeats every seven positions, so position 7 uses the same value as
                    // position 0, combined with the key of the current block.
                    switch (j % 7) {
                        case 0: mix = 66; break;
                        case 1: mix = 19; break;
                        case 2: mix = 15; break;
                        case 3: mix = 94; break;
                        case 4: mix = 2; break;
                        case 5: mix = 5; break;
                        default: mix = 98; break;
                    }
                    // Each character is XORed with key ^ mix. For example, position 9 gives 9 % 7
                    // = 2, so mix is 15, combined with key 75 in the first block or 117 in the
                    // second.
                    chars[j] = (char) (chars[j] ^ (key ^ mix));
                    j++;
                } while (j < chars.length);
                // Interning makes equal results share one String instance.
                decoded[count++] = new String(chars).intern();

                // In the second block, either read the next part's length and go on to decode it
                // with key 117, or, when no characters remain, leave all decoding.
                if (stage == 0) {
                    if ((index += partLength) < dataLength) {
                        partLength = data.charAt(index);
                    } else {
                        break outer;
                    }
                } else {
                    // In the first block, when more characters remain, continue the outer loop,
                    // which resets key to 75 and steps index past the length character.
                    if ((index += partLength) < dataLength) {
                        partLength = data.charAt(index);
                        continue outer;
                    }
                    // switch to the second block of cyphered data
                    data = "";
                    dataLength = data.length();
                    partLength = 4;
                    index = -1;
                }
                // Parts of the second block always use key 117 and are decoded by this inner loop
                // without going back to the outer one, which would reset the key to 75.
                key = 117;
                index++;
                part = data.substring(index, index + partLength);
                stage = 0;
            }
        }
        // decode reads unicodeStrings. It unpacks a slot only when the matching cachedStrings
        // entry is null, and Arrays.fill gives every cache slot the same non-null starting value.
        unicodeStrings = decoded;
        cachedStrings = new String[170];
        java.util.Arrays.fill(cachedStrings, "");
    }

    /**
     * @param listener the listener who will receive real time updates.
     */
    public EditionInfoPublisher(String name,
            ItemEventListener listener,
            Object updateKey) {

        // The constructor does nothing besides storing the three arguments, building both number
        // formatters and marking the publisher inactive.
        super();
        this.name = name;
        this.updateKey = updateKey;
        this.listener = listener;

        // A new DecimalFormatSymbols starts from the default locale. Overriding both separators
        // means that, on any locale, grouping appears as ',' and decimals as '.', so a locale that
        // groups with '.' cannot change the published text.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(',');
        symbols.setDecimalSeparator('.');
        String grouping = decode(8608, 17136);
        // The symbols are applied after construction, so the pattern is parsed with default
        // symbols and only the output separators change.
        groupingFormat = new DecimalFormat(grouping);
        groupingFormat.setDecimalFormatSymbols(symbols);
        String plain = decode(8598, -7460);
        plainFormat = new DecimalFormat(plain);
        plainFormat.setDecimalFormatSymbols(symbols);

        // A new publisher reports inactive through isActive until activate() is called.
        active = false;
    }
    
    /**
     * Has no precondition and can be called any number of times; the flag only ever moves to true.
     */
    public void activate() {
        this.active = true;
    }
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isActive() {
        // Reads the plain field without synchronization.
        return active;
    }

    @Override
    public void sendItemStats(ServerStatistics stats) {
        HashMap<String,String> map = new HashMap<String,String>();
        fillStatMap(map, stats);
        listener.smartUpdate(updateKey, map, false);
    }
    
    /**
     * Writes every figure of one ServerStatistics sample into the caller's map, each under its own
     * decoded key, replacing any value the map already held for that key. Counters become plain
     * decimal text through + "", with no grouping: 12345 becomes "12345". Rates, CPU load and
     * latency go through plainFormat; bandwidth, byte totals and heap size go through
     * groupingFormat; the sample time goes through dateFormat.
     */
    protected void fillStatMap(HashMap<String,String> map, ServerStatistics stats) {
        // The pool is read before the lock is taken; it is tested only after all entries have been
        // written.
        String v[] = getStringPool();
        // All puts run under the dateFormat lock, and that lock also covers the two DecimalFormat
        // fields, which are not thread-safe either, so concurrent calls on one instance format one
        // at a time.
        synchronized (dateFormat) {
            map.put(decode(8463, 5460), (stats.getCurrentSessions() + ""));
            map.put(decode(8602, -18251), (stats.getMaxSessions() + ""));
            map.put(decode(8696, 14465), (stats.getTotalSessions() + ""));
            map.put(decode(8448, -18043), (stats.getCurrentConnections() + ""));
            map.put(decode(8450, 13247), (stats.getMaxConnections() + ""));
            map.put(decode(8474, 3932), (stats.getTotalConnections() + ""));
            map.put(decode(8597, 6303), (stats.getCurrentStreamingConnections() + ""));
            map.put(decode(8675, 21119), (stats.getCurrentPollingConnections() + ""));
            map.put(decode(8668, -27426), (stats.getCurrentWebSocketConnections() + ""));
            map.put(decode(8454, 14238), (stats.getTotalHttpRequests() + ""));
            map.put(decode(8622, 2379), (stats.getCurrentItems() + ""));
            map.put(decode(8641, -7321), (stats.getCurrentSubscriptions() + ""));
            map.put(decode(8652, -14564), (stats.getTotalSubscriptions() + ""));
            map.put(decode(8624, 2096), (stats.getTotalUnsubscriptions() + ""));
            map.put(decode(8618, 3174), (stats.getTotalInboundEvents()+ ""));
            map.put(decode(8648, 12916), (stats.getTotalOutboundEvents()+ ""));
            map.put(decode(8650, -14711), (stats.getTotalLostEvents()+ ""));
            map.put(decode(8673, 29177), (stats.getTotalFilteredEvents()+ ""));
            map.put(decode(8577, 26539), (stats.getTotalMessages() + ""));
            map.put(decode(8651, 3929), (stats.getTotalRejectedMessages() + ""));
            map.put(decode(8611, -26805), (stats.getActiveThreads() + ""));
            map.put(decode(8664, -27704), (stats.getPeakThreads() + ""));
            map.put(decode(8583, -24951), (stats.getPooledThreads() + ""));
            map.put(decode(8649, 6134), (stats.getQueuedTasks() + ""));
            map.put(decode(8635, -20705), (stats.getEventsQueueSize() + ""));
            map.put(decode(8679, -21900), (stats.getPumpQueueSize()+ ""));
            map.put(decode(8511, -11739), (stats.getSnapshotQueueSize() + ""));
            map.put(decode(8644, -12617), (stats.getTimerQueueSize() + ""));
            // Rates go through plainFormat rather than + "", so their text follows that decoded
            // pattern instead of Double.toString.
            map.put(decode(8683, -5164), plainFormat.format(stats.getInboundEventRate()));
            map.put(decode(8601, 3583), plainFormat.format(stats.getOutboundEventRate()));
            map.put(decode(8661, 27272), plainFormat.format(stats.getLostEventRate()));
            // Unlike the other counters, these values are not wrapped in parentheses, but they are
            // converted the same way, with + "".
            map.put(decode(8621, -15474), stats.getCurrentMpnDevices() + "");
            map.put(decode(8663, -19478), stats.getTotalMpnNotifications()+ "");
            map.put(decode(8662, -28653), stats.getUsedMemory()+ "");
            map.put(decode(8655, -32582), stats.getFreeMemory()+ "");
            map.put(decode(8593, 14192), stats.getMaxMemory()+ "");
            // Bandwidth values use groupingFormat, so large values show ',' grouping when the
            // pattern groups digits.
            map.put(decode(8455, -10539), groupingFormat.format(stats.getOutboundBandwidth()));
            map.put(decode(8582, 29086), groupingFormat.format(stats.getInboundBandwidth()));
            map.put(decode(8623, 16335), groupingFormat.format(stats.getPeakOutboundBandwidth()));
            map.put(decode(8587, -28624), groupingFormat.format(stats.getPeakInboundBandwidth()));
            map.put(decode(8479, 12004), plainFormat.format(stats.getCpuLoad()));
            map.put(decode(8667, 3940), (stats.getStalledSessions()+ ""));
            map.put(decode(8645, -5135), (stats.getClosedSessions()+ ""));
            map.put(decode(8626, 9385), (groupingFormat.format(stats.getTotalBytesSent())));
            map.put(decode(8612, 17180), (groupingFormat.format(stats.getTotalBytesReceived())));
            map.put(decode(8473, 23863), (stats.getTotalClientMessages()+ ""));
            map.put(decode(8676, 10335), (stats.getRejectedClientMessages()+ ""));
            map.put(decode(8646, 24956), plainFormat.format(stats.getAverageLatency()));
            map.put(decode(8472, -3577), stats.getExtraSleepCount() + "");
            map.put(decode(8674, 6408), stats.getGcCount() + "");
            map.put(decode(8697, 17573), groupingFormat.format(stats.getHeapSize()));
            map.put(decode(8702, 10488), stats.getDataAdapterCount() + "");
            map.put(decode(8700, -26483), stats.getMetadataAdapterCount() + "");
            // The sample time is formatted last and is the only value that goes through
            // dateFormat, which is why the block locks on that object.
            map.put(decode(8459, -27441), dateFormat.format( stats.getSampleTime()));
        }
        if (v != null);               
        else StartupGuard.setEnabled(!StartupGuard.isEnabled());
    }

    /**
     * Publishes identity fields of the running server, taken from the ServerMBean. When
     * ClientLimits has no ServerMBean, an empty map is still sent. The third smartUpdate argument
     * is true here, unlike the statistics updates.
     */
    public static void sendServerInfo(ItemEventListener listener, Object updateKey) {
        HashMap<String,String> map = new HashMap<String,String>();
        ServerMBean inst = ClientLimits.getServerMBean();
        if (inst != null) {
            map.put(decode(8654, 2099), inst.getLSEdition());
            map.put(decode(8643, -16775), inst.getLSVersion());
            map.put(decode(8631, -9198), inst.getLSLicenseType());
            map.put(decode(8449, 31090), inst.getLSClientId());
            map.put(decode(8634, -5975), inst.getLocalHostIP());
            map.put(decode(8592, -8580), inst.getLocalHostname());
            // Publishes the numeric getTime() value of the startup time as a decimal string, not a
            // formatted date, so readers must convert it themselves.
            map.put(decode(8610, -11141), inst.getStartupTime().getTime() + "");
            // The build constant is turned into text with + "", so the output is its plain string
            // form.
            map.put(decode(8604, 32290), VersionInfo.BUILD + "");
        }
        listener.smartUpdate(updateKey, map, true);
    }

    /**
     * Uses three cases. A non-null value is returned unchanged. A null value whose key is listed
     * in featForever gives "". Any other null gives decode(8701, 7169), the same value
     * sendLicenseDetails writes for absent entries. For example, ("a", null, ["a"]) returns "" and
     * ("b", null, ["a"]) returns the decoded value.
     */
    private static String resolveValue(String key, String value, List<String> featForever) {
        if (value != null) {
            return value;
        }
        else if (featForever.contains(key)) {
            return "";
        }
        return decode(8701, 7169);
    }


    /**
     * Finds the value published for a library's maximum version. When the feature is a key in
     * versionMap, its mapped value is used. Otherwise, when versionMap holds the special decoded
     * key, a feature that is not in featForever gets "". Any null left at the end falls back as in
     * resolveValue: "" for features in featForever, otherwise decode(8636, 11848).
     */
    private static String resolveMaxVersion(String feature, Map<String, String> versionMap,
            List<String> featForever) {
        String v[] = getStringPool();
        String maxLibVersion = null;
        // containsKey and get are both used, so a key mapped to null still takes this branch and
        // then reaches the fallbacks below with a null value.
        if (versionMap.containsKey(feature)) {
            maxLibVersion = versionMap.get(feature);
        }
        else {
            // The presence of this one decoded key is what lets features with no entry of their
            // own resolve to "" instead of the fallback string.
            if (versionMap.containsKey(decode(8687, 25785)) ) {
                // A feature listed in featForever keeps null here, and with a non-null pool it
                // ends with "" from the fallback below; with a null pool it gets "" directly.
                if (featForever.contains(feature)) {
                    maxLibVersion = null;
                    if (v == null) {
                        maxLibVersion = "";
                    }
                }
                else {
                    maxLibVersion = "";
                }
            }
        }
       
        // A non-null result from the lookups wins. For example, a feature absent from versionMap,
        // with the special key present and not listed in featForever, returns "" from here.
        if (maxLibVersion != null) {
            return maxLibVersion;
        }
        else if (featForever.contains(feature)) {
            return "";
        }
        // Reached only when nothing above produced a value and the feature is not in featForever,
        // for example a feature absent from versionMap when the special key is also absent.
        return decode(8636, 11848);
    }

    /**
     * Publishes one feature's row: its name, type and version, plus extra entries for one decoded
     * type, plus one permission entry chosen by the server edition and license type. Unlike the
     * other static methods, it sends nothing when an MBean is missing or the feature has no
     * extended name.
     */
    public static void sendFeatureDetails(ItemEventListener listener, Object updateKey, String type
           , String feat, String version) {
        HashMap<String,String> map = new HashMap<String,String>();
        EditionDetailsMBean details = ClientLimits.getEditionDetailsMBean();
        String v[] = getStringPool();
        ServerMBean inst = ClientLimits.getServerMBean();
  
        // The MBeans are fetched before this check, but nothing is read from them until both are
        // present.
        if (details == null || inst == null) return;

        List<String> featForever = details.getFeaturesDisablebByConf();
            
        Map<String, String> extendedNames = details.getExtendedNames();
        // Features without an extended name are skipped, and no update is sent for them.
        if (extendedNames.containsKey(feat)) {
            map.put(decode(8678, 3178), feat);
            map.put(decode(8637, 15465), type);
            // Only features of this one decoded type get their extended name and a fixed decoded
            // value added.
            if (type.equals(decode(8478, -25747))) {
                map.put(decode(8685, 7318), extendedNames.get(feat));
                map.put(decode(8639, 10989), decode(8462, 9150));
            }
            // The version is stored as given, even when it is null; resolveValue below handles
            // null separately.
            map.put(decode(8690, 17606), version);
    
            // The edition test comes first, then license-type tests in a fixed order. With a
            // non-null pool, each matching test writes its entry and leaves the block, so at most
            // one permission entry is written. With a null pool, every matching test writes its
            // own entry.
            license: {
                if(inst.getLSEdition().equalsIgnoreCase(decode(8630, -12497))) {
                    // The value comes from resolveValue, so a null version becomes "" for features
                    // in featForever and the decoded fallback otherwise.
                    map.put(decode(8584, 9657), resolveValue(feat, version, featForever));
                    if (v != null) {
                        break license;
                    }
                }
    
                // Read once and reused for every comparison, so all tests compare against the same
                // value even if the MBean's answer changes during the call.
                String lsLicenseType = inst.getLSLicenseType();
                if (lsLicenseType.equalsIgnoreCase(decode(8594, -18386))) {
                    map.put(decode(8458, -14631), resolveValue(feat, version, featForever));
                    if (v != null) {
                        break license;
                    }
                }
                if (lsLicenseType.equalsIgnoreCase(decode(8504, -6322))) {
                    map.put(decode(8693, -18759), resolveValue(feat, version, featForever));
                    if (v != null) {
                        break license;
                    }
                }
                if (lsLicenseType.equalsIgnoreCase(decode(8576, 29337))) {
                    map.put(decode(8603, 10650), resolveValue(feat, version, featForever));
                    if (v != null) {
                        break license;
                    }
                }
                if (lsLicenseType.equalsIgnoreCase(decode(8506, -2450))) {
                    map.put(decode(8629, 31641), resolveValue(feat, version, featForever));
                    if (v != null) {
                        break license;
                    }
                }
                if (lsLicenseType.equalsIgnoreCase(decode(8640, -11604))) {
                    map.put(decode(8656, 21863), resolveValue(feat, version, featForever));
                    if (v != null) {
                        break license;
                    }
                }
                if (lsLicenseType.equalsIgnoreCase(decode(8507, -11832))) {
                    map.put(decode(8503, 22563), resolveValue(feat, version, featForever));
                    if (v != null) {
                        break license;
                    }
                }
                // The last test has no break because nothing follows it inside the block.
                if (lsLicenseType.equalsIgnoreCase(decode(8451, 25267))) {
                    map.put(decode(8695, -19584), resolveValue(feat, version, featForever));
                }
            }
            // Sent with false as the third argument, like the statistics updates.
            listener.smartUpdate(updateKey, map, false);
        }
    }

    /**
     * Publishes one map per supported client library that has an extended name, each carrying its
     * name, a fixed decoded value, extended name, maximum version, a running number and one
     * permission entry. Nothing is sent when the EditionDetailsMBean, its version map or the
     * ServerMBean is missing.
     */
    public static void sendClientLibs(ItemEventListener listener, Object updateKey) {
        String v[] = getStringPool();
        EditionDetailsMBean details = ClientLimits.getEditionDetailsMBean();
        if (details != null) {
            Map<String, String> versionMap = details.getMaxVersionsAllowed();
            Map<String, String> extendedNames = details.getExtendedNames();
            List<String> featForever = details.getFeaturesDisablebByConf();
            List<String> supportedLibs = details.getClientLibs();
            // The running number goes up only for published libraries: for libraries [A, B, C]
            // where B has no extended name, A gets "1" and C gets "2", because ((++feat_count) -
            // 1) yields the count before the increment.
            int feat_count = 1;
            ServerMBean inst = ClientLimits.getServerMBean();
            // The check comes after the other maps and lists are read but before any update, so a
            // missing version map or ServerMBean sends nothing at all.
            if (versionMap == null || inst == null) return;
                
            for (String feature : supportedLibs) {
                HashMap<String,String> map = new HashMap<String,String>();
                map.put(decode(8588, -30702), feature);
                map.put(decode(8617, -32101), decode(8699, 18222));
                // Libraries missing from extendedNames skip the rest of the loop body, so they
                // take no number and send no update.
                if (extendedNames.containsKey(feature)) {
                    map.put(decode(8638, 12499), extendedNames.get(feature));
                    // versionMap.get may give null for a library with no entry, and that null is
                    // stored as is.
                    map.put(decode(8625, 8016), versionMap.get(feature));
                    map.put(decode(8579, -9539), ((++feat_count)-1)+"");
                }
                else continue;
    
                // Same structure as in sendFeatureDetails: the edition test, then the license-type
                // tests in order. A non-null pool stops at the first match, and a null pool lets
                // every match write its entry.
                license: {
                    if(inst.getLSEdition().equalsIgnoreCase(decode(8698, -28498))) {
                        // The version passed to resolveValue is the library's entry in versionMap,
                        // so a missing entry follows resolveValue's null rules.
                        map.put(decode(8628, 31473), resolveValue(feature, versionMap.get(feature), featForever));
                        if (v != null) {
                            break license;
                        }
                    }
    
                    String lsLicenseType = inst.getLSLicenseType();
                    if (lsLicenseType.equalsIgnoreCase(decode(8632, 10111))) {
                        // For this license type only, resolveMaxVersion is used instead of
                        // resolveValue, so the special version-map key and featForever both affect
                        // the result.
                        map.put(decode(8692, -4503), resolveMaxVersion(feature, versionMap, featForever));
                        if (v != null) {
                            break license;
                        }
                    }
                    if (lsLicenseType.equalsIgnoreCase(decode(8684, -2011))) {
                        map.put(decode(8609, 9145), resolveValue(feature, versionMap.get(feature), featForever));
                        if (v != null) {
                            break license;
                        }
                    }
                    if (lsLicenseType.equalsIgnoreCase(decode(8658, -279))) {
                        map.put(decode(8681, 27818), resolveValue(feature, versionMap.get(feature), featForever));
                        if (v != null) {
                            break license;
                        }
                    }
                    if (lsLicenseType.equalsIgnoreCase(decode(8619, 6209))) {
                        map.put(decode(8647, -20598), resolveValue(feature, versionMap.get(feature), featForever));
                        if (v != null) {
                            break license;
                        }
                    }
                    if (lsLicenseType.equalsIgnoreCase(decode(8457, -3751))) {
                        map.put(decode(8466, -15222), resolveValue(feature, versionMap.get(feature), featForever));
                        if (v != null) {
                            break license;
                        }
                    }
                    if (lsLicenseType.equalsIgnoreCase(decode(8505, -21120))) {
                        map.put(decode(8508, 5272), resolveValue(feature, versionMap.get(feature), featForever));
                        if (v != null) {
                            break license;
                        }
                    }
                    if (lsLicenseType.equalsIgnoreCase(decode(8607, 10398))) {
                        map.put(decode(8599, -18264), resolveValue(feature, versionMap.get(feature), featForever));
                    }
                }
                // One update is sent per library inside the loop, so a listener sees the libraries
                // one at a time, in supportedLibs order.
                listener.smartUpdate(updateKey, map, false);
                // With a null pool the loop stops after the first published library.
                if (v == null) {
                    return;
                }
            }
        }
    }

    /**
     * Publishes the license summary as one map: validation type, expiry, user limit, one pair of
     * entries for each client library, on/off flags for several server features, and the
     * message-rate limit. The map is sent even when the EditionDetailsMBean is missing; it is then
     * empty.
     */
    public static void sendLicenseDetails(ItemEventListener listener, Object updateKey) {
        String v[] = getStringPool();
        HashMap<String, String> map = new HashMap<String,String>();
        EditionDetailsMBean details = ClientLimits.getEditionDetailsMBean();
        if (details != null) {
            // + "" turns a null validation type into the text "null" rather than leaving the value
            // null.
            map.put(decode(8653, -11512), details.getLicenseValidationType() + "");
    
            // With a known expiry, only the expiry entry is written when the pool is non-null.
            // Without one, a separate key gets the decoded fallback value, so a listener can tell
            // the two cases apart by which key is present.
            if (details.getExpiryDate() != null) {
                map.put(decode(8471, 17914), details.getExpiryDate() + "");
                if (v != null);
                else map.put(decode(8476, -868), decode(8701, 7169));
            }
            else {
                map.put(decode(8476, -868), decode(8701, 7169));
            }
            // The user limit is converted with + "", whatever its type.
            map.put(decode(8657, -9415), details.getMaxUsersAllowed() + "");
            // Every library follows this pattern. A known maximum version goes under the library's
            // version key. With no maximum version, a second key gets "" when the library is
            // disabled by configuration, or the decoded fallback otherwise. With a null pool, both
            // keys are written, and the disabled branch overwrites its "" with the fallback.
            if (details.getNodeJSMaxVersionAllowed() != null) {
                map.put(decode(8616, -7590), details.getNodeJSMaxVersionAllowed() + "");
                if (v != null);
                else {
                    // Reached only with a null pool; it then writes the second key even though a
                    // maximum version exists.
                    if (details.isNodeJSDisabledByConf()) {
                        map.put(decode(8578, -15288), "");
                        if (v != null);
                        else map.put(decode(8578, -15288), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8578, -15288), decode(8701, 7169));
                    }
                }
            }
            else {
                // No maximum version is set: the disabled-by-configuration flag alone chooses
                // between "" and the decoded fallback.
                if (details.isNodeJSDisabledByConf()) {
                    map.put(decode(8578, -15288), "");
                    if (v != null);
                    else map.put(decode(8578, -15288), decode(8701, 7169));
                }
                else {
                    map.put(decode(8578, -15288), decode(8701, 7169));
                }
            }
            if (details.getAndroidMaxVersionAllowed() != null) {
                map.put(decode(8461, 16734), details.getAndroidMaxVersionAllowed() + "");
                if (v != null);
                else {
                    if (details.isAndroidDisabledByConf()) {
                        map.put(decode(8620, 27434), "");
                        if (v != null);
                        else map.put(decode(8620, 27434), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8620, 27434), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.isAndroidDisabledByConf()) {
                    map.put(decode(8620, 27434), "");
                    if (v != null);
                    else map.put(decode(8620, 27434), decode(8701, 7169));
                }
                else {
                    map.put(decode(8620, 27434), decode(8701, 7169));
                }
            }
            if (details.getiOSMaxVersionAllowed() != null) {
                map.put(decode(8475, 16298), details.getiOSMaxVersionAllowed() + "");
                if (v != null);
                else {
                    if (details.isiOSDisabledByConf()) {
                        map.put(decode(8590, 3210), "");
                        if (v != null);
                        else map.put(decode(8590, 3210), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8590, 3210), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.isiOSDisabledByConf()) {
                    map.put(decode(8590, 3210), "");
                    if (v != null);
                    else map.put(decode(8590, 3210), decode(8701, 7169));
                }
                else {
                    map.put(decode(8590, 3210), decode(8701, 7169));
                }
            }
            if (details.getFlashMaxVersionAllowed() != null) {
                map.put(decode(8595, -29445), details.getFlashMaxVersionAllowed() + "");
                if (v != null);
                else {
                    if (details.isFlashDisabledByConf()) {
                        map.put(decode(8703, -9329), "");
                        if (v != null);
                        else map.put(decode(8703, -9329), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8703, -9329), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.isFlashDisabledByConf()) {
                    map.put(decode(8703, -9329), "");
                    if (v != null);
                    else map.put(decode(8703, -9329), decode(8701, 7169));
                }
                else {
                    map.put(decode(8703, -9329), decode(8701, 7169));
                }
            }
            if (details.getFlexMaxVersionAllowed() != null) {
                map.put(decode(8615, -26401), details.getFlexMaxVersionAllowed() + "");
                if (v != null);
                else {
                    if (details.isFlexDisabledByConf()) {
                        map.put(decode(8613, 4424), "");
                        if (v != null);
                        else map.put(decode(8613, 4424), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8613, 4424), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.isFlexDisabledByConf()) {
                    map.put(decode(8613, 4424), "");
                    if (v != null);
                    else map.put(decode(8613, 4424), decode(8701, 7169));
                }
                else {
                    map.put(decode(8613, 4424), decode(8701, 7169));
                }
            }
            if (details.getSilverLightMaxVersionAllowed() != null) {
                map.put(decode(8469, 2609), details.getSilverLightMaxVersionAllowed() + "");
                if (v != null);
                else {
                    if (details.isSilverLightDisabledByConf()) {
                        map.put(decode(8677, -15174), "");
                        if (v != null);
                        else map.put(decode(8677, -15174), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8677, -15174), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.isSilverLightDisabledByConf()) {
                    map.put(decode(8677, -15174), "");
                    if (v != null);
                    else map.put(decode(8677, -15174), decode(8701, 7169));
                }
                else {
                    map.put(decode(8677, -15174), decode(8701, 7169));
                }
            }
            if (details.getJavaSEMaxVersionAllowed() != null) {
                map.put(decode(8510, 673), details.getJavaSEMaxVersionAllowed()+"");
                if (v != null);
                else {
                    if (details.isJavaSEDisabledByConf()) {
                        map.put(decode(8686, 7675), "");
                        if (v != null);
                        else map.put(decode(8686, 7675), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8686, 7675), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.isJavaSEDisabledByConf()) {
                    map.put(decode(8686, 7675), "");
                    if (v != null);
                    else map.put(decode(8686, 7675), decode(8701, 7169));
                }
                else {
                    map.put(decode(8686, 7675), decode(8701, 7169));
                }
            }
            if (details.getPythonMaxVersionAllowed() != null) {
                map.put(decode(8633, -6504), details.getPythonMaxVersionAllowed()+"");
                if (v != null);
                else {
                    if (details.isPythonDisabledByConf()) {
                        map.put(decode(8680, 21417), "");
                        if (v != null);
                        else map.put(decode(8680, 21417), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8680, 21417), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.isPythonDisabledByConf()) {
                    map.put(decode(8680, 21417), "");
                    if (v != null);
                    else map.put(decode(8680, 21417), decode(8701, 7169));
                }
                else {
                    map.put(decode(8680, 21417), decode(8701, 7169));
                }
            }
            if (details.getPCLMaxVersionAllowed() != null) {
                map.put(decode(8665, -30865), details.getPCLMaxVersionAllowed() + "");
                if (v != null);
                else {
                    if (details.isPCLDisabledByConf()) {
                        map.put(decode(8591, 21743), "");
                        if (v != null);
                        else map.put(decode(8591, 21743), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8591, 21743), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.isPCLDisabledByConf()) {
                    map.put(decode(8591, 21743), "");
                    if (v != null);
                    else map.put(decode(8591, 21743), decode(8701, 7169));
                }
                else {
                    map.put(decode(8591, 21743), decode(8701, 7169));
                }
            }
            if (details.getUnityMaxVersionAllowed() != null) {
                map.put(decode(8580, 13258), details.getUnityMaxVersionAllowed() + "");
                if (v != null);
                else {
                    if (details.isUnityDisabledByConf()) {
                        map.put(decode(8689, 26358), "");
                        if (v != null);
                        else map.put(decode(8689, 26358), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8689, 26358), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.isUnityDisabledByConf()) {
                    map.put(decode(8689, 26358), "");
                    if (v != null);
                    else map.put(decode(8689, 26358), decode(8701, 7169));
                }
                else {
                    map.put(decode(8689, 26358), decode(8701, 7169));
                }
            }
            if (details.getDotNetStandardMaxVersionAllowed() != null) {
                map.put(decode(8614, -17480), details.getDotNetStandardMaxVersionAllowed() + "");
                if (v != null);
                else {
                    if (details.isDotNetStandardDisabledByConf()) {
                        map.put(decode(8627, -6604), "");
                        if (v != null);
                        else map.put(decode(8627, -6604), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8627, -6604), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.isDotNetStandardDisabledByConf()) {
                    map.put(decode(8627, -6604), "");
                    if (v != null);
                    else map.put(decode(8627, -6604), decode(8701, 7169));
                }
                else {
                    map.put(decode(8627, -6604), decode(8701, 7169));
                }
            }
            if (details.getCPPMaxVersionAllowed() != null) {
                map.put(decode(8456, -20796), details.getCPPMaxVersionAllowed() + "");
                if (v != null);
                else {
                    if (details.isCPPDisabledByConf()) {
                        map.put(decode(8470, 14830), "");
                        if (v != null);
                        else map.put(decode(8470, 14830), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8470, 14830), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.isCPPDisabledByConf()) {
                    map.put(decode(8470, 14830), "");
                    if (v != null);
                    else map.put(decode(8470, 14830), decode(8701, 7169));
                }
                else {
                    map.put(decode(8470, 14830), decode(8701, 7169));
                }
            }
            if (details.getOSXMaxVersionAllowed() != null) {
                map.put(decode(8509, 5815), details.getOSXMaxVersionAllowed() + "");
                if (v != null);
                else {
                    if (details.isOSXDisabledByConf()) {
                        map.put(decode(8671, -32261), "");
                        if (v != null);
                        else map.put(decode(8671, -32261), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8671, -32261), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.isOSXDisabledByConf()) {
                    map.put(decode(8671, -32261), "");
                    if (v != null);
                    else map.put(decode(8671, -32261), decode(8701, 7169));
                }
                else {
                    map.put(decode(8671, -32261), decode(8701, 7169));
                }
            }
            if (details.gettvOSMaxVersionAllowed() != null) {
                map.put(decode(8453, 21112), details.gettvOSMaxVersionAllowed() + "");
                if (v != null);
                else {
                    if (details.istvOSDisabledByConf()) {
                        map.put(decode(8596, -919), "");
                        if (v != null);
                        else map.put(decode(8596, -919), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8596, -919), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.istvOSDisabledByConf()) {
                    map.put(decode(8596, -919), "");
                    if (v != null);
                    else map.put(decode(8596, -919), decode(8701, 7169));
                }
                else {
                    map.put(decode(8596, -919), decode(8701, 7169));
                }
            }
            if (details.getwatchOSMaxVersionAllowed() != null) {
                map.put(decode(8465, -9055), details.getwatchOSMaxVersionAllowed() + "");
                if (v != null);
                else {
                    if (details.iswatchOSDisabledByConf()) {
                        map.put(decode(8605, -32330), "");
                        if (v != null);
                        else map.put(decode(8605, -32330), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8605, -32330), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.iswatchOSDisabledByConf()) {
                    map.put(decode(8605, -32330), "");
                    if (v != null);
                    else map.put(decode(8605, -32330), decode(8701, 7169));
                }
                else {
                    map.put(decode(8605, -32330), decode(8701, 7169));
                }
            }
            if (details.getvisionOSMaxVersionAllowed() != null) {
                map.put(decode(8586, 29327), details.getvisionOSMaxVersionAllowed() + "");
                if (v != null);
                else {
                    if (details.isvisionOSDisabledByConf()) {
                        map.put(decode(8670, -4171), "");
                        if (v != null);
                        else map.put(decode(8670, -4171), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8670, -4171), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.isvisionOSDisabledByConf()) {
                    map.put(decode(8670, -4171), "");
                    if (v != null);
                    else map.put(decode(8670, -4171), decode(8701, 7169));
                }
                else {
                    map.put(decode(8670, -4171), decode(8701, 7169));
                }
            }
            if (details.getBlackBerryMaxVersionAllowed() != null) {
                map.put(decode(8477, -29098), details.getBlackBerryMaxVersionAllowed() + "");
                if (v != null);
                else {
                    // This library's disabled check uses isBBDisabledByConf, not a name built like
                    // its version getter.
                    if (details.isBBDisabledByConf()) {
                        map.put(decode(8600, -26837), "");
                        if (v != null);
                        else map.put(decode(8600, -26837), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8600, -26837), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.isBBDisabledByConf()) {
                    map.put(decode(8600, -26837), "");
                    if (v != null);
                    else map.put(decode(8600, -26837), decode(8701, 7169));
                }
                else {
                    map.put(decode(8600, -26837), decode(8701, 7169));
                }
            }
            if (details.getJavaMEMaxVersionAllowed() != null) {
                map.put(decode(8464, 5891), details.getJavaMEMaxVersionAllowed() + "");
                if (v != null);
                else {
                    if (details.isJavaMEDisabledByConf()) {
                        map.put(decode(8460, 17407), "");
                        if (v != null);
                        else map.put(decode(8460, 17407), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8460, 17407), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.isJavaMEDisabledByConf()) {
                    map.put(decode(8460, 17407), "");
                    if (v != null);
                    else map.put(decode(8460, 17407), decode(8701, 7169));
                }
                else {
                    map.put(decode(8460, 17407), decode(8701, 7169));
                }
            }
            if (details.getGenericMaxVersionAllowed() != null) {
                map.put(decode(8468, 27574), details.getGenericMaxVersionAllowed() + "");
                if (v != null);
                else {
                    if (details.isGenericDisabledByConf()) {
                        map.put(decode(8585, -24351), "");
                        if (v != null);
                        else map.put(decode(8585, -24351), decode(8701, 7169));
                    }
                    else {
                        map.put(decode(8585, -24351), decode(8701, 7169));
                    }
                }
            }
            else {
                if (details.isGenericDisabledByConf()) {
                    map.put(decode(8585, -24351), "");
                    if (v != null);
                    else map.put(decode(8585, -24351), decode(8701, 7169));
                }
                else {
                    map.put(decode(8585, -24351), decode(8701, 7169));
                }
            }
            // Each server feature gets exactly one of two keys. When the feature is disabled by
            // configuration, its marker key is stored with a null value, which HashMap allows.
            // Otherwise its allowed flag is stored as "true" or "false". A null pool writes both
            // keys.
            if (details.isMPNDisabledByConf()) {
                map.put(decode(8669, -8101), null);
                if (v != null);
                else map.put(decode(8467, -26142), details.isMPNAllowed() + "");
            }
            else {
                map.put(decode(8467, -26142), details.isMPNAllowed() + "");
            }
            
            if (details.isMaxMsgRateReducedByConf()) {
                // When configuration lowers the rate, the value is a decoded prefix followed
                // directly by the rate, under a different key from the plain rate below.
                map.put(decode(8688, 15728), decode(8672, 31544) + details.getMaxMsgRate());
                if (v != null);
                else map.put(decode(8659, 1560), details.getMaxMsgRate() + "");
            }
            else {
                map.put(decode(8659, 1560), details.getMaxMsgRate() + "");
            }
    
            // Same null-marker pattern as the features above, applied to bandwidth control, TLS
            // and JMX.
            if (details.isBandwidthControlDisabledByConf()) {
                map.put(decode(8691, -19351), null);
                if (v != null);
                else map.put(decode(8502, -10443), details.isBandwidthControlAllowed() + "");
            }
            else {
                map.put(decode(8502, -10443), details.isBandwidthControlAllowed() + "");
            }
            if (details.isTLSDisabledByConf()) {
                map.put(decode(8660, -29514), null);
                if (v != null);
                else map.put(decode(8642, -19081), details.isTLSAllowed() + "");
            }
            else {
                map.put(decode(8642, -19081), details.isTLSAllowed() + "");
            }
            if (details.isJMXDisabledByConf()) {
                map.put(decode(8589, 21341), null);
                if (v != null);
                else map.put(decode(8694, 5540), details.isJMXAllowed() + "");
            }
            else {
                map.put(decode(8694, 5540), details.isJMXAllowed() + "");
            }
        }
        // This call sits outside the details check, so listeners always get an update, and it is
        // empty when no EditionDetailsMBean exists.
        listener.smartUpdate(updateKey, map, false);
    }
    
    /**
     * Publishes the server name, port, interface and SSL flag of the named listening socket. An
     * empty name, or a name with no matching ServerSocketMBean, still sends an empty map. The
     * third smartUpdate argument is true, as in sendServerInfo.
     */
    public static void sendServerSocketInfo(String name, ItemEventListener listener, Object updateKey) {
        HashMap<String,String> map = new HashMap<String,String>();
        if (name.length() != 0) {
            ServerSocketMBean sock = ClientLimits.getServerSocketMBean(name);
            if (sock != null) {
                map.put(decode(8606, -26247), sock.getServerName());
                // toString() is called on the port and the SSL flag directly, so these getters
                // must return non-null objects.
                map.put(decode(8666, 10920), sock.getLocalPort().toString());
                map.put(decode(8452, -28393), sock.getLocalInterface());
                map.put(decode(8682, 14947), sock.getIsSSL().toString());
            }
        }
        listener.smartUpdate(updateKey, map, true);
    }
    
    /**
     * Sets the shared string pool.
     */
    public static void setStringPool(String pool[]) {
        // Replaces the shared array for every caller. Setting it to null changes the branches
        // taken in fillStatMap, resolveMaxVersion, sendFeatureDetails, sendClientLibs and
        // sendLicenseDetails.
        stringPool = pool;
    }
    
    /**
     * Returns the shared string pool.
     */
    public static String[] getStringPool() {
        // Returns the current array reference itself, so callers see a later setStringPool only if
        // they call this again.
        return stringPool;
    }

    /**
     * Maps k1 to a table slot, and on the first use of that slot unpacks its packed value with a
     * key chosen by the value's first character and two masks taken from k2. The result is
     * interned, stored in cachedStrings and returned on every later call for that slot, so k2
     * matters only on the first call for a slot.
     */
    private static String decode(int k1, int k2) {
        // Mask k1
        int idx = k1 ^ 0x219F;
        // The XOR and 16-bit mask turn k1 into a slot number; for example, 0x2185 becomes 0x001A,
        // slot 26. Every k1 must land below the table size of 170.
        idx &= 0xffff;
        
        // Load and unpack the String constant
        if (cachedStrings[idx] == null) {
            // Unpacking needs at least one character, because the key is chosen from chars[0].
            char[] chars = unicodeStrings[idx].toCharArray();
            
            // Set up decryption key
            int key = 27;
            // Only the low byte of the first character selects the key. Every byte value from 0x00
            // to 0xFE has a case, so only 0xFF keeps the starting value of 27.
            switch (chars[0] & 0xff) {
                case 0x00: key = 0x3d; break;
                case 0x01: key = 0xf2; break;
                case 0x02: key = 0x6c; break;
                case 0x03: key = 0xb4; break;
                case 0x04: key = 0x6b; break;
                case 0x05: key = 0xee; break;
                case 0x06: key = 0x2c; break;
                case 0x07: key = 0x80; break;
                case 0x08: key = 0xd4; break;
                case 0x09: key = 0x17; break;
                case 0x0A: key = 0x70; break;
                case 0x0B: key = 0x89; break;
                case 0x0C: key = 0x7f; break;
                case 0x0D: key = 0x6e; break;
                case 0x0E: key = 0x2e; break;
                case 0x0F: key = 0x5f; break;
                case 0x10: key = 0xc7; break;
                case 0x11: key = 0xe6; break;
                case 0x12: key = 0x1d; break;
                case 0x13: key = 0xa1; break;
                case 0x14: key = 0x22; break;
                case 0x15: key = 0x2a; break;
                case 0x16: key = 0x49; break;
                case 0x17: key = 0x2d; break;
                case 0x18: key = 0xdc; break;
                case 0x19: key = 0x35; break;
                case 0x1A: key = 0x0d; break;
                case 0x1B: key = 0xc8; break;
                case 0x1C: key = 0x13; break;
                case 0x1D: key = 0x5b; break;
                case 0x1E: key = 0xd8; break;
                case 0x1F: key = 0x8d; break;
                case 0x20: key = 0xd7; break;
                case 0x21: key = 0x4a; break;
                case 0x22: key = 0x00; break;
                case 0x23: key = 0x12; break;
                case 0x24: key = 0xaf; break;
                case 0x25: key = 0x96; break;
                case 0x26: key = 0x63; break;
                case 0x27: key = 0xf0; break;
                case 0x28: key = 0x5d; break;
                case 0x29: key = 0x82; break;
                case 0x2A: key = 0x7d; break;
                case 0x2B: key = 0x5a; break;
                case 0x2C: key = 0xdb; break;
                case 0x2D: key = 0xe8; break;
                case 0x2E: key = 0xd6; break;
                case 0x2F: key = 0x54; break;
                case 0x30: key = 0x91; break;
                case 0x31: key = 0xe4; break;
                case 0x32: key = 0x30; break;
                case 0x33: key = 0xab; break;
                case 0x34: key = 0xce; break;
                case 0x35: key = 0xb7; break;
                case 0x36: key = 0x34; break;
                case 0x37: key = 0x15; break;
                case 0x38: key = 0xf9; break;
                case 0x39: key = 0x50; break;
                case 0x3A: key = 0x1a; break;
                case 0x3B: key = 0xc9; break;
                case 0x3C: key = 0xfa; break;
                case 0x3D: key = 0xa6; break;
                case 0x3E: key = 0xba; break;
                case 0x3F: key = 0x16; break;
                case 0x40: key = 0x4c; break;
                case 0x41: key = 0x05; break;
                case 0x42: key = 0x72; break;
                case 0x43: key = 0x68; break;
                case 0x44: key = 0x64; break;
                case 0x45: key = 0x83; break;
                case 0x46: key = 0xa3; break;
                case 0x47: key = 0x28; break;
                case 0x48: key = 0xb0; break;
                case 0x49: key = 0x97; break;
                case 0x4A: key = 0x4d; break;
                case 0x4B: key = 0x52; break;
                case 0x4C: key = 0xa0; break;
                case 0x4D: key = 0x69; break;
                case 0x4E: key = 0x0f; break;
                case 0x4F: key = 0x74; break;
                case 0x50: key = 0xa4; break;
                case 0x51: key = 0xea; break;
                case 0x52: key = 0x31; break;
                case 0x53: key = 0x2f; break;
                case 0x54: key = 0x04; break;
                case 0x55: key = 0xf1; break;
                case 0x56: key = 0xfd; break;
                case 0x57: key = 0x37; break;
                case 0x58: key = 0xe9; break;
                case 0x59: key = 0x9c; break;
                case 0x5A: key = 0x92; break;
                case 0x5B: key = 0xed; break;
                case 0x5C: key = 0xb1; break;
                case 0x5D: key = 0xe3; break;
                case 0x5E: key = 0x8b; break;
                case 0x5F: key = 0x77; break;
                case 0x60: key = 0x57; break;
                case 0x61: key = 0x58; break;
                case 0x62: key = 0x41; break;
                case 0x63: key = 0x3a; break;
                case 0x64: key = 0x1f; break;
                case 0x65: key = 0x99; break;
                case 0x66: key = 0xcb; break;
                case 0x67: key = 0xbf; break;
                case 0x68: key = 0x46; break;
                case 0x69: key = 0xcf; break;
                case 0x6A: key = 0x11; break;
                case 0x6B: key = 0x48; break;
                case 0x6C: key = 0x6a; break;
                case 0x6D: key = 0x73; break;
                case 0x6E: key = 0x39; break;
                case 0x6F: key = 0x47; break;
                case 0x70: key = 0x18; break;
                case 0x71: key = 0x7e; break;
                case 0x72: key = 0x7a; break;
                case 0x73: key = 0x29; break;
                case 0x74: key = 0xc1; break;
                case 0x75: key = 0x6f; break;
                case 0x76: key = 0x81; break;
                case 0x77: key = 0x6d; break;
                case 0x78: key = 0xda; break;
                case 0x79: key = 0x44; break;
                case 0x7A: key = 0x61; break;
                case 0x7B: key = 0xf7; break;
                case 0x7C: key = 0x09; break;
                case 0x7D: key = 0xc2; break;
                case 0x7E: key = 0x85; break;
                case 0x7F: key = 0x86; break;
                case 0x80: key = 0x36; break;
                case 0x81: key = 0xf4; break;
                case 0x82: key = 0x32; break;
                case 0x83: key = 0xf6; break;
                case 0x84: key = 0xa7; break;
                case 0x85: key = 0x78; break;
                case 0x86: key = 0x21; break;
                case 0x87: key = 0xde; break;
                case 0x88: key = 0x9a; break;
                case 0x89: key = 0x10; break;
                case 0x8A: key = 0x01; break;
                case 0x8B: key = 0xb5; break;
                case 0x8C: key = 0x66; break;
                case 0x8D: key = 0x94; break;
                case 0x8E: key = 0x60; break;
                case 0x8F: key = 0x56; break;
                case 0x90: key = 0xd2; break;
                case 0x91: key = 0xdf; break;
                case 0x92: key = 0x9f; break;
                case 0x93: key = 0xc3; break;
                case 0x94: key = 0x4e; break;
                case 0x95: key = 0x59; break;
                case 0x96: key = 0xcc; break;
                case 0x97: key = 0x42; break;
                case 0x98: key = 0x0a; break;
                case 0x99: key = 0x8a; break;
                case 0x9A: key = 0x24; break;
                case 0x9B: key = 0xa2; break;
                case 0x9C: key = 0x40; break;
                case 0x9D: key = 0x3e; break;
                case 0x9E: key = 0x7c; break;
                case 0x9F: key = 0x3b; break;
                case 0xA0: key = 0x88; break;
                case 0xA1: key = 0xfc; break;
                case 0xA2: key = 0xcd; break;
                case 0xA3: key = 0xa5; break;
                case 0xA4: key = 0x87; break;
                case 0xA5: key = 0x07; break;
                case 0xA6: key = 0xb6; break;
                case 0xA7: key = 0x8e; break;
                case 0xA8: key = 0x0c; break;
                case 0xA9: key = 0xc6; break;
                case 0xAA: key = 0x1e; break;
                case 0xAB: key = 0x3f; break;
                case 0xAC: key = 0xae; break;
                case 0xAD: key = 0xfb; break;
                case 0xAE: key = 0x14; break;
                case 0xAF: key = 0x19; break;
                case 0xB0: key = 0x62; break;
                case 0xB1: key = 0x38; break;
                case 0xB2: key = 0xe2; break;
                case 0xB3: key = 0xad; break;
                case 0xB4: key = 0xe1; break;
                case 0xB5: key = 0x79; break;
                case 0xB6: key = 0xac; break;
                case 0xB7: key = 0xf8; break;
                case 0xB8: key = 0xdd; break;
                case 0xB9: key = 0x53; break;
                case 0xBA: key = 0x8f; break;
                case 0xBB: key = 0x95; break;
                case 0xBC: key = 0xfe; break;
                case 0xBD: key = 0xbe; break;
                case 0xBE: key = 0xd3; break;
                case 0xBF: key = 0xe0; break;
                case 0xC0: key = 0x90; break;
                case 0xC1: key = 0xff; break;
                case 0xC2: key = 0x9b; break;
                case 0xC3: key = 0xe5; break;
                case 0xC4: key = 0x84; break;
                case 0xC5: key = 0xca; break;
                case 0xC6: key = 0x4b; break;
                case 0xC7: key = 0x71; break;
                case 0xC8: key = 0xd0; break;
                case 0xC9: key = 0xc0; break;
                case 0xCA: key = 0x03; break;
                case 0xCB: key = 0xa8; break;
                case 0xCC: key = 0xeb; break;
                case 0xCD: key = 0x67; break;
                case 0xCE: key = 0x98; break;
                case 0xCF: key = 0x51; break;
                case 0xD0: key = 0x25; break;
                case 0xD1: key = 0x08; break;
                case 0xD2: key = 0x0e; break;
                case 0xD3: key = 0x45; break;
                case 0xD4: key = 0xb3; break;
                case 0xD5: key = 0x8c; break;
                case 0xD6: key = 0x3c; break;
                case 0xD7: key = 0xf5; break;
                case 0xD8: key = 0x23; break;
                case 0xD9: key = 0x75; break;
                case 0xDA: key = 0xd5; break;
                case 0xDB: key = 0xc4; break;
                case 0xDC: key = 0xf3; break;
                case 0xDD: key = 0xb8; break;
                case 0xDE: key = 0x5c; break;
                case 0xDF: key = 0x2b; break;
                case 0xE0: key = 0x0b; break;
                case 0xE1: key = 0xe7; break;
                case 0xE2: key = 0x7b; break;
                case 0xE3: key = 0xbb; break;
                case 0xE4: key = 0xef; break;
                case 0xE5: key = 0x02; break;
                case 0xE6: key = 0xd9; break;
                case 0xE7: key = 0xaa; break;
                case 0xE8: key = 0x4f; break;
                case 0xE9: key = 0x26; break;
                case 0xEA: key = 0x76; break;
                case 0xEB: key = 0x5e; break;
                case 0xEC: key = 0xc5; break;
                case 0xED: key = 0x9d; break;
                case 0xEE: key = 0xbc; break;
                case 0xEF: key = 0xbd; break;
                case 0xF0: key = 0x43; break;
                case 0xF1: key = 0xec; break;
                case 0xF2: key = 0x65; break;
                case 0xF3: key = 0x06; break;
                case 0xF4: key = 0x55; break;
                case 0xF5: key = 0x9e; break;
                case 0xF6: key = 0x33; break;
                case 0xF7: key = 0xa9; break;
                case 0xF8: key = 0x93; break;
                case 0xF9: key = 0xb2; break;
                case 0xFA: key = 0xb9; break;
                case 0xFB: key = 0x1c; break;
                case 0xFC: key = 0xd1; break;
                case 0xFD: key = 0x20; break;
                case 0xFE: key = 0x27; break;
            }
            
            // Set up mask value
            int mask1 = (k2 & 0xff) - key;
            // The subtraction can go negative, and adding 256 wraps it back into 0 to 255; for
            // example, a low byte of 10 with key 27 gives -17, then 239.
            if (mask1 < 0) {
                mask1 += 256;
            }
            // The second mask uses bits 8 to 15 of k2, wrapped into 0 to 255 in the same way as
            // the first.
            int mask2 = ((k2 & 0xffff) >>> 8) - key;
            if (mask2 < 0) {
                mask2 += 256;
            }
            
            // Decipher String
            for (int i = 0; i < chars.length; i++) {
                // Even and odd positions use separate masks, so the string is processed as two
                // independent chains that advance in turn.
                if (i % 2 == 0) {
                    // Decipher even bytes
                    chars[i] = (char) (chars[i] ^ mask1);
                    
                    // Build next mask
                    int nextMask = mask1;
                    // Because the mask is below 256, the shift pair followed by the & 0xff below
                    // amounts to an 8-bit left rotation by 5; for example, 0x01 becomes 0x20.
                    nextMask = (nextMask << 5) | (nextMask >>> 3);
                    // The next mask depends on the character just produced, so characters must be
                    // processed from index 0 upward, and a change to any earlier character changes
                    // every later one in the same chain.
                    nextMask = nextMask ^ (int) chars[i];
                    mask1 = nextMask & 0xff;
                } else {
                    // Decipher odd bytes
                    chars[i] = (char) (chars[i] ^ mask2);
                    
                    // Build next mask
                    int nextMask = mask2;
                    // Same rotation as the even chain, applied to mask2.
                    nextMask = (nextMask << 5) | (nextMask >>> 3);
                    nextMask = nextMask ^ (int) chars[i];
                    mask2 = nextMask & 0xff;
                }
            }
            
            // Save decrypted String
            cachedStrings[idx] = new String(chars).intern();
        }

        // Return decrypted String
        return cachedStrings[idx];
    }

}
