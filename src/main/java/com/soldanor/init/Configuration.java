package com.soldanor.init;

/**
 * A configuration known by its name.
 */
public class Configuration {

    private final String name;

    private Configuration(String name) {
        this.name = name;
    }

    public static Configuration forName(String name) {
        return new Configuration(name);
    }
}
