package com.soldanor.kext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.adapter.loader.ProviderLoader;
import com.soldanor.adapters.DefaultDataProvider;
import com.soldanor.core.Environment;
import com.soldanor.init.ClientSettings;
import com.soldanor.init.Logger;
import com.soldanor.kext.providers.KextAdapterConfInfo;
import com.soldanor.kext.providers.KextProviderConfHelper;
import com.soldanor.registry.KextHolder;
import com.soldanor.registry.Session;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class KextServicesTest {

    /** A data adapter on the server's class path, so that an extension may name it. */
    public static class Feed extends DefaultDataProvider {
        public Feed() {
            super("FEED");
        }
    }

    @TempDir
    Path adapters;

    @AfterEach
    void reset() {
        KextHolder.instance = null;
        Environment.setRoots(null, null);
    }

    @Test
    void addsLoggingConfigurationAndHandsOutLoggers() throws Exception {
        KextLoggingServices.addConfiguration(
                "<configuration><logger name=\"kext.sample\" level=\"ERROR\"/></configuration>");
        KextLogger logger = KextLoggingServices.getLogger("kext.sample");
        assertTrue(logger.isErrorEnabled());
        assertFalse(logger.isWarnEnabled());
        assertThrows(Exception.class, () -> KextLoggingServices.addConfiguration("<configuration><logger"));
    }

    @Test
    void multiplexerRunsEachSequenceInOrderWithTheExtensionLoader() throws Exception {
        ClassLoader extension = new URLClassLoader(new URL[0]);
        KextMultiplexer<String> multiplexer = KextThreadingServices.createMultiplexer("kext", 2, 4, extension,
                KextLoggingServices.getLogger("kext.sample"));
        List<Integer> order = new Vector<>();
        CountDownLatch done = new CountDownLatch(50);
        for (int i = 0; i < 50; i++) {
            int n = i;
            multiplexer.execute("seq", () -> {
                assertEquals(extension, Thread.currentThread().getContextClassLoader());
                order.add(n);
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 50; i++) {
            assertEquals(i, order.get(i));
        }
    }

    @Test
    void loaderTakesTheExtensionsAdapterSetsAndFallsBackToFilesOnNull() throws Exception {
        File descriptor = adapters.resolve("kext.xml").toFile();
        Files.writeString(descriptor.toPath(), "<adapter_set id=\"KEXT\"/>");
        Files.writeString(Files.createDirectories(adapters.resolve("files")).resolve("adapters.xml"),
                "<adapter_set id=\"FILES\"><data_provider class=\"" + Feed.class.getName() + "\"/></adapter_set>");
        Environment.setRoots(null, adapters.toFile());

        KextHolder.instance = new KextHolder();
        ProviderLoader fromFiles = new ProviderLoader(new Session(), null, Logger.getLogger("test.kext"));
        fromFiles.loadConfiguration();
        assertTrue(fromFiles.getTables().get("FILES").isMounted());
        assertFalse(fromFiles.getTables().containsKey("KEXT"));

        KextHolder.instance = new KextHolder() {
            @Override
            public KextProviderConfHelper getProviderConfHelper(ClientSettings conf, KextLogger logger) {
                return new KextProviderConfHelper() {
                    public List<File> listDescriptors() {
                        return List.of(descriptor);
                    }

                    public List<KextAdapterConfInfo> getDataAdapters(Element adapterSet) {
                        return List.of(new KextAdapterConfInfo("FEED", Feed.class.getName(), adapterSet));
                    }
                };
            }
        };
        ProviderLoader fromExtension = new ProviderLoader(new Session(), null, Logger.getLogger("test.kext"));
        fromExtension.loadConfiguration();
        assertTrue(fromExtension.getTables().get("KEXT").isMounted());
        assertTrue(fromExtension.getTables().get("KEXT").containsTable("FEED"));
        assertFalse(fromExtension.getTables().containsKey("FILES"));
    }
}
