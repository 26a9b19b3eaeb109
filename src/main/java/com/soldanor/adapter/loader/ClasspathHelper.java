package com.soldanor.adapter.loader;

import com.soldanor.init.ConfigException;

import java.io.File;
import java.net.MalformedURLException;
import java.util.List;

/** Adds the class path entries that an adapter declares to its class loader. */
public class ClasspathHelper {

    /** Each entry is a jar file or class folder, relative to base; it must exist. */
    public static void addEntries(List<String> classpath, File base, ProviderClassLoader loader)
            throws ConfigException, MalformedURLException {
        if (classpath == null) {
            return;
        }
        for (String entry : classpath) {
            File file = new File(entry);
            if (!file.isAbsolute()) {
                file = new File(base, entry);
            }
            if (!file.exists()) {
                throw new ConfigException("Class path entry not found: " + file);
            }
            loader.addEntry(file);
        }
    }
}
