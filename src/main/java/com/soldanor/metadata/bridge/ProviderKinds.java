package com.soldanor.metadata.bridge;

/** Tells the adapter classes that the server's own class path holds from those of a folder. */
public class ProviderKinds {

    /** True when the class is found by the server's own class loader. */
    public static boolean isBuiltIn(String className) {
        try {
            Class.forName(className, false, ProviderKinds.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
