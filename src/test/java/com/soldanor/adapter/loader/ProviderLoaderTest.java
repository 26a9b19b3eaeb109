/*
 * Checks that the provider loader, given a temporary adapters root, mounts the example set
 * compiled from the project folder and the default set. A set naming a missing class is kept
 * unmounted with its failure, and a malformed descriptor is left out. The example's CLOCK listener
 * is then subscribed to check that it delivers a snapshot and closes the item on unsubscribe.
 */
package com.soldanor.adapter.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.core.Environment;
import com.soldanor.dispatch.ItemState;
import com.soldanor.init.Logger;
import com.soldanor.metadata.bridge.MountPoint;
import com.soldanor.registry.Session;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProviderLoaderTest {

    @TempDir
    Path adapters;

    @AfterEach
    void clearRoots() {
        // Resetting the roots after each test keeps the temporary folder from reaching other tests
        // that read Environment.
        Environment.setRoots(null, null);
    }

    /** The README's example set, compiled into its folder as the README says. */
    static void copyExample(Path adapters) throws Exception {
        Path example = Files.createDirectories(adapters.resolve("example"));
        for (String file : new String[] {"adapters.xml", "ExampleDataProvider.java"}) {
            // The source path is relative to the working directory, so the test must run from the
            // folder that holds adapters/example.
            Files.copy(Path.of("adapters/example", file), example.resolve(file));
        }
        // Compiles the provider into the set's folder against the test's own class path; any
        // status but 0 fails the test before loading starts.
        int status = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", example.toString(),
                "-cp", System.getProperty("java.class.path"), example.resolve("ExampleDataProvider.java").toString());
        assertEquals(0, status);
    }

    @Test
    void mountsTheExampleAndDefaultSetsAndLeavesOutBrokenOnes() throws Exception {
        copyExample(adapters);
        Files.writeString(Files.createDirectories(adapters.resolve("missing")).resolve("adapters.xml"),
                "<adapter_set id=\"MISSING\"><data_provider class=\"NoSuchProvider\"/></adapter_set>");
        // The data_provider tag is never closed, so this descriptor is not well-formed XML.
        Files.writeString(Files.createDirectories(adapters.resolve("malformed")).resolve("adapters.xml"),
                "<adapter_set id=\"BAD\"><data_provider class=\"X\"></adapter_set>");
        Environment.setRoots(null, adapters.toFile());

        ProviderLoader loader = new ProviderLoader(new Session(), null, Logger.getLogger("test.loader"));
        loader.loadConfiguration();
        Map<String, MountPoint> tables = loader.getTables();

        // the default set is named by a hidden (blank) name
        assertTrue(tables.get("").isMounted());
        assertTrue(tables.get("").containsTable(""));
        assertFalse(tables.containsKey("BAD"));
        MountPoint missing = tables.get("MISSING");
        assertFalse(missing.isMounted());
        assertTrue(missing.getFailure().contains("NoSuchProvider"), missing.getFailure());

        MountPoint example = tables.get("EXAMPLE");
        assertTrue(example.isMounted());
        assertNotNull(example.getMetadataListener().getWrapper());
        DataListener clock = example.getDataListeners().get("CLOCK");
        ItemState item = clock.subscribe("item1");
        // Polls up to 100 times at 20 ms, about two seconds, for the snapshot to arrive.
        for (int i = 0; i < 100 && !item.isSnapshotComplete(); i++) {
            Thread.sleep(20);
        }
        assertTrue(item.isSnapshotComplete());
        assertEquals("item1", item.getValues().get("item"));
        assertEquals("0", item.getValues().get("count"));
        clock.unsubscribe("item1");
        assertTrue(item.isClosed());
    }
}
