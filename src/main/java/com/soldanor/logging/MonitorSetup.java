package com.soldanor.logging;

import com.soldanor.init.IntervalSetting;
import com.soldanor.kext.monitor.KextMonitorFactory;
import com.soldanor.limits.ClientLimits;
import com.soldanor.options.ServerOptions;

public class MonitorSetup
{
    private static final IntervalSetting textConfig;
    private static final IntervalSetting tabConfig;
    private MonitorSetup()
    {

    }

    private static int levelFor(IntervalSetting config)
    {
        if (config.isSecond())
        {
            return 1;
        }
        else if (config.isTenSeconds())
        {
            return 10;
        }
        else if (config.isMinute())
        {
            return 60;
        }
        else if (config.isImmediate())
        {
            return 0;
        }

        return -1;
    }

    public static void registerCollectors()
    {
        int textLevel = levelFor(textConfig);
        int tabLevel = levelFor(tabConfig);
        boolean useTimestamp = ServerOptions.useTimestamps();
        KextMonitorFactory factory = null;

        if (com.soldanor.registry.KextHolder.instance != null)
        {
            factory = com.soldanor.registry.KextHolder.instance.getMonitorFactory();
        }

        if (textLevel >= 0)
        {
            TextCollector textDumpCollector = null;

            if (factory != null)
            {
                textDumpCollector = factory.createTextCollector(useTimestamp);
            }

            if (textDumpCollector == null)
            {
                textDumpCollector = new TextCollector(useTimestamp);
            }

            ClientLimits.register(textDumpCollector);
        }

        if (tabLevel >= 0)
        {
            TabCollector tab = null;

            if (factory != null)
            {
                tab = factory.createTabCollector(useTimestamp);
            }

            if (tab == null)
            {
                tab = new TabCollector(useTimestamp);
            }

            ClientLimits.register(tab);
        }

    }

    static int getLevel(IntervalSetting config)
    {
        return levelFor(config);
    }

    static IntervalSetting getTextConfig()
    {
        return textConfig;
    }

    static IntervalSetting getTabConfig()
    {
        return tabConfig;
    }

    // Decodes the two setting names from the packed string.
    static
    {
        String[] names = new String[2];
        java.util.Arrays.fill(names, "");
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0018';
        int offset = -1;
        outer:
        while (packedLength > 0)
        {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            boolean decodeNext = chars.length <= 1;
            while (true)
            {
                if (decodeNext)
                {
                    int key;
                    switch (index % 7)
                    {
                        case 0:
                        {
                            key = 52;
                            break;
                        }

                        case 1:
                        {
                            key = 66;
                            break;
                        }

                        case 2:
                        {
                            key = 94;
                            break;
                        }

                        case 3:
                        {
                            key = 44;
                            break;
                        }

                        case 4:
                        {
                            key = 10;
                            break;
                        }

                        case 5:
                        {
                            key = 99;
                            break;
                        }

                        default:
                        {
                            key = 97;
                            break;
                        }
                    }

                    chars[index] = (char)(chars[index] ^ (62 ^ key));
                    index++;
                    decodeNext = false;
                    continue;
                }

                if (chars.length <= index)
                {
                    names[count++] = new String(chars).intern();
                    if ((offset += chunkLength) < packedLength)
                    {
                        chunkLength = packed.charAt(offset);
                        break;
                    }
                    break outer;
                }

                decodeNext = true;
            }
        }

        textConfig = IntervalSetting.parse(names[0]);
        tabConfig = IntervalSetting.parse(names[1]);
    }
}
