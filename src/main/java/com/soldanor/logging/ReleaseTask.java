package com.soldanor.logging;

public class ReleaseTask
{

    private Object target;
    final SmartSubscriptionProvider host;

    public ReleaseTask(SmartSubscriptionProvider host,Object target)
    {
        this.host = host;
        this.target = target;
    }

    public void dispose()
    {
        EditionInfoPublisher.sendClientLibs(SmartSubscriptionProvider.listenerOf(this.host),this.target);
    }

    public void publish(String hv,String fv,String cv)
    {
        EditionInfoPublisher.sendFeatureDetails(SmartSubscriptionProvider.listenerOf(this.host),this.target,hv,fv,cv);
    }

}
