/*
 * Loads provider configuration at startup. It picks a configuration source, builds class-loader
 * watchers, registers the default and internal adapters, and reads model and item descriptor XML
 * files into mount points and adapter bindings, then builds the metadata table and mounts
 * everything. loadConfiguration drives the whole sequence. The tables and models maps are the
 * shared state: each registration step fills them, and later steps check them for duplicate names
 * or look up shared adapters in them. Model files must load before item descriptors, because items
 * attach shared models by id and item names may not clash with model names.
 */
package com.soldanor.adapter.loader;

import com.soldanor.adapters.DefaultDataProvider;
import com.soldanor.adapters.DefaultMetadataProvider;
import com.soldanor.core.Environment;
import com.soldanor.init.Config;
import com.soldanor.init.ConfigException;
import com.soldanor.init.Logger;
import com.soldanor.init.XmlUtils;
import com.soldanor.interfaces.data.DataProvider;
import com.soldanor.interfaces.data.DataProviderException;
import com.soldanor.interfaces.metadata.MetadataProvider;
import com.soldanor.interfaces.metadata.MetadataProviderException;
import com.soldanor.internal.InternalAdapterException;
import com.soldanor.internal.InternalAdapters;
import com.soldanor.kext.KextLogger;
import com.soldanor.kext.KextLoggingServices;
import com.soldanor.kext.providers.KextProviderConfHelper;
import com.soldanor.registry.KextHolder;
import com.soldanor.registry.Session;
import com.soldanor.metadata.bridge.AdapterBinding;
import com.soldanor.metadata.bridge.BindingException;
import com.soldanor.metadata.bridge.DataKey;
import com.soldanor.metadata.bridge.MetadataKey;
import com.soldanor.metadata.bridge.MountException;
import com.soldanor.metadata.bridge.MountPoint;
import com.soldanor.metadata.bridge.ProviderKinds;
import com.soldanor.values.session.TransportBase;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProviderLoader extends AbstractLoader
{

    /**
     * Configuration source chosen once in the constructor; its isFileBased result is cached in
     * fileBased.
     */
    private final ConfigurationSource    provider;

    private final Logger                    logger;

    /**
     * Cached from provider; every dereference of fileWatcher happens only where this flag is true,
     * directly or through an assertion.
     */
    private final boolean                                   fileBased;

    /**
     * Root watcher for provider jars; null when the source is not file-based, and the parent of
     * every per-item watcher created for non-built-in kinds.
     */
    private final ProviderClassLoader                                  fileWatcher;

    /**
     * Parent of per-item system watchers for built-in kinds; it wraps the JVM system class loader.
     */
    private final ProviderClassLoader                                  systemWatcher;

    /**
     * Parent of per-item watchers for built-in kinds; it is rooted at the environment's config
     * root.
     */
    private final ProviderClassLoader                                  configWatcher;

    /**
     * Mount points keyed by item name, holding the default entries plus one per descriptor item;
     * getTables hands out this same map.
     */
    private final Map<String, MountPoint>                     tables;

    /**
     * Adapter bindings keyed by adapter or model name; shared items look bindings up here by id,
     * so the same binding object can be bound into several items.
     */
    private final Map<String, AdapterBinding> models;

    // masks applied while splitting the encoded string blocks
    private static final int[] SEGMENT_MASKS = { 121, 100, 126, 81, 77, 85, 77 };

    // per-string shift, selected by the first character of the encoded string
    private static final int[] SHIFTS = {
        245, 162, 26, 115, 228, 63, 197, 37, 137, 39, 126, 156, 88, 152, 133, 124,
        102, 153, 201, 123, 103, 65, 251, 163, 83, 190, 2, 198, 172, 199, 50, 166,
        59, 120, 56, 57, 175, 22, 151, 93, 254, 169, 64, 188, 189, 121, 97, 149,
        125, 135, 206, 60, 24, 4, 75, 14, 19, 67, 243, 177, 89, 232, 249, 108,
        27, 28, 157, 99, 213, 15, 158, 7, 98, 46, 132, 54, 87, 23, 141, 16,
        241, 68, 219, 70, 186, 38, 47, 3, 159, 165, 95, 181, 229, 117, 53, 233,
        187, 119, 202, 96, 247, 105, 143, 40, 1, 31, 21, 239, 109, 20, 218, 155,
        72, 61, 134, 74, 69, 179, 255, 253, 84, 85, 35, 30, 242, 18, 180, 204,
        33, 209, 215, 94, 146, 82, 66, 78, 139, 144, 13, 196, 174, 122, 217, 207,
        44, 90, 34, 140, 235, 148, 250, 211, 230, 221, 170, 183, 118, 91, 223, 178,
        195, 160, 92, 17, 81, 76, 49, 191, 147, 238, 51, 216, 236, 25, 62, 129,
        111, 48, 128, 224, 173, 212, 182, 205, 73, 192, 100, 45, 208, 55, 244, 9,
        29, 185, 58, 127, 130, 32, 114, 193, 104, 79, 154, 107, 80, 142, 227, 167,
        220, 222, 150, 225, 194, 42, 112, 184, 86, 252, 101, 113, 110, 8, 210, 116,
        12, 145, 138, 237, 0, 77, 168, 71, 161, 246, 10, 234, 214, 176, 203, 5,
        231, 41, 136, 131, 164, 106, 171, 226, 240, 36, 43, 200, 248, 11, 52, 6
    };

    /**
     * Indexed by (id ^ 0x13f5) & 0xffff in decode, so each id passed to decode must map into
     * 0..61.
     */
    private static final String[] encodedStrings;

    /**
     * Per-index cache for decode, parallel to encodedStrings; a filled slot is returned without
     * decoding again.
     */
    private static final String[] decodedStrings;

    static
    {
        // split the encoded blocks into length-prefixed segments
        String[] strings = new String[62];
        // Index of the next free slot in strings, and so the number of segments decoded so far.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int segmentLength = 7;
        // Starts at -1 because the pre-increment in substring moves it to 0 for the first segment.
        int position = -1;
        int mask = 8;
        boolean lastBlock = false;
        while (dataLength > 0)
        {
            // With position -1 and length 7, ++position makes this substring(0, 7), since the
            // first argument is evaluated before the second. After the += 7 below, position is 7
            // and points at the char that holds the next segment's length.
            String segment = data.substring(++position, position + segmentLength);
            strings[count++] = decodeSegment(segment, mask);
            // A length char remains, so its char code becomes the next segment length; the next
            // ++position then skips past that length char.
            if ((position += segmentLength) < dataLength)
            {
                segmentLength = data.charAt(position);
                continue;
            }
            // Each block runs until its data is used up; the second block ends the loop instead of
            // switching again.
            if (lastBlock)
            {
                break;
            }
            // Switches to the second block, whose first segment length is the char '3' (code 51)
            // and whose mask is 108.
            data = "";
            dataLength = data.length();
            segmentLength = '3';
            position = -1;
            mask = 108;
            lastBlock = true;
        }
        encodedStrings = strings;
        decodedStrings = new String[62];
        java.util.Arrays.fill(decodedStrings, "");
    }

    /**
     * Uses an extension-provided configuration helper when an extension holder instance exists and
     * returns a helper, and otherwise falls back to file configuration. It then builds the root
     * watchers that later steps parent per-item watchers on.
     */
    public ProviderLoader( Session session, TransportBase transport,
            Logger logger)
    {
        super( session, transport, logger);
        this.tables = new HashMap<String, MountPoint>();
        this.models = new HashMap<String, AdapterBinding>();

        this.logger = logger;
        KextProviderConfHelper kextConfHelper = null;
        if ( KextHolder.instance != null)
        {
            KextLogger kLogger = KextLoggingServices.getLogger(logger);
            kextConfHelper = KextHolder.instance.getProviderConfHelper(Config.getServerConf(),
                    kLogger);
        }
        if (kextConfHelper != null)
        {
            this.provider = new KextConfigurationSource( kextConfHelper);
        }
        else
        {
            this.provider = new FileConfigurationSource(
                    session, logger);
        }

        // fileWatcher is created only for file-based sources; the systemWatcher and configWatcher
        // are always created.
        this.fileBased = this.provider.isFileBased();
        if (this.fileBased)
        {
            this.fileWatcher = new ProviderClassLoader(
                    decode(5087, -25204), Environment.getProviderRoot());
        }
        else
        {
            this.fileWatcher = null;
        }
        this.systemWatcher = new ProviderClassLoader(
                decode(5076, 11911), ClassLoader.getSystemClassLoader());
        this.configWatcher = new ProviderClassLoader(
                decode(5093, 5270), Environment.getConfigRoot());
    }

    /**
     * Returns the live map, not a copy, so callers see and can change the loader's mount points.
     */
    public Map<String, MountPoint> getTables()
    {
        return this.tables;
    }

    public Map<String, AdapterBinding> getModels()
    {
        return this.models;
    }

    /**
     * Order matters. The provider directory must be on fileWatcher before descriptors load
     * classes, the default and internal adapters must exist before items reference them, and
     * metadata files must precede descriptors. On any Throwable, the catch logs every watcher's
     * entries and rethrows the same object, which the declared throws list allows through Java's
     * precise rethrow of an effectively final catch parameter.
     */
    public void loadConfiguration() throws LoaderException,
            MetadataProviderException, DataProviderException,
            ConfigException, IOException, MountException,
            BindingException
    {
        // Set to false only as the last statement of the try, so it separates a run that reached
        // the end from one that threw.
        boolean logFailure = true;
        try
        {

            // Adding the provider directory can fail only with a malformed URL; that failure is
            // logged and rethrown as a LoaderException without the cause attached.
            if ( this.fileBased)
            {
                File providerDir = Config.getFile(decode(5107, -509), decode(5091, -28290));
                try
                {
                    this.fileWatcher.addDirectory(providerDir);
                }
                catch (MalformedURLException e)
                {
                    this.logger.error(decode(5092, -25025), e);
                    throw new LoaderException(decode(5080, 2462));
                }
            }

            Metatable metadataTable = new Metatable();

            initMetadataProvider();
            // The internal adapter binding must be in models before any item is registered,
            // because registerItem looks it up under internalAdapterName.
            if ( InternalAdapters.isEnabled())
            {
                registerDefaultAdapter();
                initDefaultDataProvider();
            }

            this.logger.info(decode(5056, -13412));
            File metadataDir = Config.getDirectory(decode(5060, 2228), (File) null);
            List<File> descriptors = this.provider.listDescriptors(metadataDir);
            // Only a model-capable source has standalone metadata files; loading them first lets
            // descriptor items attach them as shared adapters and reject clashing names.
            if ( this.provider instanceof ModelConfigurationSource)
            {
                loadMetadataFiles( ( ( ModelConfigurationSource) this.provider)
                        .listMetadataFiles(metadataDir), metadataTable);
            }
            loadDescriptors( descriptors, metadataTable);

            this.finishLoading(metadataTable);

            logFailure = false;

        }
        catch ( Throwable e)
        {
            if ( this.logger.isInfoEnabled()){
                if ( !logFailure)
                {
                    this.logger.info(decode(5096, 14840));
                }
                else
                {
                    this.logger.info(decode(5085, 18872));
                }
                if ( this.fileBased)
                {
                    this.logger.info(decode(5063, -13097)
                            + this.fileWatcher.getDescription());
                    this.fileWatcher.logEntries(
                            this.logger, decode(5105, 2147));
                }
                if ( this.systemWatcher.hasEntries())
                {
                    this.logger.info(decode(5063, -13097)
                            + this.systemWatcher.getDescription());
                    this.systemWatcher.logEntries(
                            this.logger, decode(5105, 2147));
                }
                if ( this.configWatcher.hasEntries())
                {
                    this.logger.info(decode(5063, -13097)
                            + this.configWatcher.getDescription());
                    this.configWatcher.logEntries(
                            this.logger, decode(5105, 2147));
                }
                // The shared loader is logged whenever the source is file-based, even with no
                // entries, and otherwise only if it has entries.
                if ( this.fileBased || sharedLoader.hasEntries())
                {
                    this.logger.info(decode(5063, -13097)
                            + sharedLoader.getDescription());
                    sharedLoader.logEntries(this.logger, decode(5105, 2147));
                }
            }
            // Rethrows the original exception unchanged after the diagnostic logging.
            throw e;
        }
        // Success path: logs the same watcher diagnostics, with different messages for
        // fileWatcher, before the final info line.
        if ( this.logger.isInfoEnabled()){
            if ( !logFailure)
            {
                this.logger.info(decode(5059, 18626));
            }
            else
            {
                this.logger.info(decode(5078, 9850));
            }
            if ( this.fileBased)
            {
                this.logger.info(decode(5072, -30141)
                        + this.fileWatcher.getDescription());
                this.fileWatcher.logEntries(
                        this.logger, decode(5110, -12212));
            }
            if ( this.systemWatcher.hasEntries())
            {
                this.logger.info(decode(5063, -13097)
                        + this.systemWatcher.getDescription());
                this.systemWatcher.logEntries(
                        this.logger, decode(5105, 2147));
            }
            if ( this.configWatcher.hasEntries())
            {
                this.logger.info(decode(5063, -13097)
                        + this.configWatcher.getDescription());
                this.configWatcher.logEntries(
                        this.logger, decode(5105, 2147));
            }
            if ( this.fileBased || sharedLoader.hasEntries())
            {
                this.logger.info(decode(5063, -13097)
                        + sharedLoader.getDescription());
                sharedLoader.logEntries(this.logger, decode(5105, 2147));
            }
        }
        this.logger.info(decode(5062, 6389));
    }

    /**
     * Creates a MetadataProvider and DataProvider instance, executes the init method for each one and
     * then binds those instances to a default mount point.
     */
    private void initMetadataProvider() throws MetadataProviderException,
            DataProviderException, LoaderException
    {
        // Any RuntimeException or Error from creating, binding or initialising the providers is
        // logged and wrapped in a LoaderException. Checked provider exceptions from init propagate
        // unchanged.
        this.logger.info(decode(5069, -533));
        try
        {
            // prepare a table containing the default item
            MountPoint metaTable = new MountPoint( true);
            // load the Metadata Provider
            MetadataProvider metadataProvider = new DefaultMetadataProvider();
            final String name =  decode(5081, 10889);
            // The metadata listener is bound under this name before init runs, and the mount point
            // goes into tables only after both inits succeed, so a failed init leaves no default
            // entry.
            MetadataKey metaTableKey = MetadataKey.of(name);
            // bind the Metadata Provider to the default item
            metaTable.bindMetadata(
                    new MetadataListener(this, metadataProvider,
                            name, true),
                    metaTableKey);
            this.logger.info(decode(5088, -28765));
            // init the Metadata Provider
            metadataProvider.init( new HashMap<String, String>(), null);

            DataProvider dataProvider = new DefaultDataProvider(
                    decode(5090, 1027));
            final String itemName = decode(5109, -17462);
            // The data key is a child of the mount point's own key, so the default data provider
            // sits under the default metadata item.
            DataKey dataKey = DataKey.child( metaTable.getKey(), itemName);

            metaTable.bindData(new DataListener(this, dataProvider,
                    dataKey.toString(), dataMode),
                    dataKey);

            this.logger.info(decode(5101, -19531));

            // init the Data Provider
            dataProvider.init( null, null);

            // register the default item
            this.tables.put(name, metaTable);
        }
        catch ( RuntimeException e)
        {
            this.logger.error(decode(5083, 31162), e);
            throw new LoaderException(decode(5071, -24963),
                    e);
        }
        catch ( Error er)
        {
            this.logger.error(decode(5083, 31162), er);
            throw new LoaderException(decode(5071, -24963),
                    er);
        }
    }

    /**
     * Adds a mount point whose metadata listener has no provider and no data binding, and performs
     * no init. A later put under the same name in tables would replace it.
     */
    private void registerDefaultAdapter()
    {
        MountPoint metaTable = new MountPoint( true);
        final String name = decode(5077, 30161);
        MetadataKey metaTableKey = MetadataKey.of(name);
        metaTable.bindMetadata(new MetadataListener(this, null,
                name, true),
                metaTableKey);
        this.tables.put(name, metaTable);
    }

    /**
     * Creates a MetadataProvider and DataProvider instance, executes the init method for each one and
     * then binds those instances to a Data Adapter.
     */
    private void initDefaultDataProvider() throws MetadataProviderException,
            DataProviderException, LoaderException
    {
        // Builds both internal providers, initialises each before wrapping them in one
        // AdapterBinding, and stores it in models. InternalAdapterException gets its own log
        // message and is wrapped like the RuntimeException and Error cases.
        this.logger.info(decode(5074, -18000));
        try
        {
            // load the Metadata Provider
            MetadataProvider metadataProvider =
                 InternalAdapters.createMetadataProvider();
            final String adapterName =  internalAdapterName;
            MetadataListener metaListener = new MetadataListener(this, metadataProvider,
                    adapterName, false);
            this.logger.info(decode(5061, 2452));
            // init the Metadata Provider
            metadataProvider.init( new HashMap<String, String>(), null);

            // load the Data Provider
            DataProvider dataProvider =  InternalAdapters.createDataProvider();
            DataKey dataKey = DataKey.root(adapterName);
            DataListener dataListener = new DataListener(this, dataProvider,
                    dataKey.toString(), dataMode);
            this.logger.info(decode(5100, 30082));
            // init the Data Provider
            dataProvider.init( null, null);

            final AdapterBinding listeners = new AdapterBinding(
                    dataListener, metaListener, dataKey);

            // Only checked when assertions are enabled; a second call would otherwise silently
            // replace the existing binding.
            assert !models.containsKey( adapterName);
            this.models.put(adapterName, listeners);
        }
        catch (  InternalAdapterException e)
        {
            this.logger.error(decode(5111, -19101), e);
            throw new LoaderException(decode(5082, -5585),
                    e);
        }
        catch ( RuntimeException e)
        {
            this.logger.error(decode(5064, -32632), e);
            throw new LoaderException(decode(5104, -26488),
                    e);
        }
        catch ( Error er)
        {
            this.logger.error(decode(5064, -32632), er);
            throw new LoaderException(decode(5104, -26488),
                    er);
        }
    }

    /**
     * Stops at the first failing file. Names come from the data spec, so a model whose key name is
     * already in models raises a ConfigException, and RuntimeException or Error is wrapped after
     * logging the file's canonical path.
     */
    private void loadMetadataFiles( List<File> metadataFiles, Metatable metadataTable) throws ConfigException,
            IOException, LoaderException
    {
        // Called only when provider is a ModelConfigurationSource, so this cast holds.
        ModelConfigurationSource metadataProvider = ( ModelConfigurationSource) this.provider;
        for (File descriptor : metadataFiles)
        {
            this.logger.info(decode(5084, 12889) + descriptor.getAbsolutePath());

                try
                {
                    Document doc = XmlUtils.parse(XmlUtils.open(descriptor), this.logger);
                    List<Element> elements =  metadataProvider.getModelElements( doc);
                    for (Element el : elements)
                    {
                        ModelSpec model = metadataProvider.readMetadataSpec( el);
                        ModelSpec key = metadataProvider.readDataSpec( el);
                        if ( this.models.containsKey( key.name))
                        {
                            throw new ConfigException(
                                    decode(5116, -17448) + key.name);
                        }

                        // The metadata spec carries no name; createModel builds a named copy using
                        // the data spec's name.
                        assert model.name == null;
                        AdapterBinding listeners = this.createModel(metadataTable,
                                descriptor, model, key);
                        this.models.put( key.name, listeners);
                        this.logger.info(decode(5113, 13712) + key.name);
                    }
                }
                catch ( RuntimeException e)
                {
                    this.logger.error(decode(5099, 5080)
                            + descriptor.getCanonicalPath(),
                            e);
                    throw new LoaderException(decode(5095, 22262), e);
                }
                catch ( Error er)
                {
                    this.logger.error(decode(5099, 5080)
                            + descriptor.getCanonicalPath(),
                            er);
                    throw new LoaderException(decode(5095, 22262), er);
                }

        }
    }

    /**
     * Processes every element of every descriptor in list order and aborts on the first failure.
     * An item needs at least one regular or shared binding, and its name must be absent from both
     * tables (including the default entries) and models.
     */
    private void loadDescriptors( List<File> descriptors, Metatable metadataTable) throws ConfigException,
            IOException, LoaderException
    {
        for (File descriptor : descriptors)
        {
            this.logger.info(decode(5057, 27215) + descriptor.getAbsolutePath());

                try
                {
                    Document doc = XmlUtils.parse(XmlUtils.open(descriptor), this.logger);
                    List<Element> elements = this.provider.getItemElements( doc);
                    for (Element el : elements)
                    {
                        ModelSpec model = this.provider.readModel( el);
                        Set<ModelSpec> regular = this.provider.readBindings( el);
                        Set<ModelSpec> shared;
                        if ( this.provider instanceof ModelConfigurationSource)
                        {
                            shared = ( ( ModelConfigurationSource) this.provider).readSharedBindings( el);
                        }
                        else
                        {
                            // Non-model sources have no shared bindings, which also guarantees
                            // that attachSharedItem's cast is reached only for model sources.
                            shared = new HashSet<ModelSpec>();
                        }
                        // The plain flag is read with FileConfigurationSource's rule whatever the
                        // actual source type.
                        boolean plain = FileConfigurationSource.isPlain( el);
                        if ( regular.isEmpty() && shared.isEmpty())
                        {
                            throw new ConfigException(
                                    decode(5070, 7898) + model.name);
                        }

                        if ( this.tables.containsKey(model.name))
                        {
                            throw new ConfigException(
                                    decode(5119, 1618)
                                            + model.name);
                        }

                        if ( this.models.containsKey(model.name))
                        {
                            throw new ConfigException(decode(5103, -17328)
                                    + model.name
                                    + decode(5098, 28709));
                        }

                        ItemTable item = ItemTable.create(
                                model.name, metadataTable, plain);
                        // The mount point is put into tables only after registerItem succeeds, so
                        // a failed item leaves no entry.
                        registerItem(item, descriptor.getParentFile(), model, regular, shared);
                        this.tables.put(model.name, item.getMountPoint());
                        this.logger.info(decode(5106, 1443) + model.name);
                    }
                }
                catch ( RuntimeException e)
                {
                    this.logger.error(decode(5068, 26765)
                            + descriptor.getCanonicalPath(),
                            e);
                    throw new LoaderException(decode(5102, -14467), e);
                }
                catch ( Error er)
                {
                    this.logger.error(decode(5068, 26765)
                            + descriptor.getCanonicalPath(),
                            er);
                    throw new LoaderException(decode(5102, -14467), er);
                }

        }
    }

    /**
     * Warns when no mount point has content, which also happens when tables is empty. It then
     * builds the metadata table and mounts every table and every adapter binding, in that order.
     * HashMap iteration gives no fixed mount order within each loop.
     */
    private void finishLoading( Metatable metadataTable) throws LoaderException,
            MountException, BindingException
    {
        this.logger.info(decode(5118, 4219));
        boolean bucketsFound = false;
        for (MountPoint mountPoint : this.tables.values())
        {
            if ( !mountPoint.isEmpty())
            {
                bucketsFound = true;
                break;
            }
        }
        if ( !bucketsFound)
        {
            this.logger.warn(decode(5117, 11901));
        }
        try
        {
            metadataTable.build();
        }
        catch ( MetatableException e)
        {
            // The LoaderException carries only the cause, not the MetatableException itself; the
            // message is only logged.
            this.logger.error( e.getMessage(), e.getCause());
            throw new LoaderException(decode(5079, 26598), e.getCause());
        }
        for (MountPoint mountPoint : this.tables.values())
        {
            mountPoint.mount( this.logger);
        }
        for (AdapterBinding listener : this.models.values())
        {
            MountPoint.mountAdapter( listener, this.logger);
        }
    }

    /**
     * Built-in kinds get two child watchers, under configWatcher and systemWatcher. Other kinds
     * get one under fileWatcher and are allowed only for file-based sources; anything else is a
     * LoaderException. The item's directory is added to the watchers first, then its own metadata,
     * regular data bindings and shared adapters are bound.
     */
    private void registerItem( ItemTable item, File parent, ModelSpec model,
            Set<ModelSpec> regularElements, Set<ModelSpec> sharedElements) throws ConfigException,
            LoaderException
    {
        ProviderClassLoader itemWatcher;
        ProviderClassLoader itemSystemWatcher = null;
        if ( ProviderKinds.isBuiltIn( model.kind))
        {
            itemWatcher = new ProviderClassLoader(
                    model.name + decode(5073, 16296), this.configWatcher);
            itemSystemWatcher = new ProviderClassLoader(
                    model.name + decode(5089, -25181), this.systemWatcher);
        }
        else if ( this.fileBased)
        {
            itemWatcher = new ProviderClassLoader(
                    model.name + decode(5115, 2046), this.fileWatcher);
        }
        else
        {
            throw new LoaderException(decode(5094, -31074));
        }
        // bind files to watchers
        try
        {
            itemWatcher.addDirectory( parent);
            if ( itemSystemWatcher != null)
            {
                itemSystemWatcher.addDirectory( parent);
            }

            // With internal adapters enabled, the item's metadata classpath goes only on the main
            // watcher and an extended listener is bound; otherwise the classpath also goes on the
            // system watcher.
            if (  InternalAdapters.isEnabled())
            {
                bindFileItemsPlain(item, parent, itemWatcher, itemSystemWatcher, model);
            }
            else
            {
                this.bindFileItems(item, parent, itemWatcher, itemSystemWatcher, model);
            }

            for (ModelSpec element : regularElements)
            {
                this.subscribeItem(item, parent, itemWatcher, itemSystemWatcher,
                        element);
            }
            // Shared elements are bound after regular ones; set iteration order is unspecified
            // within each group.
            for (ModelSpec element : sharedElements)
            {
                this.attachSharedItem(item, element);
            }
        }
        catch ( MalformedURLException e)
        {
            this.logger.error(decode(5065, 31008) + model.name, e);
            throw new LoaderException(
                    decode(5086, -14570) + model.name);
        }
        // With internal adapters enabled, the internal binding created in initDefaultDataProvider
        // is bound into every item under metatableName. An item that already has a table of that
        // name is rejected.
        if (  InternalAdapters.isEnabled())
        {
            AdapterBinding metaProxy = this.models.get(  internalAdapterName);
            String metaTableName =  metatableName;
            assert metaProxy != null;
            if ( item.getMountPoint().containsTable(
                    metaTableName))
            {
                throw new ConfigException(decode(5108, 824)
                        + metaTableName
                        + decode(5058, 18553));
            }
            item.bindAdapter(metaTableName, metaProxy);
        }
    }

    /**
     * Creates one child watcher of fileWatcher for the model, holding the metadata file's
     * directory and the model classpath. The data-spec classpath is added after the metadata
     * listener is built, but to the same watcher, so both listeners share one loader. The returned
     * binding is keyed by a root data key of the data spec's name.
     */
    private AdapterBinding createModel( Metatable metadataTable, File metadataFile,
            ModelSpec model, ModelSpec key) throws ConfigException, MalformedURLException
    {
        assert this.fileBased;

        // This local shadows the field; the field is only its parent.
        ProviderClassLoader fileWatcher = new ProviderClassLoader(key.name + decode(5114, -12125),
                this.fileWatcher);

        File metafileParent = metadataFile.getParentFile();

        fileWatcher.addDirectory( metafileParent);
        ClasspathHelper.addEntries(model.classpath, metafileParent, fileWatcher);
        assert model.name == null;
        // Rebuilds the spec so the metadata listener sees the data spec's name with the metadata
        // spec's kind and classpath.
        model = new ModelSpec( key.name, model.kind,
                model.classpath);

        MetadataListener metaListener = new MetadataListener(this, model,
                metafileParent, fileWatcher, null, metadataTable);

        ClasspathHelper.addEntries(key.classpath, metafileParent, fileWatcher);

        DataKey dataKey = DataKey.root(key.name);
        DataListener dataListener = new DataListener(this, key,
                dataKey, metafileParent, fileWatcher, null, metadataTable);

        return new AdapterBinding(dataListener, metaListener, dataKey);
    }

    /**
     * Adds the model classpath to the item watcher and, for built-in kinds, also the system
     * watcher. It then binds a metadata listener under the model name using the item's metadata
     * context.
     */
    private void bindFileItems( ItemTable item, File parent,
            ProviderClassLoader fileWatcher, ProviderClassLoader systemWatcher, ModelSpec model) throws ConfigException,
            MalformedURLException
    {
        ClasspathHelper.addEntries(model.classpath, parent, fileWatcher);
        if ( systemWatcher != null)
        {
            ClasspathHelper.addEntries(model.classpath, parent, systemWatcher);
        }
        MetadataKey metaListenerKey = MetadataKey.of(model.name);
        item.bindMetadata(new MetadataListener(this, model,
                parent, fileWatcher, systemWatcher, item.getMetadataContext()), metaListenerKey);
    }

    /**
     * Same as bindFileItems except the classpath goes only on the main watcher and an
     * ExtendedMetadataListener is bound; the system watcher is still passed to the listener.
     */
    private void bindFileItemsPlain( ItemTable item, File parent,
            ProviderClassLoader fileWatcher, ProviderClassLoader systemWatcher, ModelSpec model) throws ConfigException,
            MalformedURLException
    {
        ClasspathHelper.addEntries(model.classpath, parent, fileWatcher);
        MetadataKey metaListenerKey = MetadataKey.of(model.name);
        item.bindMetadata(new ExtendedMetadataListener(this, model,
                parent, fileWatcher, systemWatcher, item.getMetadataContext()), metaListenerKey);
    }

    /**
     * Looks up the model id for the element and binds the existing binding from models under the
     * element's local name. The id must already be loaded from a metadata file, or a
     * ConfigException is raised.
     */
    private void attachSharedItem( ItemTable localItem, ModelSpec element) throws ConfigException
    {
        // Reached only with shared elements, which exist only for a ModelConfigurationSource, so
        // the cast holds.
        String id = ( ( ModelConfigurationSource) this.provider).getModelId( element);
        if ( !this.models.containsKey( id))
        {
            throw new ConfigException(
                    decode(5097, -30904) + id);
        }

        this.logger.info(decode(5075, -8430) + element.name
                + decode(5112, 13715) + id);

        AdapterBinding listeners = this.models.get( id);
        localItem.bindAdapter( element.name, listeners);
    }

    /**
     * Adds the element classpath to the watchers, then binds a DataListener whose key is a child
     * of the item's data key named after the element.
     */
    private void subscribeItem( ItemTable localItem, File parent,
            ProviderClassLoader fileWatcher, ProviderClassLoader systemWatcher, ModelSpec element) throws ConfigException,
            MalformedURLException
    {
        ClasspathHelper.addEntries(element.classpath, parent, fileWatcher);
        if ( systemWatcher != null)
        {
            ClasspathHelper.addEntries(element.classpath, parent, systemWatcher);
        }

        DataKey dataKey = DataKey.child( localItem.getDataKey(), element.name);

        localItem.bindData(new DataListener(this, element,
                dataKey, parent, fileWatcher, systemWatcher, localItem.getDataContext()), dataKey);
    }

    /**
     * Returns the live models map under a raw type, so callers read and write without generic type
     * checks.
     */
    static Map modelsOf( ProviderLoader loader)
    {
        return loader.models;
    }

    /**
     * XORs each char with mask ^ SEGMENT_MASKS[i % 7], cycling the seven masks, and interns the
     * result. The do-while touches index 0 before testing the bound, so the segment must be
     * non-empty. For example, with mask 8 the first char is XORed with 8 ^ 121 = 113.
     */
    private static String decodeSegment( String segment, int mask)
    {
        char[] chars = segment.toCharArray();
        int i = 0;
        do
        {
            chars[i] = (char) (chars[i] ^ (mask ^ SEGMENT_MASKS[i % 7]));
            i++;
        }
        while (i < chars.length);
        return new String(chars).intern();
    }

    // strings are kept encoded and decoded on first use
    private static String decode( int id, int seed)
    {
        // For id 5087 (0x13DF), 0x13DF ^ 0x13F5 = 0x2A, giving index 42.
        int index = (id ^ 0x13f5) & 0xffff;
        if (decodedStrings[index] == null)
        {
            char[] chars = encodedStrings[index].toCharArray();
            // SHIFTS has 256 entries, so any low byte of the first char indexes it.
            int shift = SHIFTS[chars[0] & 0xff];
            // The even key comes from the low byte of seed and the odd key from its second byte,
            // each minus the shift and wrapped into 0..255. For seed -25204 (0x9D8C in 16 bits),
            // the bytes are 140 and 157 before the shift is subtracted.
            int evenKey = (seed & 0xff) - shift;
            if (evenKey < 0)
            {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xffff) >>> 8) - shift;
            if (oddKey < 0)
            {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; i++)
            {
                if (i % 2 == 0)
                {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    // (k >>> 3 | k << 5) & 0xff rotates the 8-bit key right by 3 (1 becomes 32)
                    // and then XORs in the just-decoded char, so every later char depends on those
                    // before it at the same parity.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                }
                else
                {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            // Interned and cached, so repeat calls with the same id return the same instance
            // without redoing the loop.
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }

}
