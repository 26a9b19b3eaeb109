package com.soldanor.logging;

import com.soldanor.logback_bridge.BridgeEvent;
import com.soldanor.logback_bridge.MyLevel;

class ErrorAppender extends LevelAppender
{
    final SmartSubscriptionProvider host;

    public ErrorAppender(SmartSubscriptionProvider host,Object target,boolean denyEvictions)
    {
        super(host,target,denyEvictions);
        this.host = host;
    }

    @Override
    public void onLoggingEvent(BridgeEvent event)
    {
        if(event.getLevel() == MyLevel.ERROR)
        {
            append(event);
        }

    }

}
