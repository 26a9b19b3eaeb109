package com.soldanor.adapter.loader;

import com.soldanor.init.ConfigException;
import com.soldanor.kext.providers.KextAdapterConfInfo;
import com.soldanor.kext.providers.KextProviderConfHelper;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The adapter sets that a server extension configures: it names the descriptors (in the format
 * of {@link FileConfigurationSource}) and the data adapters of each set. The adapters are not
 * loaded from folders, so their classes must be on the server's class path.
 */
public class KextConfigurationSource implements ConfigurationSource {

    private final KextProviderConfHelper helper;

    public KextConfigurationSource(KextProviderConfHelper helper) {
        this.helper = helper;
    }

    @Override
    public boolean isFileBased() {
        return false;
    }

    @Override
    public List<File> listDescriptors(File dir) throws ConfigException {
        return helper.listDescriptors();
    }

    @Override
    public List<Element> getItemElements(Document doc) {
        return FileConfigurationSource.adapterSets(doc);
    }

    @Override
    public ModelSpec readModel(Element adapterSet) throws ConfigException {
        return FileConfigurationSource.model(adapterSet);
    }

    @Override
    public Set<ModelSpec> readBindings(Element adapterSet) throws ConfigException {
        Set<ModelSpec> adapters = new LinkedHashSet<>();
        for (KextAdapterConfInfo info : helper.getDataAdapters(adapterSet)) {
            adapters.add(new ModelSpec(info.getId(), info.getClassName(), Collections.emptyList()));
        }
        return adapters;
    }
}
