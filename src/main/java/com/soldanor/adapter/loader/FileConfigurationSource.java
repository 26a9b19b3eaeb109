/*
 * Reads adapter set descriptors from the sub-folders of an adapters folder. listDescriptors parses
 * each descriptor and checks it through readModel and readBindings. It keeps only the descriptors
 * that pass and whose set ids are unique across folders. Each descriptor holds one adapter set,
 * its root element. The static helpers adapterSets and model are also what KextConfigurationSource
 * reads its descriptors with.
 */
package com.soldanor.adapter.loader;

import com.soldanor.adapters.DefaultMetadataProvider;
import com.soldanor.core.Environment;
import com.soldanor.init.ConfigException;
import com.soldanor.init.Logger;
import com.soldanor.init.XmlUtils;
import com.soldanor.registry.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The adapter sets of the adapters folder: each sub-folder that holds an {@value #DESCRIPTOR}
 * file is one adapter set, with its classes and jar files beside the descriptor:
 * <pre>
 * &lt;adapter_set id="NAME"&gt;
 *   &lt;metadata_provider class="..." classpath="lib/a.jar lib/b"/&gt;   (optional)
 *   &lt;data_provider name="NAME" class="..." classpath="..."/&gt;       (one or more)
 * &lt;/adapter_set&gt;
 * </pre>
 * Without a metadata provider the set uses the server's default one; a data provider without a
 * name is named {@value #DEFAULT_NAME}. A folder whose descriptor cannot be read is left out
 * with a logged error, and the other sets are loaded.
 */
public class FileConfigurationSource implements ConfigurationSource {

    public static final String DESCRIPTOR = "adapters.xml";
    public static final String DEFAULT_NAME = "DEFAULT";

    private final Logger logger;

    public FileConfigurationSource(Session session, Logger logger) {
        this.logger = logger;
    }

    @Override
    public boolean isFileBased() {
        return true;
    }

    /** The descriptors of the sub-folders of dir, or of the adapters folder set at start. */
    @Override
    public List<File> listDescriptors(File dir) throws IOException {
        // An explicit dir takes precedence over the configured root; only when both are null is
        // the result empty, with a warning rather than an error.
        File base = dir != null ? dir : Environment.getConfigRoot();
        if (base == null) {
            logger.warn("No adapters folder is set: only the server's own adapters are loaded");
            return Collections.emptyList();
        }
        // listFiles gives null when base is not a readable folder, and that ends the whole listing
        // with an IOException, unlike a bad descriptor, which only drops its own folder.
        File[] folders = base.listFiles(File::isDirectory);
        if (folders == null) {
            throw new IOException("Adapters folder not found: " + base.getAbsolutePath());
        }
        // Sorting fixes the folder order, so when folders a and b both declare set X, a is listed
        // and b is logged as declaring it twice.
        Arrays.sort(folders);
        List<File> descriptors = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (File folder : folders) {
            File descriptor = new File(folder, DESCRIPTOR);
            if (!descriptor.isFile()) {
                continue;
            }
            try {
                Document doc = XmlUtils.parse(XmlUtils.open(descriptor), logger);
                for (Element adapterSet : getItemElements(doc)) {
                    String name = readModel(adapterSet).name;
                    // Called only for its checks (names, classes, at least one data provider); the
                    // returned set is dropped.
                    readBindings(adapterSet);
                    if (!names.add(name)) {
                        throw new ConfigException("adapter set " + name + " is declared twice");
                    }
                }
                // Reached only when every adapter set in the descriptor passed its checks.
                descriptors.add(descriptor);
            } catch (ConfigException e) {
                logger.error("Adapter set folder " + folder.getName() + " not loaded, its descriptor "
                        + descriptor.getAbsolutePath() + " is wrong: " + e.getMessage());
            }
        }
        return descriptors;
    }

    @Override
    public List<Element> getItemElements(Document doc) {
        return adapterSets(doc);
    }

    @Override
    public ModelSpec readModel(Element adapterSet) throws ConfigException {
        return model(adapterSet);
    }

    @Override
    public Set<ModelSpec> readBindings(Element adapterSet) throws ConfigException {
        Set<ModelSpec> adapters = new LinkedHashSet<>();
        Set<String> names = new HashSet<>();
        for (Element element : children(adapterSet, "data_provider")) {
            // getAttribute gives "" both for an empty and for a missing name, so both become
            // DEFAULT, and two unnamed data providers clash as duplicates.
            String name = element.getAttribute("name").isEmpty() ? DEFAULT_NAME : element.getAttribute("name");
            if (!names.add(name)) {
                throw new ConfigException("data provider " + name + " is declared twice");
            }
            // The LinkedHashSet keeps the data providers in declaration order.
            adapters.add(new ModelSpec(name, className(element), classpath(element)));
        }
        if (adapters.isEmpty()) {
            throw new ConfigException("no data_provider element");
        }
        return adapters;
    }

    /** True when the adapter set declares no metadata provider of its own. */
    public static boolean isPlain(Element adapterSet) {
        return children(adapterSet, "metadata_provider").isEmpty();
    }

    static List<Element> adapterSets(Document doc) {
        // The root element is taken as the only adapter set; model then checks that its tag is
        // adapter_set.
        return Collections.singletonList(doc.getDocumentElement());
    }

    static ModelSpec model(Element adapterSet) throws ConfigException {
        if (!adapterSet.getTagName().equals("adapter_set")) {
            throw new ConfigException("the root element is " + adapterSet.getTagName() + ", not adapter_set");
        }
        String id = adapterSet.getAttribute("id");
        if (id.isEmpty()) {
            throw new ConfigException("adapter_set has no id");
        }
        List<Element> metadata = children(adapterSet, "metadata_provider");
        if (metadata.size() > 1) {
            throw new ConfigException("more than one metadata_provider element");
        }
        if (metadata.isEmpty()) {
            // With no metadata_provider, the set uses the server's default metadata adapter with
            // no class path entries.
            return new ModelSpec(id, DefaultMetadataProvider.class.getName(), Collections.emptyList());
        }
        return new ModelSpec(id, className(metadata.get(0)), classpath(metadata.get(0)));
    }

    private static String className(Element element) throws ConfigException {
        // The value is trimmed, so a class attribute of only whitespace counts as missing.
        String name = element.getAttribute("class").trim();
        if (name.isEmpty()) {
            throw new ConfigException(element.getTagName() + " has no class");
        }
        return name;
    }

    private static List<String> classpath(Element element) {
        String entries = element.getAttribute("classpath").trim();
        // Splits on runs of whitespace after trimming, so "lib/a.jar  lib/b" gives [lib/a.jar,
        // lib/b]; an empty or missing attribute gives an empty list rather than [""].
        return entries.isEmpty() ? Collections.emptyList() : Arrays.asList(entries.split("\\s+"));
    }

    /**
     * Matches only direct child elements, by exact tag name; deeper elements and text nodes are
     * skipped.
     */
    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && ((Element) node).getTagName().equals(tag)) {
                found.add((Element) node);
            }
        }
        return found;
    }
}
