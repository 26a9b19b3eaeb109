package com.soldanor.support.ssl;

import java.lang.reflect.Method;
import java.util.Map;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

/** The TLS parameters of one engine: protocols, cipher suites and other switches. */
public class ParameterSet {

    private final SSLEngine engine;

    public ParameterSet(SSLEngine engine) {
        this.engine = engine;
    }

    public void setProtocols(String[] protocols) {
        engine.setEnabledProtocols(protocols);
    }

    public void setCipherSuites(String[] cipherSuites) {
        engine.setEnabledCipherSuites(cipherSuites);
    }

    /**
     * Sets boolean switches of the engine's {@link SSLParameters} by name, as
     * "useCipherSuitesOrder" for {@code setUseCipherSuitesOrder}.
     * @throws NoSuchMethodException for a switch that cannot be set; its cause tells why
     */
    public void applyOptions(Map<String, Boolean> options) throws NoSuchMethodException {
        SSLParameters parameters = engine.getSSLParameters();
        for (Map.Entry<String, Boolean> option : options.entrySet()) {
            String name = option.getKey();
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            try {
                Method method = SSLParameters.class.getMethod(setter, boolean.class);
                method.invoke(parameters, option.getValue());
            } catch (ReflectiveOperationException | RuntimeException e) {
                NoSuchMethodException failure = new NoSuchMethodException(setter);
                failure.initCause(e);
                throw failure;
            }
        }
        engine.setSSLParameters(parameters);
    }
}
