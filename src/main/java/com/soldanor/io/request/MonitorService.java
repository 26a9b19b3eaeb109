package com.soldanor.io.request;

import com.soldanor.registry.Environment;
import com.soldanor.registry.SharedService;

/** The shared service that the listeners hold while the server runs. */
public class MonitorService extends SharedService {

    public MonitorService() throws Environment {
        super("com.soldanor.net.monitor");
    }
}
