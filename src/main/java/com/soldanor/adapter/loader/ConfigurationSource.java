package com.soldanor.adapter.loader;

import com.soldanor.init.ConfigException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Where the adapter loader finds the adapter set descriptors and how it reads them. */
public interface ConfigurationSource {

    /** True when the adapters are loaded from the folders of their adapter sets. */
    boolean isFileBased();

    /** The descriptors to load; dir is the adapters folder named by the configuration, or null. */
    List<File> listDescriptors(File dir) throws IOException, ConfigException;

    /** The adapter set elements of a descriptor. */
    List<Element> getItemElements(Document doc);

    /** The adapter set's name (in name) and its metadata adapter. */
    ModelSpec readModel(Element adapterSet) throws ConfigException;

    /** The data adapters of the adapter set. */
    Set<ModelSpec> readBindings(Element adapterSet) throws ConfigException;
}
