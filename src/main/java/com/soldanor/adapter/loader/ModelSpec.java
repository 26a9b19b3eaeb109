package com.soldanor.adapter.loader;

import java.util.List;
import java.util.Objects;

/** One adapter of a descriptor: its name, its class and the class path entries it adds. */
public class ModelSpec {

    public final String name;
    /** The adapter's class name. */
    public final String kind;
    /** Jar files or folders, relative to the adapter set folder. */
    public final List<String> classpath;

    public ModelSpec(String name, String kind, List<String> classpath) {
        this.name = name;
        this.kind = kind;
        this.classpath = classpath;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ModelSpec)) {
            return false;
        }
        ModelSpec spec = (ModelSpec) other;
        return Objects.equals(name, spec.name) && Objects.equals(kind, spec.kind)
                && Objects.equals(classpath, spec.classpath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, kind, classpath);
    }

    @Override
    public String toString() {
        return name + " (" + kind + ")";
    }
}
