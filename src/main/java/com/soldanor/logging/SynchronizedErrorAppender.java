package com.soldanor.logging;

import com.soldanor.logback_bridge.BridgeEvent;
import com.soldanor.logback_bridge.MyLevel;

class SynchronizedErrorAppender extends LevelAppender
{
    final SmartSubscriptionProvider host;

    public SynchronizedErrorAppender(SmartSubscriptionProvider host,Object target,boolean denyEvictions)
    {
        super(host,target,denyEvictions);
        this.host = host;
    }

    @Override
    synchronized public void onLoggingEvent(BridgeEvent event)
    {
        if(event.getLevel() == MyLevel.ERROR)
        {
            append(event);
        }

    }

}
