/*
 * Declares the edition bean's JMX interface. Under standard MBean naming each getX or isX becomes
 * a read-only attribute X, and no setters or operations are declared. EditionDetails implements
 * it, and MonitoringAgent registers it as type=EditionDetails only in full JMX mode.
 */
package com.soldanor.jmx;

import java.util.List;
import java.util.Map;

/** The licence and edition details: client libraries and their versions, features and limits. */
public interface EditionDetailsMBean {

    List<String> getFeaturesDisablebByConf();

    Map<String, String> getExtendedNames();

    /**
     * Keyed by library id from getClientLibs; a library without a licensed maximum has no key,
     * which is why the per-library version getters can return null.
     */
    Map<String, String> getMaxVersionsAllowed();

    List<String> getClientLibs();

    String getLicenseValidationType();

    String getExpiryDate();

    /**
     * Read from the session limits in ClientLimits rather than from the licence properties.
     */
    Integer getMaxUsersAllowed();

    String getNodeJSMaxVersionAllowed();

    boolean isNodeJSDisabledByConf();

    String getAndroidMaxVersionAllowed();

    boolean isAndroidDisabledByConf();

    String getiOSMaxVersionAllowed();

    boolean isiOSDisabledByConf();

    String getFlashMaxVersionAllowed();

    boolean isFlashDisabledByConf();

    String getFlexMaxVersionAllowed();

    boolean isFlexDisabledByConf();

    String getSilverLightMaxVersionAllowed();

    boolean isSilverLightDisabledByConf();

    String getJavaSEMaxVersionAllowed();

    boolean isJavaSEDisabledByConf();

    String getPythonMaxVersionAllowed();

    boolean isPythonDisabledByConf();

    String getPCLMaxVersionAllowed();

    boolean isPCLDisabledByConf();

    String getUnityMaxVersionAllowed();

    boolean isUnityDisabledByConf();

    String getDotNetStandardMaxVersionAllowed();

    boolean isDotNetStandardDisabledByConf();

    String getCPPMaxVersionAllowed();

    boolean isCPPDisabledByConf();

    String getOSXMaxVersionAllowed();

    boolean isOSXDisabledByConf();

    String gettvOSMaxVersionAllowed();

    boolean istvOSDisabledByConf();

    String getwatchOSMaxVersionAllowed();

    boolean iswatchOSDisabledByConf();

    String getvisionOSMaxVersionAllowed();

    boolean isvisionOSDisabledByConf();

    String getBlackBerryMaxVersionAllowed();

    boolean isBBDisabledByConf();

    String getJavaMEMaxVersionAllowed();

    boolean isJavaMEDisabledByConf();

    String getGenericMaxVersionAllowed();

    boolean isGenericDisabledByConf();

    boolean isMPNDisabledByConf();

    boolean isMPNAllowed();

    boolean isMaxMsgRateReducedByConf();

    /**
     * Null when neither the licence nor the configuration gives a usable rate; a positive
     * configured rate below the licence's replaces it.
     */
    Integer getMaxMsgRate();

    boolean isBandwidthControlDisabledByConf();

    boolean isBandwidthControlAllowed();

    boolean isTLSDisabledByConf();

    boolean isTLSAllowed();

    boolean isJMXDisabledByConf();

    boolean isJMXAllowed();
}
