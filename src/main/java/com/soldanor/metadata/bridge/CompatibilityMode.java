package com.soldanor.metadata.bridge;

/** How a method form of {@link ProviderBindings} relates to the current metadata adapter API. */
public enum CompatibilityMode {
    /** An older form, with other parameters, of a method that the API now declares. */
    OLD_VERSION,
    /** A form with the parameters of an API method but another return type. */
    OLD_VERSION_SAME_ARGS
}
