package com.soldanor.logging;

import com.soldanor.logback_bridge.BridgeEvent;

class CatchAllAppender extends LevelAppender
{
    final SmartSubscriptionProvider host;

    public CatchAllAppender(SmartSubscriptionProvider host,Object target,boolean denyEvictions)
    {
        super(host,target, denyEvictions);
        this.host = host;
    }

    @Override
    public void onLoggingEvent(BridgeEvent event)
    {
        append(event);
    }

}
