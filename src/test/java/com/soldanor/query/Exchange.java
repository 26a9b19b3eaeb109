package com.soldanor.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.soldanor.init.Config;
import com.soldanor.io.request.Context;
import com.soldanor.registry.Session;
import com.soldanor.registry.SharedService;

/** Sends raw request bytes through {@link RequestLayer#serve} and gives back the raw answer. */
final class Exchange {

    /** Writes a configuration naming the pages folder and a body limit of 100 chars, and loads it. */
    static Path configure(Path folder) throws IOException {
        Path pages = Files.createDirectories(folder.resolve("pages"));
        Files.writeString(folder.resolve("server.conf"), "http.pages=pages\nhttp.max_body=100\n");
        Config.load(folder.resolve("server.conf").toFile());
        SharedService.configure(new Session(), com.soldanor.init.Logger.getLogger("test"));
        return pages;
    }

    static String exchange(String request) throws IOException {
        return exchange(request.getBytes(StandardCharsets.ISO_8859_1));
    }

    static String exchange(byte[] request) throws IOException {
        Context listener = new Context();
        listener.label = "test";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // the bytes arrive a few at a time, as from a network
        ByteArrayInputStream in = new ByteArrayInputStream(request) {
            @Override
            public synchronized int read(byte[] bytes, int offset, int length) {
                return super.read(bytes, offset, Math.min(length, 7));
            }
        };
        RequestLayer.serve(in, out, listener, new InetSocketAddress("127.0.0.1", 40000));
        return out.toString(StandardCharsets.UTF_8);
    }

    static void write(Path pages, String name, String text) throws IOException {
        Path file = pages.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private Exchange() {
    }
}
