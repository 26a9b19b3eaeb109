package com.soldanor.query;

/**
 * Request parsing settings. {@link #getFlags()} is a switch of the parameter loop of
 * {@link QueryParameters}: it is never null, so that every parameter is read.
 */
public class Settings {

    private static final String[] flags = new String[0];

    public static String[] getFlags() {
        return flags;
    }
}
