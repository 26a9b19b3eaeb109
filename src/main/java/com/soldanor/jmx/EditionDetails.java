/*
 * Answers the edition bean's queries from two sources, reading the licence properties from the
 * Session and the settings from Config on every call; this class keeps no copy of either.
 * Comma-separated values go through list. The per-library maps are built by walking getClientLibs
 * in licence order, and each per-library getter looks its library up in getMaxVersionsAllowed. The
 * DisabledByConf checks test membership in the configured disabled list, and the Allowed checks
 * parse feature flags through granted. The message rate combines both sources: the configured rate
 * wins only when it is positive and below the licence's.
 */
package com.soldanor.jmx;

import com.soldanor.init.Config;
import com.soldanor.limits.ClientLimits;
import com.soldanor.registry.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The edition details as the licence in force ({@link Session}) grants them and the server
 * configuration narrows them. Licence values: {@value #LIBS} (client libraries, comma-separated),
 * {@code client_lib.<lib>.name} and {@code client_lib.<lib>.max_version}, {@value #EXPIRY},
 * {@value #MSG_RATE}, {@code feature.<feature>} (true when granted). Configuration:
 * {@value #DISABLED} (libraries and features turned off), {@value #CONF_MSG_RATE}.
 */
public class EditionDetails implements EditionDetailsMBean {

    static final String LIBS = "client_libs";
    static final String EXPIRY = "expiry";
    static final String MSG_RATE = "max_message_rate";
    static final String DISABLED = "edition.disabled";
    static final String CONF_MSG_RATE = "edition.max_message_rate";

    /**
     * Source of every licence property read here; getMaxUsersAllowed and isMPNAllowed go to
     * ClientLimits instead.
     */
    private final Session session;

    public EditionDetails(Session session) {
        this.session = session;
    }

    /**
     * Splits on commas, trims each item and drops blank ones, keeping duplicates and order; a null
     * text gives an empty list. Example: " iOS, ,Android " gives [iOS, Android].
     */
    private List<String> list(String text) {
        List<String> items = new ArrayList<>();
        for (String item : (text == null ? "" : text).split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /**
     * Rereads the configured list on each call and matches the name exactly and case-sensitively:
     * with edition.disabled set to "iOS, TLS", disabled("iOS") is true but disabled("ios") is
     * false.
     */
    private boolean disabled(String name) {
        return getFeaturesDisablebByConf().contains(name);
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so a missing property
     * (null) or any other value counts as not granted.
     */
    private boolean granted(String feature) {
        return Boolean.parseBoolean(session.getProperty("feature." + feature));
    }

    @Override
    public List<String> getFeaturesDisablebByConf() {
        // The empty default makes list return an empty list when nothing is configured.
        return list(Config.getString(DISABLED, ""));
    }

    @Override
    public Map<String, String> getExtendedNames() {
        // LinkedHashMap keeps the libraries in licence order; a library listed twice ends up as a
        // single entry.
        Map<String, String> names = new LinkedHashMap<>();
        for (String lib : getClientLibs()) {
            String name = session.getProperty("client_lib." + lib + ".name");
            // Without a licensed display name, the library id stands in for it.
            names.put(lib, name != null ? name : lib);
        }
        return names;
    }

    @Override
    public Map<String, String> getMaxVersionsAllowed() {
        Map<String, String> versions = new LinkedHashMap<>();
        for (String lib : getClientLibs()) {
            String version = session.getProperty("client_lib." + lib + ".max_version");
            // Libraries without a licensed maximum get no entry, so a getter such as
            // getNodeJSMaxVersionAllowed returns null for them.
            if (version != null) {
                versions.put(lib, version);
            }
        }
        return versions;
    }

    @Override
    public List<String> getClientLibs() {
        return list(session.getProperty(LIBS));
    }

    /** The licence is validated online, by the licence server, at start and at each renewal. */
    @Override
    public String getLicenseValidationType() {
        return "ONLINE";
    }

    @Override
    public String getExpiryDate() {
        return session.getProperty(EXPIRY);
    }

    @Override
    public Integer getMaxUsersAllowed() {
        // Taken from the session limits in ClientLimits, not from the licence properties.
        return ClientLimits.sessionLimits().getMaxSessions();
    }

    @Override
    public String getNodeJSMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("NodeJS");
    }

    @Override
    public boolean isNodeJSDisabledByConf() {
        return disabled("NodeJS");
    }

    @Override
    public String getAndroidMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("Android");
    }

    @Override
    public boolean isAndroidDisabledByConf() {
        return disabled("Android");
    }

    @Override
    public String getiOSMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("iOS");
    }

    @Override
    public boolean isiOSDisabledByConf() {
        return disabled("iOS");
    }

    @Override
    public String getFlashMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("Flash");
    }

    @Override
    public boolean isFlashDisabledByConf() {
        return disabled("Flash");
    }

    @Override
    public String getFlexMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("Flex");
    }

    @Override
    public boolean isFlexDisabledByConf() {
        return disabled("Flex");
    }

    @Override
    public String getSilverLightMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("SilverLight");
    }

    @Override
    public boolean isSilverLightDisabledByConf() {
        return disabled("SilverLight");
    }

    @Override
    public String getJavaSEMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("JavaSE");
    }

    @Override
    public boolean isJavaSEDisabledByConf() {
        return disabled("JavaSE");
    }

    @Override
    public String getPythonMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("Python");
    }

    @Override
    public boolean isPythonDisabledByConf() {
        return disabled("Python");
    }

    @Override
    public String getPCLMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("PCL");
    }

    @Override
    public boolean isPCLDisabledByConf() {
        return disabled("PCL");
    }

    @Override
    public String getUnityMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("Unity");
    }

    @Override
    public boolean isUnityDisabledByConf() {
        return disabled("Unity");
    }

    @Override
    public String getDotNetStandardMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("DotNetStandard");
    }

    @Override
    public boolean isDotNetStandardDisabledByConf() {
        return disabled("DotNetStandard");
    }

    @Override
    public String getCPPMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("CPP");
    }

    @Override
    public boolean isCPPDisabledByConf() {
        return disabled("CPP");
    }

    @Override
    public String getOSXMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("OSX");
    }

    @Override
    public boolean isOSXDisabledByConf() {
        return disabled("OSX");
    }

    @Override
    public String gettvOSMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("tvOS");
    }

    @Override
    public boolean istvOSDisabledByConf() {
        return disabled("tvOS");
    }

    @Override
    public String getwatchOSMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("watchOS");
    }

    @Override
    public boolean iswatchOSDisabledByConf() {
        return disabled("watchOS");
    }

    @Override
    public String getvisionOSMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("visionOS");
    }

    @Override
    public boolean isvisionOSDisabledByConf() {
        return disabled("visionOS");
    }

    @Override
    public String getBlackBerryMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("BlackBerry");
    }

    @Override
    public boolean isBBDisabledByConf() {
        // The name checked is "BlackBerry", the same key getBlackBerryMaxVersionAllowed looks up.
        return disabled("BlackBerry");
    }

    @Override
    public String getJavaMEMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("JavaME");
    }

    @Override
    public boolean isJavaMEDisabledByConf() {
        return disabled("JavaME");
    }

    @Override
    public String getGenericMaxVersionAllowed() {
        return getMaxVersionsAllowed().get("Generic");
    }

    @Override
    public boolean isGenericDisabledByConf() {
        return disabled("Generic");
    }

    @Override
    public boolean isMPNDisabledByConf() {
        return disabled("MPN");
    }

    @Override
    public boolean isMPNAllowed() {
        // True only while the device limit is positive; a zero limit reports MPN as not allowed
        // whatever the licence flags say.
        return ClientLimits.deviceLimits().getMaxMPNDevices() > 0;
    }

    @Override
    public boolean isMaxMsgRateReducedByConf() {
        Integer licence = getLicenceMsgRate();
        int conf = Config.getInt(CONF_MSG_RATE, 0);
        // A configured rate counts only when positive and below the licence's, or when the licence
        // gives none. Licence 100 and conf 50 give true; conf 0 or conf 150 give false; no licence
        // rate and conf 30 give true.
        return conf > 0 && (licence == null || conf < licence);
    }

    @Override
    public Integer getMaxMsgRate() {
        // With licence 100: conf 50 gives 50, conf 150 gives 100. With neither source set, the
        // result is null.
        return isMaxMsgRateReducedByConf() ? Integer.valueOf(Config.getInt(CONF_MSG_RATE, 0)) : getLicenceMsgRate();
    }

    private Integer getLicenceMsgRate() {
        try {
            // A missing property makes trim throw NullPointerException and a non-integer makes
            // valueOf throw NumberFormatException; both are caught and reported as no licence
            // rate.
            return Integer.valueOf(session.getProperty(MSG_RATE).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public boolean isBandwidthControlDisabledByConf() {
        // The same feature name, here "bandwidth", serves both the configuration check and the
        // licence flag feature.bandwidth.
        return disabled("bandwidth");
    }

    @Override
    public boolean isBandwidthControlAllowed() {
        return granted("bandwidth");
    }

    @Override
    public boolean isTLSDisabledByConf() {
        return disabled("TLS");
    }

    @Override
    public boolean isTLSAllowed() {
        return granted("TLS");
    }

    @Override
    public boolean isJMXDisabledByConf() {
        return disabled("JMX");
    }

    @Override
    public boolean isJMXAllowed() {
        return granted("JMX");
    }
}
