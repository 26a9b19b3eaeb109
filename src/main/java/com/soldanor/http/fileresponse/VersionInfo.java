package com.soldanor.http.fileresponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The build of the server, as the build wrote it into soldanor-version.properties. */
public final class VersionInfo {

    /** The build's version, or null when the build did not write it. */
    public static final String BUILD = read();

    private VersionInfo() {
    }

    private static String read() {
        Properties properties = new Properties();
        try (InputStream in = VersionInfo.class.getResourceAsStream("/soldanor-version.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            return null;
        }
        return properties.getProperty("version");
    }
}
