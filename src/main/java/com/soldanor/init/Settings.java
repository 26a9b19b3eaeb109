package com.soldanor.init;

/**
 * A disable switch read from the server configuration: the value under a key, else under an
 * alternative key, else a default given as text. A blank key is never set.
 */
public class Settings {

    private final boolean disabled;

    private Settings(boolean disabled) {
        this.disabled = disabled;
    }

    public static Settings of(String key, String altKey, String defaultValue) {
        String value = Config.getString(key, Config.getString(altKey, defaultValue));
        return new Settings(Boolean.parseBoolean(value));
    }

    public boolean isDisabled() {
        return disabled;
    }
}
