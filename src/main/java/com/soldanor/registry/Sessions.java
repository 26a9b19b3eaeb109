package com.soldanor.registry;

import com.soldanor.init.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Helpers of the licence client: endpoints, token comparison and the licence log. */
public class Sessions {

    private static final Logger LOGGER = Logger.getLogger("com.soldanor.licence");

    private Sessions() {
    }

    /** The built-in endpoint of the given descriptor and id, seen from this machine. */
    public static Endpoint createEndpoint(String descriptor, long id) {
        String deviceId;
        try {
            deviceId = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            deviceId = "";
        }
        return new Endpoint(descriptor, id, deviceId);
    }

    /** True only when both tokens are present, not empty and equal. */
    public static boolean tokensMatch(String token, String expected) {
        if (token == null || expected == null || token.isEmpty() || expected.isEmpty()) {
            return false;
        }
        return MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
