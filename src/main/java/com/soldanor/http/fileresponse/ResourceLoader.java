package com.soldanor.http.fileresponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import com.soldanor.connection.Logger;
import com.soldanor.init.Config;
import com.soldanor.values.Snapshot;

/**
 * Finds the static pages: a request path names a file of the pages folder (setting
 * {@code http.pages}, by default {@code pages} beside the configuration); a folder stands
 * for its {@code index.html}.
 */
public final class ResourceLoader {

    private static final String INDEX = "index.html";

    private ResourceLoader() {
    }

    /** The pages folder. */
    static File pagesFolder() {
        return Config.getFile("http.pages", "pages");
    }

    /** The file the path names, a folder's index page, or null when there is none. */
    private static File locate(Snapshot path) {
        String name = path.asString();
        if (!name.startsWith("/") || name.contains("/../") || name.endsWith("/..") || name.contains("\\")) {
            return null;
        }
        File file = new File(pagesFolder(), name);
        if (file.isDirectory()) {
            file = new File(file, INDEX);
        }
        return file.isFile() ? file : null;
    }

    /** Opens the resource the path names, or gives null when there is none. */
    public static InputStream open(Snapshot path, Logger logger) throws IOException {
        File file = locate(path);
        return file == null ? null : new FileInputStream(file);
    }

    /**
     * The file the path names, or null when there is none.
     * @throws FileException for a folder named without the final '/': the location to use
     */
    public static File resolveFile(Snapshot path, Logger logger) throws FileException {
        String name = path.asString();
        if (!name.endsWith("/") && locate(path) != null && new File(pagesFolder(), name).isDirectory()) {
            throw new FileException(name + "/");
        }
        return locate(path);
    }

    /** The content type that the name's extension stands for. */
    public static String getContentType(Snapshot path) {
        String name = path.asString().toLowerCase(Locale.ENGLISH);
        if (name.endsWith("/") || name.endsWith(".html") || name.endsWith(".htm")) {
            return "text/html; charset=UTF-8";
        }
        if (name.endsWith(".css")) {
            return "text/css; charset=UTF-8";
        }
        if (name.endsWith(".js")) {
            return "application/javascript; charset=UTF-8";
        }
        if (name.endsWith(".txt")) {
            return "text/plain; charset=UTF-8";
        }
        if (name.endsWith(".json")) {
            return "application/json";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (name.endsWith(".gif")) {
            return "image/gif";
        }
        if (name.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (name.endsWith(".ico")) {
            return "image/x-icon";
        }
        return "application/octet-stream";
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }

    /** Opens the resource of that name on the class path, or gives null when there is none. */
    public static InputStream openResource(String name) {
        return ResourceLoader.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
    }
}
