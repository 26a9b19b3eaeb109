package com.soldanor.registry;

import com.soldanor.init.ClientSettings;
import com.soldanor.init.ConnectionListener;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Base of a licence client: it holds the client settings, picks the licence endpoint to use
 * and logs the names of the properties each answer carries.
 */
public abstract class SessionBase {

    protected final ClientSettings preferences;

    protected final String name;

    private Endpoint selected;

    protected SessionBase(ClientSettings preferences, String name) {
        this.preferences = preferences;
        this.name = name;
    }

    /**
     * Checks the licence with the licence server (requestMode 0 at start, more than 0 for a
     * renewal) and applies what it grants to the session.
     */
    public abstract void connect(String user, String adapter, int requestMode, ConnectionListener listener, Session session)
        throws GeneralSecurityException, IOException, SessionException;

    /** Selects the first available endpoint of the list; none if the list has none. */
    protected void resolveEndpoints(ArrayList<Endpoint> endpoints, ConnectionListener listener) {
        selected = null;
        for (Endpoint endpoint : endpoints) {
            if (endpoint != null) {
                selected = endpoint;
                return;
            }
        }
        listener.error("No licence endpoint available");
    }

    protected Endpoint getSelectedEndpoint() {
        return selected;
    }

    /** Logs (at debug level) the names of the properties of the answer just received. */
    protected void applyProperties(Properties properties) {
        if (Sessions.getLogger().isDebugEnabled()) {
            Sessions.getLogger().debug("Licence answer properties: " + properties.stringPropertyNames());
        }
    }
}
