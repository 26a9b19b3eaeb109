package com.soldanor.init;

import java.util.Properties;

/** Client settings read from a file. */
public class FileClientSettings extends ClientSettings {

    private final String configFile;

    public FileClientSettings(Properties properties, String configFile) {
        super(properties);
        this.configFile = configFile;
    }

    public String getConfigFile() {
        return configFile;
    }
}
