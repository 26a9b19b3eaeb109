package com.soldanor.init;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The server configuration: a key/value file, loaded once at start. A key that the file
 * does not hold (the blank key included) gives the default that the caller names.
 */
public class Config {

    private static volatile Properties values = new Properties();
    private static volatile String configFile;
    private static volatile ClientSettings settings = new ClientSettings(new Properties());

    /** Loads the server configuration file; relative paths in it are taken from its folder. */
    public static synchronized void load(File file) throws IOException {
        Properties loaded = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            loaded.load(in);
        }
        values = loaded;
        configFile = file.getAbsolutePath();
        settings = new FileClientSettings(loaded, configFile);
    }

    static String lookup(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        String value = values.getProperty(key);
        return value == null ? null : value.trim();
    }

    public static String getString(String key, String def) {
        String value = lookup(key);
        return value == null ? def : value;
    }

    /** The value of key, else of alt, else def. */
    public static boolean getBoolean(String key, String alt, boolean def) {
        String value = lookup(key);
        if (value == null) {
            value = lookup(alt);
        }
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, "", false);
    }

    public static boolean lookupBoolean(String key, String alt, boolean def) {
        return getBoolean(key, alt, def);
    }

    public static boolean readFlag(String key, String alt, boolean def) {
        return getBoolean(key, alt, def);
    }

    public static boolean getFlag(String key, String alt, boolean def) {
        return getBoolean(key, alt, def);
    }

    public static int getInt(String key, int def) {
        String value = lookup(key);
        try {
            return value == null ? def : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long getLong(String key, long def) {
        String value = lookup(key);
        try {
            return value == null ? def : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double getDouble(String key, double def) {
        String value = lookup(key);
        try {
            return value == null ? def : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The file that key names (relative to the configuration's folder), else def, else null. */
    public static File getFile(String key, String def) {
        String value = getString(key, def);
        return value == null ? null : resolve(value);
    }

    public static File getDirectory(String key, File def) {
        String value = lookup(key);
        return value == null ? def : resolve(value);
    }

    static File resolve(String path) {
        File file = new File(path);
        if (!file.isAbsolute() && configFile != null) {
            file = new File(new File(configFile).getParentFile(), path);
        }
        return file;
    }

    public static String getConfigFile() {
        return configFile;
    }

    public static ClientSettings getSettings() {
        return settings;
    }

    public static ClientSettings getServerConf() {
        return settings;
    }

    public static Map<String, String> getConfigAsProperties(String raw) {
        return settings.asProperties(raw);
    }

    static Map<String, String> toMap(Properties properties) {
        Map<String, String> map = new TreeMap<>();
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }
}
