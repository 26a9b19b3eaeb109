package com.soldanor.client;

import com.soldanor.metadata.bridge.AdapterSetContext;
import com.soldanor.metadata.bridge.ItemPolicy;
import com.soldanor.registry.SharedService;
import com.soldanor.session.bind.SessionServices;
import com.soldanor.session.bind.SessionTable;
import com.soldanor.subscription.ItemDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * What a create request asks for: the session descriptor (user, the id the session will have, its
 * adapter set), the request id and the further parameters.
 */
public class BindRequest {

    private final Map<String, String> params;
    private final ItemDescriptor descriptor;

    BindRequest(Map<String, String> params) {
        this.params = params;
        String adapterSet = params.get(ClientStream.ADAPTER_SET);
        SessionTable sessions = SharedService.getInstance(SessionServices.class).engine;
        this.descriptor = new ItemDescriptor(params.get(ClientStream.USER), new ItemPolicy(SessionTable.newId(), true, true),
            new AdapterSetContext(adapterSet, sessions.providerOf(adapterSet)));
    }

    public ItemDescriptor getDescriptor() {
        return descriptor;
    }

    public String getRequestId() {
        return params.get(ClientStream.REQUEST_ID);
    }

    /** All the parameters of the request, for the metadata adapter. */
    public Map<String, String> getExtraParams() {
        return new HashMap<>(params);
    }
}
