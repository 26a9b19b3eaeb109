package com.soldanor.request;

import com.soldanor.subscription.ItemDescriptor;
import com.soldanor.subscription.Table;
import com.soldanor.subscription.TableSubscription;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.metadata.bridge.AdapterSetContext;
import com.soldanor.metadata.bridge.DataAdapterException;
import com.soldanor.metadata.bridge.MetadataException;
import com.soldanor.metadata.bridge.Context;
import com.soldanor.metadata.bridge.MetadataProviderRegistry;
import com.soldanor.query.RequestOptions;
import com.soldanor.query.Response;
import com.soldanor.request.errors.ConstraintException;
import com.soldanor.request.errors.RequestFormatException;
import com.soldanor.request.errors.SubscriptionException;
import com.soldanor.init.ServerException;
import com.soldanor.values.Snapshot;
import com.soldanor.p.text.Token;
import com.soldanor.values.session.TransportBase;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class SubscriptionRequest
{
  public static final String EMPTY;
  private final Snapshot session;
  private LinkedList<Table> items;
  private LinkedList<String> itemNames;
  private SubscriptionManager subscription;
  private Context metadata;
  private static AtomicInteger pendingCounter;
  // Encoded string table and the lazily decoded entries
  private static final String[] STRINGS;
  private static final String[] DECODED;

  static
  {
    // Unpacks the encoded string table from two packed tables with different keys
    String[] decoded = new String[58];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\t';
    int position = -1;
    int key = 27;
    boolean lastTable = false;
    while (packedLength > 0) {
      char[] chars = packed.substring(++position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0: mask = 103; break;
          case 1: mask = 80; break;
          case 2: mask = 44; break;
          case 3: mask = 24; break;
          case 4: mask = 18; break;
          case 5: mask = 110; break;
          default: mask = 101; break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((position += chunkLength) < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }
      if (lastTable) {
        break;
      }
      packed = "";
      packedLength = packed.length();
      chunkLength = '\b';
      position = -1;
      key = 62;
      lastTable = true;
    }
    STRINGS = decoded;
    DECODED = new String[58];
    java.util.Arrays.fill(DECODED, "");
    EMPTY = new String("");
    pendingCounter = new AtomicInteger(-1);
  }
  
  public static SubscriptionRequest create(AdapterSetContext privateContext, int tableId, Snapshot extraArguments, Snapshot params, String[] fields, int[] modeSpec, long[] itemIds, Snapshot formats, String[] serverItems, Snapshot metaConstraint, Snapshot itemConstraints, Boolean allowRecovery, Boolean requireSchema, Integer fixedSnapshots, Boolean allowSuspend, Boolean suspendConfirmed, boolean useMetadata, TransportBase transport)
    throws SubscriptionException, RequestFormatException, ServerException
  {
    SubscriptionRequest subscriptionRequest = new SubscriptionRequest(Snapshot.of(decode(-5847, -378)));
    subscriptionRequest.items = new LinkedList<>();
    
    Context metadata = subscriptionRequest.resolveMetadata(privateContext, metaConstraint);
    
    Table currentTable = Table.create(tableId, EMPTY, extraArguments, params, fields, modeSpec, itemIds, formats, serverItems, metadata, itemConstraints, allowRecovery, requireSchema, fixedSnapshots, allowSuspend, suspendConfirmed, useMetadata, transport);
    
    subscriptionRequest.items.add(currentTable);
    subscriptionRequest.metadata = metadata;
    
    subscriptionRequest.itemNames = new LinkedList<>(java.util.Collections.singletonList(EMPTY));
    return subscriptionRequest;
  }
  
  public static SubscriptionRequest createSingle(int tableId, TransportBase transport)
  {
    SubscriptionRequest subscriptionRequest = new SubscriptionRequest(Snapshot.of(decode(-5887, 18838)));
    subscriptionRequest.items = new LinkedList<>();
    
    Table currentTable = new Table(tableId, null);
    subscriptionRequest.items.add(currentTable);
    currentTable.setTransport(transport);
    
    return subscriptionRequest;
  }
  
  public SubscriptionRequest(Snapshot session)
  {
    this.session = session;
  }
  
  public void start(Response request, ItemDescriptor item, RequestOptions cb)
    throws SubscriptionException, RequestFormatException
  {
    boolean extended = cb.isExtended();
    this.itemNames = new LinkedList<>();
    Integer tableId;
    if (isDistinctOrMerge()) {
      if (isCommand()) {
        // tables without an explicit id get a local negative id
        tableId = pendingCounter.getAndDecrement();
      } else {
        tableId = RequestParser.getInteger(request, extended ? decode(-5871, 24225) : decode(-5856, 23055), false);
        if (tableId == null) {
          this.items = null;
          return;
        }
      }
    } else {
      tableId = RequestParser.getInteger(request, extended ? decode(-5871, 24225) : decode(-5856, 23055), false);
    }
    if (tableId != null) {
      this.items = new LinkedList<>();
      addSingleItem(request, item, tableId.intValue(), extended);
      return;
    }
    Integer currentTableId = RequestParser.getInteger(request, extended ? decode(-5874, -7224) : decode(-5879, -25664), false);
    if (currentTableId != null) {
      if (extended) {
        if (!request.isMultiple())
          throw new RequestFormatException(decode(-5884, 3280));
        this.items = new LinkedList<>();
        addPlainItems(request, item);
      }
      else {
        this.items = new LinkedList<>();
        addSequencedItems(request, item);
      }
    }
    else if (extended)
    {
      this.items = null;
    }
    else
    {
      Integer firstTableId = RequestParser.getInteger(request, decode(-5878, -32007), false);
      if (firstTableId != null) {
        this.items = new LinkedList<>();
        addItemsFrom(request, item, firstTableId);
      } else {
        Integer indexedTableId = RequestParser.getInteger(request, decode(-5841, -17918), false);
        if (indexedTableId != null) {
          this.items = new LinkedList<>();
          addIndexedItems(request, item);
        } else {
          this.items = null;
        }
      }
    }
  }
  
  public void replaceItem(Table replacedTable, Table actualTable) {
    for (int i = 0; i < this.items.size(); i++) {
      if (this.items.get(i) == replacedTable)
        this.items.set(i, actualTable);
    }
  }
  
  public void activate(Response response, ItemDescriptor item, String s, TransportBase transport, RequestOptions cb)
    throws SubscriptionException, RequestFormatException, ServerException, DataAdapterException, MetadataException
  {
    if (this.items == null) {
      return;
    }
    if (isCommand()) {
      if (cb.isExtended()) {
        this.subscription = new SubscriptionManager(response, item, EMPTY, true, false);
      } else {
        this.subscription = new SubscriptionManager(response, item, EMPTY, false, true);
      }
    }
    Iterator<String> nameIterator = this.itemNames.iterator();
    for (Table t : this.items)
    {
      t.setTransport(transport);
      if (isPrimary())
      {
        assert !t.hasNoItems();
        try {
          Iterator subscriptions = t.itemIterator();
          while (subscriptions.hasNext())
          {
            TableSubscription value = (TableSubscription) subscriptions.next();
            value.subscribe(item, s, false, response.getRequestInfo());
            
            String tableId = nameIterator.next();
            DeltaListener deltaListener = new DeltaListener(response, item, tableId, cb);
            if (isDistinctOrMerge()) {
              if (value.getMode() != Mode.MERGE && value.getMode() != Mode.DISTINCT) {
                throw new SubscriptionException(decode(-5877, -17130), ErrorCodes.UNSUPPORTED_MODE);
              }
              if (deltaListener.isRefused())
                throw new SubscriptionException(decode(-5875, 4393), ErrorCodes.REFUSED);
            }
            deltaListener.attach(item, value);
          }
        } catch (SubscriptionException e) {
          e.setTable(t);
          throw e;
        }
      }
      else
      {
        assert t.hasNoItems() || (isCommand() && isDistinctOrMerge());
      }
    }
    this.itemNames = null;
  }
  
  public void detach(ItemDescriptor item) throws SubscriptionException, RequestFormatException, DataAdapterException, MetadataException {
    SubscriptionManager manager = this.subscription;
    assert manager != null;
    
    Iterator<Table> tables = itemIterator();
    while (tables.hasNext()) {
      Table t = tables.next();
      Iterator subscriptions = t.itemIterator();
      while (subscriptions.hasNext()) {
        manager.unsubscribe(item, (TableSubscription) subscriptions.next());
      }
    }
  }
  
  private Table addSingleItem(Response request, ItemDescriptor item, int tableId, boolean enableCommands)
    throws SubscriptionException, RequestFormatException
  {
    Integer id = RequestParser.getInteger(request, decode(-5846, -16798), false);
    Token itemIdName = null;
    if (id != null)
      itemIdName = new Token(id.intValue());
    Table table = new Table(tableId, itemIdName);
    
    Integer maxFrequency = RequestParser.getInteger(request, decode(-5842, 16065), false);
    if (maxFrequency != null) {
      table.setFrequency(maxFrequency);
    }
    this.items.add(table);
    try {
      if (!isPrimary()) {
        if (!isCommand() || !isDistinctOrMerge()) {
          return table;
        }
      }
      TableSubscription value = createItem(request, item, 1, EMPTY, enableCommands);
      if (value != null)
      {
        table.addItem(value);
        this.itemNames.add(EMPTY);
        this.metadata = value.getContext();
        return table;
      }
      throw new RequestFormatException(decode(-5852, 8236));
    } catch (SubscriptionException e) {
      e.setTable(table);
      throw e;
    }
  }
  
  private Table addItemsFrom(Response request, ItemDescriptor item, int tableId)
    throws SubscriptionException, RequestFormatException
  {
    Integer id = RequestParser.getInteger(request, decode(-5853, 16517), false);
    Token itemIdName = null;
    if (id != null)
      itemIdName = new Token(id.intValue());
    Table table = new Table(tableId, itemIdName);
    
    Integer maxFrequency = RequestParser.getInteger(request, decode(-5861, -1128), false);
    if (maxFrequency != null) {
      table.setFrequency(maxFrequency);
    }
    this.items.add(table);
    if (!isPrimary())
    {
      assert !isCommand();
      return table;
    }
    try {
      for (int j = 1;; j++) {
        String itemId = j+"";
        TableSubscription value;
        try {
          value = createItem(request, item, j, itemId, false);
        } catch (RequestFormatException e) {
          throw new RequestFormatException(e.getMessage() + decode(-5876, -15848) + itemId);
        }
        if (value == null) {
          if (j == 1)
            throw new RequestFormatException(decode(-5886, -13181));
          return table;
        }
        table.addItem(value);
        this.itemNames.add(itemId);
      }
    } catch (SubscriptionException e) {
      e.setTable(table);
      throw e;
    }
  }
  
  private void addIndexedItems(Response request, ItemDescriptor item)
    throws SubscriptionException, RequestFormatException
  {
    for (int j = 1;; j++) {
      String itemId = j+"";
      Integer id = RequestParser.getInteger(request, decode(-5881, 9029) + itemId, false);
      if (id == null)
        break;
      int tableId = id;
      
      Integer tokenId = RequestParser.getInteger(request, decode(-5853, 16517) + itemId, false);
      Token itemIdName = null;
      if (tokenId != null)
        itemIdName = new Token(tokenId.intValue());
      Table table = new Table(tableId, itemIdName);
      
      Integer maxFrequency = RequestParser.getInteger(request, decode(-5861, -1128) + itemId, false);
      if (maxFrequency != null) {
        table.setFrequency(maxFrequency);
      }
      this.items.add(table);
    }
    if (isPrimary())
    {
      Snapshot params = request.getParameter(decode(-5862, 9108));
      Snapshot itemNames = request.getParameter(decode(-5883, -22008));
      Snapshot formats = request.getRawParameter(decode(-5855, 18522));
      String requestId = "1";
      Iterator<Table> localIterator2 = this.items.iterator();
      int j = 0;
      while (localIterator2.hasNext()) {
        Table table = localIterator2.next();
        j++;
        String itemId = j+"";
        try {
          TableSubscription value = createItemWithId(request, item, requestId, itemId, formats, params, itemNames);
          if (value == null) {
            throw new RequestFormatException(decode(-5867, 23083));
          }
          table.addItem(value);
          this.itemNames.add(itemId);
          this.metadata = value.getContext();
        } catch (RequestFormatException e) {
          throw new RequestFormatException(e.getMessage() + decode(-5873, 15301) + itemId);
        } catch (SubscriptionException e) {
          e.setTable(table);
          throw e;
        }
      }
      return;
    }
    assert !isCommand();
  }
  
  private void addSequencedItems(Response request, ItemDescriptor item) throws SubscriptionException, RequestFormatException {
    for (int j = 1;; j++) {
      String itemId = j+"";
      Integer id = RequestParser.getInteger(request, decode(-5880, -22599) + itemId, false);
      if (id == null)
        break;
      Table table = new Table(id.intValue(), null);
      this.items.add(table);
    }
    if (isPrimary()) {
      Snapshot params = request.getParameter(decode(-5862, 9108));
      Snapshot itemNames = request.getParameter(decode(-5883, -22008));
      Snapshot formats = request.getRawParameter(decode(-5855, 18522));
      Iterator<Table> localIterator2 = this.items.iterator();
      int j = 0;
      while (localIterator2.hasNext()) {
        Table table = localIterator2.next();
        j++;
        String itemId = j+"";
        try {
          TableSubscription value = createItemWithId(request, item, EMPTY, itemId, formats, params, itemNames);
          if (value == null) {
            throw new RequestFormatException(decode(-5867, 23083));
          }
          table.addItem(value);
          this.itemNames.add(itemId);
          this.metadata = value.getContext();
        } catch (RequestFormatException e) {
          throw new RequestFormatException(e.getMessage() + decode(-5844, 31552) + itemId);
        } catch (SubscriptionException e) {
          e.setTable(table);
          throw e;
        }
      }
    }
  }
  
  private void addPlainItems(Response request, ItemDescriptor item)
    throws SubscriptionException, RequestFormatException
  {
    for (int j = 1;; j++) {
      String itemId = j+"";
      Integer id = RequestParser.getInteger(request, decode(-5825, -24375) + itemId, false);
      if (id == null)
        break;
      Table table = new Table(id.intValue(), null);
      this.items.add(table);
    }
    if (isPrimary())
    {
      Iterator<Table> localIterator2 = this.items.iterator();
      int j = 0;
      while (localIterator2.hasNext()) {
        Table table = localIterator2.next();
        j++;
        String itemId = j+"";
        try {
          TableSubscription value = createItem(request, item, j, itemId, true);
          if (value == null) {
            throw new RequestFormatException(decode(-5859, -19763));
          }
          table.addItem(value);
          this.itemNames.add(itemId);
        } catch (RequestFormatException e) {
          throw new RequestFormatException(e.getMessage() + decode(-5870, 19016) + itemId);
        } catch (SubscriptionException e) {
          e.setTable(table);
          throw e;
        }
      }
    }
  }
  
  private TableSubscription createItem(Response request, ItemDescriptor item, int tableId, String itemId, boolean enableCommands)
    throws RequestFormatException, SubscriptionException
  {
    String prefix = enableCommands ? decode(-5826, 28356) : decode(-5850, 20500);
    Snapshot itemSpec = request.getParameter(prefix + itemId);
    if (itemSpec == null)
      return null;
    Snapshot itemFields = request.getParameter(decode(-5849, 12920) + itemId);
    if (itemFields == null) {
      throw new RequestFormatException(decode(-5834, 30588));
    }
    Snapshot formats = request.getParameter(decode(-5854, -5131) + itemId);
    
    Snapshot modeInfo = request.getRawParameter(decode(-5888, -19421) + itemId);
    
    Snapshot snapshotSpec = request.getParameter(decode(-5838, 14935) + itemId);
    
    Context metadata = createMetadata(item, modeInfo);
    
    if (enableCommands) {
      itemId = "";
    }
    return new TableSubscription(tableId, itemId, itemFields, itemSpec, formats, snapshotSpec, metadata);
  }
  
  private TableSubscription createItemWithId(Response request, ItemDescriptor item, String itemId, String itemIdName, Snapshot otherItemIds, Snapshot params, Snapshot itemNames)
    throws RequestFormatException, ConstraintException, SubscriptionException
  {
    Snapshot specificTypes = request.getParameter(decode(-5868, -17950) + itemIdName);
    if (specificTypes == null)
      return null;
    if (params == null) {
      throw new RequestFormatException(decode(-5848, 26292));
    }
    Snapshot itemFields = request.getParameter(decode(-5865, -18756) + itemIdName);
    Context metadata = createMetadata(item, otherItemIds);
    
    return new TableSubscription(1, itemId, params, specificTypes, itemNames, itemFields, metadata);
  }
  
  private Context createMetadata(ItemDescriptor item, Snapshot constraint) throws SubscriptionException {
    return resolveMetadata(item.getMetadata(), constraint);
  }
  
  private Context resolveMetadata(AdapterSetContext privateContext, Snapshot metaConstraint) throws SubscriptionException {
    Context metadata;
    if (metaConstraint != null) {
      metadata = metaConstraint.accept(new MetadataResolver(this, privateContext));
      
      if (metadata == null) {
        throw new SubscriptionException(decode(-5843, 1895) + metaConstraint.abbreviate(100) + decode(-5860, -24993) + privateContext.name, ErrorCodes.NO_METADATA);
      }
    }
    else
    {
      String category = decode(-5835, 7321);
      metadata = MetadataProviderRegistry.getInstance().find(privateContext, category);
      
      if (metadata == null) {
        throw new SubscriptionException(decode(-5839, 30597) + privateContext.name, ErrorCodes.NO_METADATA);
      }
    }
    
    return metadata;
  }
  
  public Context getLastMetadata()
  {
    return this.metadata;
  }
  
  public Iterator<Table> itemIterator() {
    return this.items.iterator();
  }
  
  public boolean isEmpty() {
    return (this.items == null) || (this.items.isEmpty());
  }
  
  public boolean isPrimary() {
    return (this.session.matches(decode(-5847, -378))) || 
      (this.session.matches(decode(-5837, 19006))) || 
      (this.session.matches(decode(-5836, -26276)));
  }
  
  public boolean isSingleMode() {
    return this.session.matches(decode(-5887, 18838));
  }
  
  public boolean isCommand() {
    return (this.session.matches(decode(-5869, 1311))) || 
      (this.session.matches(decode(-5882, 24730)));
  }
  
  public boolean isSubscribed() {
    return (this.session.matches(decode(-5847, -378))) || 
      (this.session.matches(decode(-5872, -7730)));
  }
  
  public boolean isDistinctOrMerge() {
    return (this.session.matches(decode(-5858, 32150))) || 
      (this.session.matches(decode(-5857, 5337))) || 
      (this.session.matches(decode(-5840, 15132))) || 
      (this.session.matches(decode(-5864, 3444))) || 
      (this.session.matches(decode(-5851, -28000)));
  }
  
  public String getModeName() {
    if (isPrimary())
      return decode(-5885, 2594);
    if (isSingleMode())
      return decode(-5866, -20413);
    if (isCommand())
      return decode(-5845, -12344);
    if (isSubscribed())
      return decode(-5833, 23155);
    return decode(-5863, -32378);
  }

  // Decodes an entry of the string table on first use and caches it
  private static String decode(int index, int seed) {
    int slot = (index ^ 0xffffe907) & 0xffff;
    if (DECODED[slot] == null) {
      char[] chars = STRINGS[slot].toCharArray();
      int mask;
      switch (chars[0] & 0xff) {
        case 0: mask = 172; break;
        case 1: mask = 181; break;
        case 2: mask = 217; break;
        case 3: mask = 48; break;
        case 4: mask = 74; break;
        case 5: mask = 175; break;
        case 6: mask = 126; break;
        case 7: mask = 80; break;
        case 8: mask = 118; break;
        case 9: mask = 159; break;
        case 10: mask = 253; break;
        case 11: mask = 229; break;
        case 12: mask = 206; break;
        case 13: mask = 236; break;
        case 14: mask = 109; break;
        case 15: mask = 238; break;
        case 16: mask = 180; break;
        case 17: mask = 87; break;
        case 18: mask = 79; break;
        case 19: mask = 1; break;
        case 20: mask = 164; break;
        case 21: mask = 40; break;
        case 22: mask = 250; break;
        case 23: mask = 241; break;
        case 24: mask = 68; break;
        case 25: mask = 11; break;
        case 26: mask = 135; break;
        case 27: mask = 123; break;
        case 28: mask = 75; break;
        case 29: mask = 104; break;
        case 30: mask = 38; break;
        case 31: mask = 234; break;
        case 32: mask = 251; break;
        case 33: mask = 84; break;
        case 34: mask = 224; break;
        case 35: mask = 16; break;
        case 36: mask = 52; break;
        case 37: mask = 19; break;
        case 38: mask = 252; break;
        case 39: mask = 46; break;
        case 40: mask = 60; break;
        case 41: mask = 32; break;
        case 42: mask = 170; break;
        case 43: mask = 102; break;
        case 44: mask = 208; break;
        case 45: mask = 199; break;
        case 46: mask = 158; break;
        case 47: mask = 228; break;
        case 48: mask = 189; break;
        case 49: mask = 184; break;
        case 50: mask = 6; break;
        case 51: mask = 13; break;
        case 52: mask = 0; break;
        case 53: mask = 82; break;
        case 54: mask = 196; break;
        case 55: mask = 202; break;
        case 56: mask = 93; break;
        case 57: mask = 168; break;
        case 58: mask = 219; break;
        case 59: mask = 246; break;
        case 60: mask = 230; break;
        case 61: mask = 215; break;
        case 62: mask = 254; break;
        case 63: mask = 45; break;
        case 64: mask = 176; break;
        case 65: mask = 4; break;
        case 66: mask = 245; break;
        case 67: mask = 146; break;
        case 68: mask = 33; break;
        case 69: mask = 34; break;
        case 70: mask = 96; break;
        case 71: mask = 14; break;
        case 72: mask = 144; break;
        case 73: mask = 3; break;
        case 74: mask = 190; break;
        case 75: mask = 108; break;
        case 76: mask = 242; break;
        case 77: mask = 26; break;
        case 78: mask = 232; break;
        case 79: mask = 73; break;
        case 80: mask = 62; break;
        case 81: mask = 130; break;
        case 82: mask = 171; break;
        case 83: mask = 127; break;
        case 84: mask = 150; break;
        case 85: mask = 203; break;
        case 86: mask = 124; break;
        case 87: mask = 63; break;
        case 88: mask = 240; break;
        case 89: mask = 153; break;
        case 90: mask = 116; break;
        case 91: mask = 239; break;
        case 92: mask = 122; break;
        case 93: mask = 136; break;
        case 94: mask = 183; break;
        case 95: mask = 78; break;
        case 96: mask = 182; break;
        case 97: mask = 95; break;
        case 98: mask = 147; break;
        case 99: mask = 186; break;
        case 100: mask = 151; break;
        case 101: mask = 2; break;
        case 102: mask = 143; break;
        case 103: mask = 28; break;
        case 104: mask = 54; break;
        case 105: mask = 149; break;
        case 106: mask = 192; break;
        case 107: mask = 226; break;
        case 108: mask = 10; break;
        case 109: mask = 24; break;
        case 110: mask = 161; break;
        case 111: mask = 37; break;
        case 112: mask = 49; break;
        case 113: mask = 201; break;
        case 114: mask = 157; break;
        case 115: mask = 50; break;
        case 116: mask = 31; break;
        case 117: mask = 210; break;
        case 118: mask = 55; break;
        case 119: mask = 66; break;
        case 120: mask = 100; break;
        case 121: mask = 94; break;
        case 122: mask = 120; break;
        case 123: mask = 76; break;
        case 124: mask = 174; break;
        case 125: mask = 212; break;
        case 126: mask = 113; break;
        case 127: mask = 89; break;
        case 128: mask = 154; break;
        case 129: mask = 15; break;
        case 130: mask = 125; break;
        case 131: mask = 103; break;
        case 132: mask = 92; break;
        case 133: mask = 36; break;
        case 134: mask = 173; break;
        case 135: mask = 139; break;
        case 136: mask = 193; break;
        case 137: mask = 47; break;
        case 138: mask = 35; break;
        case 139: mask = 160; break;
        case 140: mask = 162; break;
        case 141: mask = 56; break;
        case 142: mask = 148; break;
        case 143: mask = 88; break;
        case 144: mask = 255; break;
        case 145: mask = 214; break;
        case 146: mask = 140; break;
        case 147: mask = 247; break;
        case 148: mask = 207; break;
        case 149: mask = 194; break;
        case 150: mask = 138; break;
        case 151: mask = 137; break;
        case 152: mask = 51; break;
        case 153: mask = 99; break;
        case 154: mask = 179; break;
        case 155: mask = 156; break;
        case 156: mask = 178; break;
        case 157: mask = 129; break;
        case 158: mask = 18; break;
        case 159: mask = 165; break;
        case 160: mask = 7; break;
        case 161: mask = 25; break;
        case 162: mask = 39; break;
        case 163: mask = 117; break;
        case 164: mask = 243; break;
        case 165: mask = 211; break;
        case 166: mask = 198; break;
        case 167: mask = 233; break;
        case 168: mask = 70; break;
        case 169: mask = 111; break;
        case 170: mask = 85; break;
        case 171: mask = 237; break;
        case 172: mask = 83; break;
        case 173: mask = 69; break;
        case 174: mask = 107; break;
        case 175: mask = 20; break;
        case 176: mask = 248; break;
        case 177: mask = 205; break;
        case 178: mask = 106; break;
        case 179: mask = 43; break;
        case 180: mask = 221; break;
        case 181: mask = 213; break;
        case 182: mask = 163; break;
        case 183: mask = 204; break;
        case 184: mask = 155; break;
        case 185: mask = 169; break;
        case 186: mask = 30; break;
        case 187: mask = 91; break;
        case 188: mask = 167; break;
        case 189: mask = 223; break;
        case 190: mask = 22; break;
        case 191: mask = 81; break;
        case 192: mask = 132; break;
        case 193: mask = 27; break;
        case 194: mask = 227; break;
        case 195: mask = 42; break;
        case 196: mask = 222; break;
        case 197: mask = 5; break;
        case 198: mask = 187; break;
        case 199: mask = 152; break;
        case 200: mask = 90; break;
        case 201: mask = 200; break;
        case 202: mask = 191; break;
        case 203: mask = 244; break;
        case 204: mask = 188; break;
        case 205: mask = 142; break;
        case 206: mask = 115; break;
        case 207: mask = 61; break;
        case 208: mask = 41; break;
        case 209: mask = 67; break;
        case 210: mask = 119; break;
        case 211: mask = 53; break;
        case 212: mask = 112; break;
        case 213: mask = 12; break;
        case 214: mask = 97; break;
        case 215: mask = 23; break;
        case 216: mask = 64; break;
        case 217: mask = 218; break;
        case 218: mask = 231; break;
        case 219: mask = 225; break;
        case 220: mask = 216; break;
        case 221: mask = 128; break;
        case 222: mask = 44; break;
        case 223: mask = 220; break;
        case 224: mask = 134; break;
        case 225: mask = 86; break;
        case 226: mask = 195; break;
        case 227: mask = 101; break;
        case 228: mask = 72; break;
        case 229: mask = 110; break;
        case 230: mask = 9; break;
        case 231: mask = 177; break;
        case 232: mask = 133; break;
        case 233: mask = 235; break;
        case 234: mask = 98; break;
        case 235: mask = 209; break;
        case 236: mask = 57; break;
        case 237: mask = 145; break;
        case 238: mask = 17; break;
        case 239: mask = 121; break;
        case 240: mask = 105; break;
        case 241: mask = 29; break;
        case 242: mask = 77; break;
        case 243: mask = 131; break;
        case 244: mask = 65; break;
        case 245: mask = 71; break;
        case 246: mask = 141; break;
        case 247: mask = 59; break;
        case 248: mask = 166; break;
        case 249: mask = 249; break;
        case 250: mask = 185; break;
        case 251: mask = 114; break;
        case 252: mask = 8; break;
        case 253: mask = 21; break;
        case 254: mask = 58; break;
        default: mask = 197; break;
      }
      int evenKey = (seed & 0xff) - mask;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((seed & 0xffff) >>> 8) - mask;
      if (oddKey < 0) {
        oddKey += 256;
      }
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char) (chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
        }
      }
      DECODED[slot] = new String(chars).intern();
    }
    return DECODED[slot];
  }
}
