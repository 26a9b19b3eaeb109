/*
 * Creates a shared service under a name built in the static initializer. Its constructor then
 * calls subscribe for the session services, subscription settings and monitor service classes.
 */
package com.soldanor.buffer2;

import com.soldanor.io.request.MonitorService;
import com.soldanor.session.SubscriptionSettings;
import com.soldanor.session.bind.SessionServices;
import com.soldanor.registry.Environment;
import com.soldanor.registry.SharedService;

public
class ProtocolRegistry extends SharedService
{
    private static final String name;
    
    public ProtocolRegistry() throws Environment
    {
        // The name is a final static set by the static block, which runs before any instance
        // exists, so super receives the finished value.
        super(name);
        subscribe(SessionServices.class);
        subscribe(SubscriptionSettings.class);
        subscribe(SessionServices.class);
        subscribe(MonitorService.class);
    }
    
    static
    {
        // the name is stored XOR-encoded
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length)
        {
            int key;
            switch (i % 7)
            {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 100;
                    break;
                case 4:
                    key = 59;
                    break;
                case 5:
                    key = 38;
                    break;
                default:
                    key = 69;
                    break;
            }
            // Each character is XORed with 5 combined with one of seven keys, chosen by position
            // modulo 7; the resulting string is interned.
            chars[i] = (char) (chars[i] ^ (5 ^ key));
            i++;
        }
        name = new String(chars).intern();
    }
}
