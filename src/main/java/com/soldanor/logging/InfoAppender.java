package com.soldanor.logging;

import com.soldanor.logback_bridge.BridgeEvent;
import com.soldanor.logback_bridge.MyLevel;

class InfoAppender extends LevelAppender
{
    final SmartSubscriptionProvider host;

    public InfoAppender(SmartSubscriptionProvider host,Object target,boolean denyEvictions)
    {
        super(host,target,denyEvictions);
        this.host = host;
    }

    @Override
    public void onLoggingEvent(BridgeEvent event)
    {
        if(event.getLevel() == MyLevel.INFO)
        {
            append(event);
        }
    }

}
