package com.soldanor.init;

/** The server configuration under the name the acceptor reads it by; see {@link Config}. */
public class ConfigProperties extends Config {
}
