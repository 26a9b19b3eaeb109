package com.soldanor.values;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Facts about the JVM and the host the server runs on. */
public final class SystemInfo {

    private SystemInfo() {
    }

    public static long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public static long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    /** The host's address, or null when it cannot be resolved. */
    public static String getLocalHostIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** The host's name, or null when it cannot be resolved. */
    public static String getLocalHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
