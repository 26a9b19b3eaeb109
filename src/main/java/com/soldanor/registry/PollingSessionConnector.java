package com.soldanor.registry;

import com.soldanor.control.ControlRequest;
import com.soldanor.init.ClientSettings;
import com.soldanor.init.ConnectionListener;
import com.soldanor.init.LogLevel;
import com.soldanor.limits.ClientLimits;
import com.soldanor.values.Snapshot;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class PollingSessionConnector extends SessionBase
{
  private String endpoint;
  private String adapterSet;
  private String userName;
  private String clientIdentity;
  private String password;
  private String deviceId;
  private String serverId;
  private int processorCount;
  private int timeoutSeconds = 30;
  private int retryCount;
  private final int maxRetries = 3;
  private ClientSettings settings;
  private boolean stopped;
  private boolean failed;

  public PollingSessionConnector(String serverEndpoint, String adapterName, String userPassword, ClientSettings preferences)
  {
    super(preferences, DS(9727, 26672));
    this.endpoint = serverEndpoint;
    this.adapterSet = adapterName;

    try {
      this.clientIdentity = preferences.getString(DS(9714, -12406));
    }
    catch (Exception e) {
      this.clientIdentity = "";
    }

    this.password = userPassword;

    this.processorCount = Runtime.getRuntime().availableProcessors();

    this.retryCount = 0;

    int optionTimeout = 0;

    if (preferences.has(DS(9725, -9942))) {
      try {
        optionTimeout = preferences.getInt(DS(9688, 27703));
      }
      catch (Exception e) {
        optionTimeout = 0;
      }

      if ((optionTimeout < 1) || (optionTimeout > 180))
        optionTimeout = 0;
    }
    if (optionTimeout != 0) this.timeoutSeconds = optionTimeout;

    this.settings = preferences;
    this.stopped = false;
    this.failed = false;
  }

  // Returns the endpoint descriptor up to its first blank
  private final Snapshot extractToken(Endpoint candidateServers)
  {
    Snapshot sessionID = candidateServers.getDescriptor();

    if (sessionID.indexOf(' ') == -1) {
      return sessionID;
    }
    return sessionID.substring(0, sessionID.indexOf(' '));
  }

  private String shortenAddress(String connectAddress)
  {
    int position = connectAddress.indexOf("");

    if (position > 9)
    {
      int nextPosition = connectAddress.substring(position + 1).indexOf("");
      if (nextPosition > 15) return connectAddress.substring(0, position + 3) + DS(9669, -4723) + connectAddress.substring(position + nextPosition - 2);

      return DS(9717, 21332);
    }

    return DS(9667, -1580);
  }

  private String buildSessionKey(boolean compareSessionIDs, boolean securePassword, Collection<String> adapterSetList)
  {
    String oldSessionID = Environment.getMarker();

    long maxServers = 0L;
    long maxMPN = 0L;

    this.processorCount = Runtime.getRuntime().availableProcessors();

    StringBuffer adapterSets = new StringBuffer();
    if (!compareSessionIDs) {
      // limits that cannot be read stay at 0
      try {
        maxServers = ClientLimits.sessionLimits().getMaxSessions().longValue();
      }
      catch (RuntimeException e)
      {
      }
      try {
        maxMPN = ClientLimits.deviceLimits().getMaxMPNDevices().longValue();
      }
      catch (RuntimeException e)
      {
      }

      if (adapterSetList != null) {
        for (String adapterName : adapterSetList) {
          adapterSets.append(adapterName);

          adapterSets.append("");

          if (oldSessionID == null) {
            break;
          }
        }
      }
    }
    String composedKey = this.userName + "" + this.clientIdentity + "" + this.serverId + "" + this.deviceId + "" + this.password + "" + this.endpoint + "" + this.adapterSet + "" + this.processorCount + "" + maxServers + "" + maxMPN;

    if (compareSessionIDs) {
      composedKey = composedKey + DS(9712, 24670);
      if (oldSessionID == null)
        composedKey = composedKey + DS(9673, -13400);
    }
    else {
      composedKey = composedKey + DS(9673, -13400);
    }
    if (!adapterSets.toString().equalsIgnoreCase(""))
      composedKey = composedKey + adapterSets.toString() + "";
    return composedKey;
  }

  @Override
  public synchronized void connect(String user, String adapter, int requestMode, ConnectionListener eventListener, Session presentSession)
    throws GeneralSecurityException, IOException, SessionException
  {
    String encodedPassword = Environment.getMarker();

    if (this.stopped) {
      eventListener.error(DS(9709, 3101));
      return;
    }
    if (this.failed) {
      if (presentSession.getGraceMinutes() > 0)
      {
        eventListener.warn(DS(9711, -20671) + presentSession.getGraceMinutes() + DS(9706, 8654));
        if (encodedPassword != null) return;
      }
      eventListener.warn(DS(9679, -11865));

      return;
    }

    try
    {
      LogLevel errorLevel = requestMode == 0 ? LogLevel.INFO : LogLevel.DEBUG;

      ArrayList testServers = new ArrayList();
      testServers.add(Sessions.createEndpoint(DS(9695, -8469), 76526225L));
      testServers.add(Sessions.createEndpoint(DS(9700, 27779), 54502448L));
      testServers.add(Sessions.createEndpoint(DS(9692, 30045), 37709354L));

      ArrayList testCandidates = new ArrayList();

      for (Endpoint candidate : (ArrayList<Endpoint>) testServers)
      {
        if (candidate != null) testCandidates.add(candidate);

        if (encodedPassword == null) break;
      }
      resolveEndpoints(testServers, eventListener);

      Endpoint collectorEndpoint = getSelectedEndpoint();

      if (collectorEndpoint == null) return;

      this.userName = user;

      this.serverId = collectorEndpoint.getServerId().asString();

      this.deviceId = collectorEndpoint.getDeviceId().asString();

      String sessionKey = buildSessionKey(requestMode == 0, false, presentSession.getAdapterSets());

      eventListener.info(DS(9718, -30154) + shortenAddress(sessionKey));

      ControlRequest connectRequest = new ControlRequest();

      boolean sslEnabled = true;

      boolean connected = false;

      do
      {
        try {
          long startTime = System.currentTimeMillis();

          int i = ++this.retryCount; eventListener.info(DS(9674, -3165) + i + DS(9720, 23725)); String response = connectRequest.send(sessionKey, this.timeoutSeconds, eventListener, this.settings, sslEnabled, requestMode == 0);

          if (response != null)
          {
            if (response.startsWith(DS(9671, -12727)))
            {
              this.retryCount = 0;
              connected = true;
              ByteArrayInputStream bis = new ByteArrayInputStream(response.substring(3).getBytes());

              Properties properties = new Properties();
              properties.load(bis);
              applyProperties(properties);

              String requestID = extractToken(collectorEndpoint).asString();

              if (requestMode == 0)
              {
                presentSession.initialize(properties);

                if (!Sessions.tokensMatch(presentSession.getToken(), requestID)) {
                  throw new SessionException(DS(9697, -29773));
                }
              }
              String sessionCreationDate = properties.getProperty(DS(9680, -5423));
              if (sessionCreationDate.equals(DS(9675, -18310))) {
                sessionCreationDate = null;
                properties.remove(DS(9680, -5423));
              }

              if (sessionCreationDate != null)
              {
                SimpleDateFormat rfc822dateFormat = new SimpleDateFormat(DS(9664, 7111));

                Date controlDate = null;
                try
                {
                  controlDate = rfc822dateFormat.parse(sessionCreationDate);
                }
                catch (ParseException e) {
                  throw new SessionException(DS(9710, -20919));
                }

                if (controlDate.before(new Date())) {
                  throw new SessionException(DS(9693, 32327));
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());

                calendar.add(5, 10);

                if (controlDate.after(calendar.getTime())) {
                  if (requestMode % 4 == 0) {
                    Sessions.getLogger().warn(DS(9690, -6009) + controlDate);
                    if (encodedPassword == null)
                      Sessions.getLogger().error(DS(9701, 12772) + controlDate);
                  }
                }
                else if (requestMode % 2 == 0) {
                  Sessions.getLogger().error(DS(9701, 12772) + controlDate);
                }

              }

              if (requestMode == 0)
              {
                Sessions.getLogger().log(errorLevel, DS(9677, -6404));
                if (encodedPassword == null)
                  Sessions.getLogger().log(errorLevel, DS(9705, -27616));
              }
              else
              {
                Sessions.getLogger().log(errorLevel, DS(9705, -27616));
              }

              Sessions.getLogger().log(errorLevel, DS(9704, 1250) + collectorEndpoint.getDeviceId().asString());

              Sessions.getLogger().log(errorLevel, DS(9708, -19576) + adapter);

              Sessions.getLogger().log(errorLevel, DS(9724, 6282) + this.endpoint);

              Sessions.getLogger().log(errorLevel, DS(9719, 8284) + this.userName);

              String sessionID = properties.getProperty(DS(9689, -30230));

              if (sessionID != null) {
                Sessions.getLogger().log(errorLevel, DS(9696, 21536) + sessionID);
                if (encodedPassword == null)
                  Sessions.getLogger().log(errorLevel, DS(9722, 9369));
              }
              else {
                Sessions.getLogger().log(errorLevel, DS(9722, 9369));
              }
              boolean closeAfterRetries = presentSession.acceptId(sessionID);

              if (requestMode > 0)
              {
                presentSession.reset();

                presentSession.loadProperties(properties);

                boolean sessionChanged = presentSession.applySessionLimits(properties, Sessions.getLogger(), closeAfterRetries);

                boolean hasServerClaim = presentSession.applyServerLimits(properties, Sessions.getLogger(), sessionChanged);

                boolean hasAdapterNameClaim = presentSession.applyAdapterLimits(properties, Sessions.getLogger(), hasServerClaim);

                boolean hasMPNClaim = presentSession.applyMpnLimits(Sessions.getLogger(), hasAdapterNameClaim);

                boolean hasSubscriptionClaim = presentSession.applySubscriptionLimits(Sessions.getLogger(), hasMPNClaim);

                presentSession.commit();

                if (!Sessions.tokensMatch(presentSession.getToken(), requestID)) {
                  throw new SessionException(DS(9698, -9475));
                }
                if (hasSubscriptionClaim) presentSession.notifyChange();
              }
              if (encodedPassword != null) continue;
            }

            if (response.startsWith(DS(9721, -12108))) {
              eventListener.fatal(response);
              throw new SessionException(DS(9716, 30222));
            }
            if (response.startsWith(DS(9665, -8923))) {
              Thread.sleep(3000L, 50);
              if (encodedPassword != null) continue;
            }
            Sessions.getLogger().fatal(DS(9713, 9280));
            throw new SessionException(DS(9666, 14816));
          }

          // no response: check the time left and schedule the next attempt
          if (requestMode <= 0) {
            sslEnabled = !sslEnabled;
          }
          else {
            eventListener.info(DS(9691, 26631) + presentSession.getGraceMinutes());

            if (presentSession.getGraceMinutes() >= 0) {
              int minutes;
              int toggleMinutes;
              if ((presentSession.getGraceMinutes() == 0) && (encodedPassword != null)) {
                minutes = 45;
                toggleMinutes = 30;
              }
              else {
                minutes = presentSession.getGraceMinutes();
                if (minutes > 30) {
                  toggleMinutes = minutes - 15;
                  if (encodedPassword == null) toggleMinutes = 5;
                }
                else {
                  toggleMinutes = 5;
                }
              }

              if (this.retryCount * this.timeoutSeconds > minutes * 60) {
                Sessions.getLogger().fatal(DS(9726, 13409));
                throw new SessionException(DS(9668, 23466));
              }
              int remainingMinutes = (minutes * 60 - this.retryCount * this.timeoutSeconds) / 60 + 1;

              if (remainingMinutes > 1) {
                Sessions.getLogger().fatal(DS(9681, -27509) + remainingMinutes + DS(9699, -18175));
                if (encodedPassword == null)
                  Sessions.getLogger().fatal(DS(9676, 2655));
              }
              else {
                Sessions.getLogger().fatal(DS(9676, 2655));
              }
              if (this.retryCount * this.timeoutSeconds > toggleMinutes * 60) {
                sslEnabled = !sslEnabled;
                if (encodedPassword == null)
                  sslEnabled = !sslEnabled;
              }
            }
          }
          eventListener.warn(DS(9715, -22117) + this.timeoutSeconds + DS(9723, -18923));

          long ellapsedTime = (System.currentTimeMillis() - startTime) / 1000L;

          if (ellapsedTime >= this.timeoutSeconds) {
            Thread.sleep(500L, 50);
            if (encodedPassword != null) continue;
          }
          eventListener.info(DS(9670, -7592) + ellapsedTime);
          Thread.sleep((this.timeoutSeconds - ellapsedTime) * 1000L, 50);
        }
        catch (InterruptedException e)
        {
          eventListener.info(DS(9678, 13613) + e.getMessage());

          if (encodedPassword == null) {
            return;
          }
        }
      }
      while (!connected);
    }
    catch (SessionException controlException)
    {
      if ((requestMode > 0) && (presentSession.getGraceMinutes() < 0)) {
        eventListener.error(DS(9672, -3526) + this.userName);

        this.failed = true;

        if (encodedPassword != null) return;
      }

      if ((requestMode > 0) && (presentSession.getGraceMinutes() > 45)
          && !controlException.getMessage().startsWith(DS(9694, -11289)))
      {
        eventListener.fatal(DS(9707, -13620) + presentSession.getGraceMinutes() + DS(9702, 8092));

        this.failed = true;
        throw new SessionRetryException(controlException.getMessage());
      }
      throw controlException;
    }
  }

  public synchronized void connectAsync(ConnectionListener eventListener)
  {
    String sessionKey = buildSessionKey(false, true, null);

    ClientSettings settings = this.settings;

    eventListener.warn(DS(9703, -28902) + shortenAddress(sessionKey));

    Semaphore synchronizer = new Semaphore(0);

    ConnectionTask connector = new ConnectionTask(this, sessionKey, eventListener, settings, synchronizer);

    new Thread(connector).start();
    try
    {
      synchronizer.tryAcquire(5500L, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e)
    {
    }
    this.stopped = true;
  }

  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  // Unpacks the string table from its chunked, XOR-masked form
  static {
    String[] strings = new String[58];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char chunkLength = '+';
    int offset = -1;
    int key = 52;
    boolean lastPart = false;
    while (dataLength > 0) {
      offset++;
      char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0: mask = 125; break;
          case 1: mask = 6; break;
          case 2: mask = 15; break;
          case 3: mask = 72; break;
          case 4: mask = 57; break;
          case 5: mask = 92; break;
          default: mask = 114; break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      strings[count++] = new String(chars).intern();
      if ((offset += chunkLength) < dataLength) {
        chunkLength = data.charAt(offset);
        continue;
      }
      if (lastPart) {
        break;
      }
      data = "";
      dataLength = "".length();
      chunkLength = '\b';
      offset = -1;
      key = 51;
      lastPart = true;
    }
    encodedStrings = strings;
    decodedStrings = new String[58];
    java.util.Arrays.fill(decodedStrings, "");
  }

  // Decodes the table entry selected by id on first use and caches it
  private static String DS(int id, int seed)
  {
    int slot = (id ^ 0x25e8) & 0xffff;
    if (decodedStrings[slot] == null) {
      char[] chars = encodedStrings[slot].toCharArray();
      int start;
      switch (chars[0] & 0xff) {
        case 0: start = 164; break;
        case 1: start = 54; break;
        case 2: start = 215; break;
        case 3: start = 110; break;
        case 4: start = 226; break;
        case 5: start = 52; break;
        case 6: start = 132; break;
        case 7: start = 3; break;
        case 8: start = 183; break;
        case 9: start = 209; break;
        case 10: start = 197; break;
        case 11: start = 156; break;
        case 12: start = 238; break;
        case 13: start = 84; break;
        case 14: start = 45; break;
        case 15: start = 203; break;
        case 16: start = 38; break;
        case 17: start = 106; break;
        case 18: start = 63; break;
        case 19: start = 131; break;
        case 20: start = 89; break;
        case 21: start = 0; break;
        case 22: start = 204; break;
        case 23: start = 246; break;
        case 24: start = 66; break;
        case 25: start = 135; break;
        case 26: start = 239; break;
        case 27: start = 125; break;
        case 28: start = 199; break;
        case 29: start = 152; break;
        case 30: start = 147; break;
        case 31: start = 155; break;
        case 32: start = 94; break;
        case 33: start = 169; break;
        case 34: start = 46; break;
        case 35: start = 153; break;
        case 36: start = 40; break;
        case 37: start = 171; break;
        case 38: start = 64; break;
        case 39: start = 72; break;
        case 40: start = 121; break;
        case 41: start = 57; break;
        case 42: start = 97; break;
        case 43: start = 90; break;
        case 44: start = 82; break;
        case 45: start = 214; break;
        case 46: start = 151; break;
        case 47: start = 254; break;
        case 48: start = 177; break;
        case 49: start = 140; break;
        case 50: start = 48; break;
        case 51: start = 4; break;
        case 52: start = 187; break;
        case 53: start = 60; break;
        case 54: start = 118; break;
        case 55: start = 108; break;
        case 56: start = 231; break;
        case 57: start = 42; break;
        case 58: start = 7; break;
        case 59: start = 100; break;
        case 60: start = 232; break;
        case 61: start = 161; break;
        case 62: start = 248; break;
        case 63: start = 240; break;
        case 64: start = 212; break;
        case 65: start = 36; break;
        case 66: start = 55; break;
        case 67: start = 59; break;
        case 68: start = 32; break;
        case 69: start = 250; break;
        case 70: start = 56; break;
        case 71: start = 92; break;
        case 72: start = 213; break;
        case 73: start = 234; break;
        case 74: start = 44; break;
        case 75: start = 53; break;
        case 76: start = 196; break;
        case 77: start = 51; break;
        case 78: start = 221; break;
        case 79: start = 200; break;
        case 80: start = 86; break;
        case 81: start = 144; break;
        case 82: start = 9; break;
        case 83: start = 148; break;
        case 84: start = 167; break;
        case 85: start = 87; break;
        case 86: start = 205; break;
        case 87: start = 113; break;
        case 88: start = 184; break;
        case 89: start = 20; break;
        case 90: start = 236; break;
        case 91: start = 150; break;
        case 92: start = 29; break;
        case 93: start = 255; break;
        case 94: start = 166; break;
        case 95: start = 192; break;
        case 96: start = 189; break;
        case 97: start = 119; break;
        case 98: start = 12; break;
        case 99: start = 190; break;
        case 100: start = 138; break;
        case 101: start = 173; break;
        case 102: start = 176; break;
        case 103: start = 133; break;
        case 104: start = 202; break;
        case 105: start = 216; break;
        case 106: start = 252; break;
        case 107: start = 195; break;
        case 108: start = 18; break;
        case 109: start = 191; break;
        case 110: start = 102; break;
        case 111: start = 41; break;
        case 112: start = 83; break;
        case 113: start = 235; break;
        case 114: start = 124; break;
        case 115: start = 69; break;
        case 116: start = 120; break;
        case 117: start = 127; break;
        case 118: start = 116; break;
        case 119: start = 26; break;
        case 120: start = 25; break;
        case 121: start = 47; break;
        case 122: start = 35; break;
        case 123: start = 91; break;
        case 124: start = 117; break;
        case 125: start = 19; break;
        case 126: start = 134; break;
        case 127: start = 208; break;
        case 128: start = 128; break;
        case 129: start = 123; break;
        case 130: start = 145; break;
        case 131: start = 76; break;
        case 132: start = 179; break;
        case 133: start = 112; break;
        case 134: start = 141; break;
        case 135: start = 142; break;
        case 136: start = 222; break;
        case 137: start = 225; break;
        case 138: start = 188; break;
        case 139: start = 107; break;
        case 140: start = 31; break;
        case 141: start = 157; break;
        case 142: start = 15; break;
        case 143: start = 210; break;
        case 144: start = 227; break;
        case 145: start = 109; break;
        case 146: start = 149; break;
        case 147: start = 33; break;
        case 148: start = 168; break;
        case 149: start = 17; break;
        case 150: start = 23; break;
        case 151: start = 136; break;
        case 152: start = 224; break;
        case 153: start = 99; break;
        case 154: start = 96; break;
        case 155: start = 218; break;
        case 156: start = 160; break;
        case 157: start = 1; break;
        case 158: start = 122; break;
        case 159: start = 233; break;
        case 160: start = 129; break;
        case 161: start = 115; break;
        case 162: start = 162; break;
        case 163: start = 37; break;
        case 164: start = 172; break;
        case 165: start = 81; break;
        case 166: start = 43; break;
        case 167: start = 217; break;
        case 168: start = 229; break;
        case 169: start = 5; break;
        case 170: start = 2; break;
        case 171: start = 223; break;
        case 172: start = 11; break;
        case 173: start = 198; break;
        case 174: start = 230; break;
        case 175: start = 154; break;
        case 176: start = 78; break;
        case 177: start = 68; break;
        case 178: start = 80; break;
        case 179: start = 30; break;
        case 180: start = 65; break;
        case 181: start = 251; break;
        case 182: start = 114; break;
        case 183: start = 219; break;
        case 184: start = 146; break;
        case 185: start = 244; break;
        case 186: start = 98; break;
        case 187: start = 50; break;
        case 188: start = 211; break;
        case 189: start = 21; break;
        case 190: start = 6; break;
        case 191: start = 34; break;
        case 192: start = 126; break;
        case 193: start = 27; break;
        case 194: start = 175; break;
        case 195: start = 186; break;
        case 196: start = 178; break;
        case 197: start = 237; break;
        case 198: start = 24; break;
        case 199: start = 101; break;
        case 200: start = 220; break;
        case 201: start = 249; break;
        case 202: start = 73; break;
        case 203: start = 159; break;
        case 204: start = 165; break;
        case 205: start = 105; break;
        case 206: start = 70; break;
        case 207: start = 163; break;
        case 208: start = 74; break;
        case 209: start = 170; break;
        case 210: start = 206; break;
        case 211: start = 28; break;
        case 212: start = 111; break;
        case 213: start = 247; break;
        case 214: start = 193; break;
        case 215: start = 67; break;
        case 216: start = 201; break;
        case 217: start = 137; break;
        case 218: start = 253; break;
        case 219: start = 88; break;
        case 220: start = 181; break;
        case 221: start = 194; break;
        case 222: start = 104; break;
        case 223: start = 10; break;
        case 224: start = 228; break;
        case 225: start = 8; break;
        case 226: start = 241; break;
        case 227: start = 58; break;
        case 228: start = 93; break;
        case 229: start = 242; break;
        case 230: start = 143; break;
        case 231: start = 103; break;
        case 232: start = 185; break;
        case 233: start = 79; break;
        case 234: start = 16; break;
        case 235: start = 243; break;
        case 236: start = 14; break;
        case 237: start = 158; break;
        case 238: start = 95; break;
        case 239: start = 77; break;
        case 240: start = 49; break;
        case 241: start = 207; break;
        case 242: start = 180; break;
        case 243: start = 61; break;
        case 244: start = 75; break;
        case 245: start = 85; break;
        case 246: start = 130; break;
        case 247: start = 13; break;
        case 248: start = 139; break;
        case 249: start = 71; break;
        case 250: start = 174; break;
        case 251: start = 39; break;
        case 252: start = 182; break;
        case 253: start = 22; break;
        case 254: start = 245; break;
        default: start = 62; break;
      }
      int evenKey = (seed & 0xff) - start;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((seed & 0xffff) >>> 8) - start;
      if (oddKey < 0) {
        oddKey += 256;
      }
      for (int index = 0; index < chars.length; index++) {
        if (index % 2 == 0) {
          chars[index] = (char) (chars[index] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[index]) & 0xff;
        }
        else {
          chars[index] = (char) (chars[index] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[index]) & 0xff;
        }
      }
      decodedStrings[slot] = new String(chars).intern();
    }
    return decodedStrings[slot];
  }
}
