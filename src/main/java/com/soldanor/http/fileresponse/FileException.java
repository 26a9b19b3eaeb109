package com.soldanor.http.fileresponse;

/**
 * Thrown when a requested resource is to be found at another location, to which the
 * client is redirected.
 */
public class FileException extends Exception {

    private final String location;

    public FileException(String location) {
        super(location);
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
