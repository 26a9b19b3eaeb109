package com.soldanor.jmx;

import com.soldanor.io.request.Context;

/** One listener of the server as its settings name it. */
public class ServerSocket implements ServerSocketMBean {

    private final Context context;

    public ServerSocket(Context context) {
        this.context = context;
    }

    @Override
    public String getServerName() {
        return context.name;
    }

    @Override
    public Integer getLocalPort() {
        return context.port;
    }

    /** The address listened on; null when the listener takes every interface. */
    @Override
    public String getLocalInterface() {
        return context.host;
    }

    @Override
    public Boolean getIsSSL() {
        return context.secure;
    }
}
