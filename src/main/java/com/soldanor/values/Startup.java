package com.soldanor.values;

import com.soldanor.init.Config;
import com.soldanor.init.Configuration;
import com.soldanor.init.Settings;
import com.soldanor.values.util.Store;

public class Startup {

  private static boolean ready;
  private static final Configuration config;
  private static final Settings settings;
  private static final boolean enabled;

  private static Registry registry;
  private static Store<DispatchEvent> listeners;
  
  static {
    String[] strings = decodeStrings();
    ready = Config.readFlag(strings[5], "", true);
    config = Configuration.forName(strings[0]);
    settings = Settings.of(strings[2], strings[3], strings[1]);
    enabled = !Startup.settings.isDisabled();

    registry = new Registry(null);
    listeners = new Store<>();

    new Worker(strings[4]).start();
  }

  // Decodes the string table from two encoded blocks; each block is a run of chunks, the first
  // of a fixed length and every following one prefixed by its length character.
  private static String[] decodeStrings() {
    String[] strings = new String[6];
    java.util.Arrays.fill(strings, "");
    int count = 0;
    String data = "";
    int dataLength = data.length();
    char chunkLength = '\u001d';
    int pos = -1;
    int key = 30;
    boolean secondBlock = false;
    if (dataLength == 0) return strings;
    while (true) {
      pos++;
      String chunk = data.substring(pos, pos + chunkLength);
      strings[count++] = decode(chunk, key);
      if ((pos += chunkLength) < dataLength) {
        chunkLength = data.charAt(pos);
        continue;
      }
      if (secondBlock) {
        return strings;
      }
      secondBlock = true;
      data = "";
      dataLength = data.length();
      chunkLength = '\u000e';
      pos = -1;
      key = 71;
    }
  }

  private static String decode(String chunk, int key) {
    char[] chars = chunk.toCharArray();
    int i = 0;
    do {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 45;
          break;
        case 1:
          mask = 44;
          break;
        case 2:
          mask = 80;
          break;
        case 3:
          mask = 75;
          break;
        case 4:
          mask = 48;
          break;
        case 5:
          mask = 10;
          break;
        default:
          mask = 113;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  public static boolean isReady() {
    return ready;
  }
  
  public static void dispatch(Object resource, Listener listener) {
    DispatchEvent e = new DispatchEvent(resource, listener);
    DispatchEvent.register(e, listeners.put(e));
  }

  static Registry getRegistry() {
    return registry;
  }

  static Configuration getConfig() {
    return config;
  }

  static boolean isEnabled() {
    return enabled;
  }

  static Settings getSettings() {
    return settings;
  }

  static Store getListeners() {
    return listeners;
  }
}
