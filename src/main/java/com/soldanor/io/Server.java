package com.soldanor.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.soldanor.values.Snapshot;

/**
 * The server product, as named in its pages and headers.
 */
public final class Server {

    /** This server. */
    public static final Server DEFAULT = new Server("Soldanor");

    private final String product;

    private Server(String product) {
        this.product = product;
    }

    /** The name, version and product token of the server. */
    public static final class ServerInfo {

        private static final String VERSION = readVersion();

        private ServerInfo() {
        }

        public static Snapshot name() {
            return Snapshot.of(DEFAULT.product);
        }

        /** The version of the build (soldanor-version.properties), or blank when unknown. */
        public static Snapshot version() {
            return Snapshot.of(VERSION);
        }

        /** The product token of the given server: its name alone. */
        public static Snapshot of(Server server) {
            return Snapshot.of(server.product);
        }

        private static String readVersion() {
            Properties properties = new Properties();
            try (InputStream in = Server.class.getResourceAsStream("/soldanor-version.properties")) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                return "";
            }
            return properties.getProperty("version", "");
        }
    }
}
