package com.soldanor.mpn;

import com.soldanor.limits.ClientLimits;

/** The operator's control of mobile push notifications: the devices served at most. */
public class MpnController {

    /** The devices allowed: the licence's grant, lowered by the operator's cap if set. */
    public Integer getMaxDevices() {
        return ClientLimits.deviceLimits().getMaxMPNDevices();
    }

    /** Caps the devices served; the cap cannot raise what the licence grants. */
    public void setMaxDevices(Integer max) {
        ClientLimits.setDeviceCap(max);
    }
}
