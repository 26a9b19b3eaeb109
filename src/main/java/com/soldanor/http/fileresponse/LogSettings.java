package com.soldanor.http.fileresponse;

import com.soldanor.registry.Environment;
import com.soldanor.registry.SharedService;

/**
 * The shared settings of the static file responders' logging.
 */
public class LogSettings extends SharedService {

    /** Whether the log configuration is watched for changes; it is not. */
    public boolean watchEnabled;

    public LogSettings() throws Environment {
        super(LogSettings.class.getName());
    }
}
