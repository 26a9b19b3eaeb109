package com.soldanor.init;

import java.util.Map;
import java.util.Properties;

/** Named settings of the server's outgoing side (licence client, proxy). */
public class ClientSettings {

    protected final Properties properties;

    public ClientSettings(Properties properties) {
        this.properties = properties;
    }

    public boolean has(String key) {
        return key != null && !key.isEmpty() && properties.getProperty(key) != null;
    }

    public String getString(String key) throws ConfigException {
        if (!has(key)) {
            throw new ConfigException("Setting not found: " + key);
        }
        return properties.getProperty(key).trim();
    }

    public int getInt(String key) throws ConfigException {
        try {
            return Integer.parseInt(getString(key));
        } catch (NumberFormatException e) {
            throw new ConfigException(e);
        }
    }

    /** The settings as a map; with raw null the values are given as they are written. */
    public Map<String, String> asProperties(String raw) {
        return Config.toMap(properties);
    }
}
