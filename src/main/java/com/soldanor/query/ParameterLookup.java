package com.soldanor.query;

import com.soldanor.values.Snapshot;

/**
 * Gives the value of a request parameter, or a default when the request lacks it.
 */
public interface ParameterLookup {

    Snapshot getParameterWithDefault(String name, String defaultValue);
}
