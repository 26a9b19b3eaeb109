package com.soldanor.init;

/** A setting that is missing or cannot be read. */
public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(Exception cause) {
        super(cause);
    }
}
