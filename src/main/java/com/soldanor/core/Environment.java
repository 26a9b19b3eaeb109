package com.soldanor.core;

import java.io.File;

/**
 * The folders the adapter loader works from, set at start: the adapters folder (one sub-folder
 * per adapter set) and the folder of libraries shared by the adapters loaded from folders.
 * Either may be null.
 */
public class Environment {

    private static volatile File providerRoot;
    private static volatile File configRoot;

    public static void setRoots(File sharedLibraries, File adaptersFolder) {
        providerRoot = sharedLibraries;
        configRoot = adaptersFolder;
    }

    /** The folder of libraries shared by the adapters loaded from folders. */
    public static File getProviderRoot() {
        return providerRoot;
    }

    /** The adapters folder. */
    public static File getConfigRoot() {
        return configRoot;
    }
}
