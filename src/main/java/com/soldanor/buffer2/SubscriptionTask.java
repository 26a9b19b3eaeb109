/*
 * Runs as a context task for one update target. Handling casts the context to a String, asks
 * SequencedRequestSender for the next queued request under the owner's item key, and dispatches a
 * new UpdateTarget for it through the owner's task runner. It then marks the context done.
 */
package com.soldanor.buffer2;

import com.soldanor.util.text.ContextTask;

class SubscriptionTask extends ContextTask
{
    final UpdateTarget owner;
    
    SubscriptionTask(
              UpdateTarget owner,
            TableRequest objectContext)
    {
        super(objectContext);
        this.owner = owner;
    }

    public void sendUpdate(String line)
    {
        QueuedRequest request = SequencedRequestSender.accessDequeueNext(owner.ownerRef, UpdateTarget.getItemKey(owner));
        // With nothing queued, no dispatch happens, but done() still runs in both cases.
        if (request != null)
        {
            SequencedRequestSender.accessTaskRunner(owner.ownerRef).dispatch(new UpdateTarget(
                    owner.ownerRef, request.request, UpdateTarget.getItemKey(owner), request.urgent, defaultKey));
        }
        
        getContext().done();
    }

    @Override
    public void handle(Object context)
    {
        // A context that is not a String throws ClassCastException here.
        sendUpdate((String) context);
    }
    
    /**
     * Set once by the static block, which XORs each character with 10 combined with a
     * position-dependent key taken from a cycle of seven.
     */
    private static final String defaultKey;
    static
    {
        // the value is stored XOR-encoded
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            int key;
            switch (i % 7)
            {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 77;
                    break;
                case 4:
                    key = 17;
                    break;
                case 5:
                    key = 77;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (10 ^ key));
            i++;
        }
        defaultKey = new String(chars).intern();
    }
}
