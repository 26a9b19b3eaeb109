package com.soldanor.logging;

public class CloseTask
{

    private Object target;
    final SmartSubscriptionProvider host;

    public CloseTask(SmartSubscriptionProvider host,Object target)
    {
        this.host = host;
        this.target = target;
    }

    public void close()
    {
        EditionInfoPublisher.sendLicenseDetails(SmartSubscriptionProvider.listenerOf(this.host),this.target);
    }


}
