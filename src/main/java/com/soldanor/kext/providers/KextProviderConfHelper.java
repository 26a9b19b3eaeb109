package com.soldanor.kext.providers;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Supplied by an extension that configures the adapter sets itself: it names the adapter set
 * descriptors and describes the data adapters of each one.
 */
public interface KextProviderConfHelper {

    /** The adapter set descriptor files, in the format of the server's own descriptors. */
    List<File> listDescriptors() throws KextConfigurationException;

    /** The data adapters of the adapter set that the element describes. */
    List<KextAdapterConfInfo> getDataAdapters(Element adapterSet) throws KextConfigurationException;
}
