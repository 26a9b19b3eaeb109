/*
 * Names each adapter method that has an older form, giving it an index, the Java method name and a
 * compatibility mode, all read through the static accessors.
 */
package com.soldanor.metadata.bridge;

/** The metadata adapter methods that have forms other than the current one. */
public enum ProviderMethod {

    /**
     * Index 0; ProviderBindings binds the form without the session to this constant.
     */
    GET_ALLOWED_BUFFER_SIZE(0, "getAllowedBufferSize", CompatibilityMode.OLD_VERSION);

    private final int index;
    private final String methodName;
    private final CompatibilityMode compatibility;

    ProviderMethod(int index, String methodName, CompatibilityMode compatibility) {
        this.index = index;
        this.methodName = methodName;
        this.compatibility = compatibility;
    }

    public static int index(ProviderMethod method) {
        return method.index;
    }

    public static String methodName(ProviderMethod method) {
        return method.methodName;
    }

    public static CompatibilityMode compatibility(ProviderMethod method) {
        return method.compatibility;
    }
}
