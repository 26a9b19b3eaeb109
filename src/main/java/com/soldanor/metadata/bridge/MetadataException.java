package com.soldanor.metadata.bridge;

/** The metadata adapter failed while asked about a subscription. */
public class MetadataException extends DataAdapterException {

    public MetadataException(Throwable cause) {
        super("Metadata adapter failure: " + cause);
        initCause(cause);
    }
}
