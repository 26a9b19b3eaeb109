package com.soldanor.adapter.loader;

import com.soldanor.init.ConfigException;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A configuration source that also has shared models: adapters declared once, in files of
 * their own, and bound by reference into several adapter sets.
 */
public interface ModelConfigurationSource extends ConfigurationSource {

    List<File> listMetadataFiles(File dir);

    List<Element> getModelElements(Document doc);

    /** The model's metadata adapter, with no name. */
    ModelSpec readMetadataSpec(Element model) throws ConfigException;

    /** The model's data adapter, named as the model. */
    ModelSpec readDataSpec(Element model) throws ConfigException;

    /** The references to shared models in an adapter set. */
    Set<ModelSpec> readSharedBindings(Element adapterSet) throws ConfigException;

    /** The name of the model that a reference names. */
    String getModelId(ModelSpec reference);
}
