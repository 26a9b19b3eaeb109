package com.soldanor.metadata.bridge;

/**
 * The other forms of metadata adapter methods that the server still calls when an adapter
 * implements them instead of the current form (see {@link MetadataBinder}).
 */
interface ProviderBindings {

    /** The form without the session, before sessions were passed to the adapter. */
    @BindTo(ProviderMethod.GET_ALLOWED_BUFFER_SIZE)
    int getAllowedBufferSize(String user, String item);
}
