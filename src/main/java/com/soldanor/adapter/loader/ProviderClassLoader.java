package com.soldanor.adapter.loader;

import com.soldanor.init.Logger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

/** A named class loader over folders of classes and the jar files they hold. */
public class ProviderClassLoader extends URLClassLoader {

    private final String name;

    /** A blank name leaves the loader unnamed for the JVM, which refuses empty names. */
    public ProviderClassLoader(String name, ClassLoader parent) {
        super(name == null || name.isEmpty() ? null : name, new URL[0], parent);
        this.name = name;
    }

    /** A loader over the folder (if not null) whose parent is the server's own class loader. */
    public ProviderClassLoader(String name, File root) {
        this(name, ProviderClassLoader.class.getClassLoader());
        if (root != null) {
            try {
                addDirectory(root);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(root.toString(), e);
            }
        }
    }

    /** Adds the folder as a class folder, and every jar file in it. */
    public void addDirectory(File dir) throws MalformedURLException {
        addEntry(dir);
        File[] jars = dir.listFiles((folder, file) -> file.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                addEntry(jar);
            }
        }
    }

    /** Adds one class folder or jar file. */
    public void addEntry(File file) throws MalformedURLException {
        addURL(file.getAbsoluteFile().toURI().toURL());
    }

    public String getDescription() {
        return name + " (" + getURLs().length + " entries)";
    }

    public boolean hasEntries() {
        return getURLs().length > 0;
    }

    public void logEntries(Logger logger, String prefix) {
        for (URL url : getURLs()) {
            logger.info(prefix + url);
        }
    }
}
