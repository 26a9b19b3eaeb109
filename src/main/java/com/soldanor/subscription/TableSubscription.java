/*
 * Holds one table of a subscription: its mode, data adapter and schema snapshots, the item entries
 * and field names, and a 1-based window (firstIndex to lastIndex) over the items. Items and fields
 * come either directly from the second constructor's arrays or from subscribe, which fetches them
 * through the session's MetadataReader and checks mode, selector and snapshot rules for each item.
 * applyCommandLimits and applyFrequency then set each item's buffer size and minimum period from
 * the requested values and the reader's limits, and buildStatistics creates the per-item
 * Subscription objects that toTableInfo reads later. In COMMAND mode the positions of two fixed
 * field names are cached so the key and command columns can be found. encodeNames and decodeNames
 * rewrite field and item names through static codecs when configuration turns them on.
 */
package com.soldanor.subscription;

import com.soldanor.dispatch.Dispatcher;
import com.soldanor.init.Config;
import com.soldanor.init.StartupGuard;
import com.soldanor.interfaces.metadata.ItemsException;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.interfaces.metadata.SchemaException;
import com.soldanor.interfaces.metadata.SubscriptionStatistics;
import com.soldanor.interfaces.metadata.TableInfo;
import com.soldanor.metadata.bridge.BridgeException;
import com.soldanor.metadata.bridge.Context;
import com.soldanor.metadata.bridge.MetadataContext;
import com.soldanor.metadata.bridge.MetadataException;
import com.soldanor.metadata.bridge.MetadataFactory;
import com.soldanor.metadata.bridge.MetadataReader;
import com.soldanor.metadata.bridge.TableInfoImpl;
import com.soldanor.metadata.bridge.TableLookup;
import com.soldanor.protocol.ErrorCode;
import com.soldanor.protocol.errors.RequestException;
import com.soldanor.protocol.errors.ResolveException;
import com.soldanor.protocol.errors.SubscribeException;
import com.soldanor.protocol.errors.SubscriptionException;
import com.soldanor.init.ServerException;
import com.soldanor.values.Snapshot;
import com.soldanor.values.StringCodec;
import com.soldanor.connection.Logger;
import com.soldanor.values.text.Filter;
import com.soldanor.p.text.Token;
import com.soldanor.values.session.TransportBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class TableSubscription {
	/**
	 * Built once at class load by literals(); decryptString reads its entries by slot.
	 */
	private static final String[] encodedStrings = literals();
	/**
	 * Cache of decoded text with one slot per table entry; decryptString decodes a slot only when
	 * it holds null, so the empty-string fill counts as already decoded.
	 */
	private static final String[] decodedStrings = new String[58];
	static { java.util.Arrays.fill(decodedStrings, ""); }
	/**
	 * Read from Config once at class load with a default of true; itemsEncoded and fieldsEncoded
	 * below can be true only when this flag is.
	 */
	private static final boolean enabled = Config.getBoolean(decryptString(-11410, -20008), "", true);
	private static final boolean itemsEncoded = enabled && Config.getBoolean(decryptString(-11455, 26751), "", true);
	/**
	 * Static, so one codec instance serves every TableSubscription, and encodeNames and
	 * decodeNames go through the same object for item names.
	 */
	private static final StringCodec itemEncoder = new StringCodec();
	private static final boolean fieldsEncoded = enabled && Config.getBoolean(decryptString(-11393, 946), "", true);
	private static final StringCodec fieldEncoder = new StringCodec();
	/**
	 * Compared first by matches and checked by syncFrom; toTableInfo reports the listener's table
	 * id instead.
	 */
	private final int tableId;
	/**
	 * Not final because release() sets it and schemaName to null.
	 */
	private Snapshot dataAdapter;
	private Snapshot schemaName;
	private final Mode mode;
	private final Token selector;
	private final Context context;
	private final Snapshot filterValue;
	/**
	 * Set after construction through setListener; toTableInfo and matches dereference it, so they
	 * need setListener to have run first.
	 */
	private Table listener = null;
	/**
	 * Position i holds item number i + 1, in the order the names were received.
	 */
	private ItemEntry[] items;
	/**
	 * With lastIndex this bounds the 1-based item window; itemCount is lastIndex - firstIndex + 1,
	 * so 1 and 0 give an empty window.
	 */
	private int firstIndex;
	private int lastIndex;
	/**
	 * Null until buildStatistics runs; getStatistics throws while it is null.
	 */
	private Subscription[] statistics;
	private String[] fieldNames;
	/**
	 * Set only in COMMAND mode, holding positions in fieldNames found by commandPositions; null in
	 * the other modes.
	 */
	private int[] commandKeyIndexes;
	/**
	 * -1 means no key position was given; hasKeyPosition tests for a value of at least 0.
	 */
	private int keyPosition;
	private boolean snapshot;
	/**
	 * Starts from the metadata context; setActive can change it from false to true but never back.
	 */
	private boolean active;
	private boolean ended;
	/**
	 * setPending asserts it is still false, and shouldUnsubscribe returns false while it is unset.
	 */
	private boolean pending;
	private Filter filter;

	/**
	 * Builds a table whose items and fields are still unknown: items, fieldNames and
	 * commandKeyIndexes stay unset until subscribe fills them, so methods that walk items need
	 * subscribe to run first.
	 */
	public TableSubscription(int tableId, String selectorText, Snapshot modeName, Snapshot dataAdapter, Snapshot schemaName, Snapshot filterValue, Context context) throws RequestException {
		// LoopGuard values decide the early exits of the branches and loops below
		int guard = LoopGuard.value();
		this.ended = false;
		this.tableId = tableId;
		Token parsedSelector = null;
		// An empty selector text leaves selector null, meaning no selector; a null selectorText
		// throws a NullPointerException here.
		if(selectorText.length() > 0) {
			parsedSelector = new Token(selectorText);
		}

		if(guard == 0) {
			parsedSelector = null;
		}

		this.selector = parsedSelector;

		assert dataAdapter != null;

		this.dataAdapter = dataAdapter;
		this.listener = null;
		this.statistics = null;
		this.schemaName = schemaName;
		this.keyPosition = -1;
		this.snapshot = false;
		this.filterValue = filterValue;
		this.pending = false;
		this.filter = null;
		Mode parsedMode = null;
		// The mode text is tested against each enum name in turn; text that matches none leaves
		// parsedMode null, and the check below then throws RequestException with the text passed
		// through describe(20).
		if(modeName.matches(Mode.RAW.toString())) {
			parsedMode = Mode.RAW;
		} else if(modeName.matches(Mode.MERGE.toString())) {
			parsedMode = Mode.MERGE;
		} else if(modeName.matches(Mode.DISTINCT.toString())) {
			parsedMode = Mode.DISTINCT;
		} else if(modeName.matches(Mode.COMMAND.toString())) {
			parsedMode = Mode.COMMAND;
		}

		if(parsedMode == null || guard == 0) {
			throw new RequestException(decryptString(-11432, 1967) + modeName.describe(20));
		}

		this.mode = parsedMode;
		this.context = context;
		// The active flag comes from the MetadataContext that MetadataFactory finds for this
		// Context; the assert checks for null only when assertions are on.
		MetadataContext metadataContext = MetadataFactory.getInstance().lookup(context);

		assert metadataContext != null;

		this.active = metadataContext.isActive();
	}

	/**
	 * Builds a table from given item names and fields; bufferSizes and periods are read by the
	 * same index as itemNames, so each must have at least itemNames.length entries, and each long
	 * period is cast to int.
	 */
	public TableSubscription(int tableId, String selectorText, Snapshot modeName, Snapshot schemaName, String[] fields, Snapshot dataAdapter, String[] itemNames, int[] bufferSizes, long[] periods, Snapshot filterValue, Context context) throws RequestException, ServerException {
		int guard = LoopGuard.value();
		this.ended = false;
		this.tableId = tableId;
		Token parsedSelector = null;
		if(selectorText.length() > 0) {
			parsedSelector = new Token(selectorText);
			if(guard == 0) {
				StartupGuard.set(!StartupGuard.isSet());
				parsedSelector = null;
			}
		}

		this.selector = parsedSelector;

		assert dataAdapter != null;

		this.dataAdapter = dataAdapter;
		this.listener = null;
		this.statistics = null;
		this.schemaName = schemaName;
		this.filterValue = filterValue;
		this.pending = false;
		this.filter = null;
		Mode parsedMode = null;
		if(modeName.matches(Mode.RAW.toString())) {
			parsedMode = Mode.RAW;
		} else if(modeName.matches(Mode.MERGE.toString())) {
			parsedMode = Mode.MERGE;
		} else if(modeName.matches(Mode.DISTINCT.toString())) {
			parsedMode = Mode.DISTINCT;
		} else if(modeName.matches(Mode.COMMAND.toString())) {
			parsedMode = Mode.COMMAND;
		}

		if(parsedMode == null || guard == 0) {
			throw new RequestException(decryptString(-11400, 2578) + modeName.describe(20));
		}

		this.mode = parsedMode;
		this.context = context;
		MetadataContext metadataContext = MetadataFactory.getInstance().lookup(context);

		assert metadataContext != null;

		this.active = metadataContext.isActive();
		// Null arrays are treated as empty, so the checks below see no entries.
		if(itemNames == null) {
			itemNames = new String[0];
		}

		if(fields == null) {
			fields = new String[0];
		}

		// A null field name is rejected with a ServerException that includes the schema name.
		for(int index = 0; index < fields.length; ++index) {
			if(fields[index] == null) {
				throw new ServerException(decryptString(-11438, 10938) + Snapshot.describe(schemaName, 1000), false);
			}

			if(guard == 0) {
				break;
			}
		}

		// If either list is empty both become empty, so the table never keeps items without fields
		// or fields without items; for example 3 items with 0 fields leaves 0 items.
		if(fields.length == 0) {
			itemNames = new String[0];
		} else if(itemNames.length == 0) {
			fields = new String[0];
		}

		this.fieldNames = fields;
		this.keyPosition = -1;

		// Only COMMAND tables cache key positions; the others keep null, which makes isCommandKey
		// false and findCommandIndex -1.
		if(this.mode == Mode.COMMAND) {
			this.commandKeyIndexes = commandPositions(fields);
			if(guard == 0) {
				this.commandKeyIndexes = null;
			}
		} else {
			this.commandKeyIndexes = null;
		}

		// Entries built here are passed false for the snapshot flag, unlike subscribe, which asks
		// the reader per item.
		this.items = new ItemEntry[itemNames.length];

		for(int index = 0; index < itemNames.length; ++index) {
			String itemName = itemNames[index];
			this.items[index] = new ItemEntry(itemName, context, false, this);
			this.items[index].setBufferSize(bufferSizes[index]);
			this.items[index].setMinPeriod((int)periods[index]);
			if(guard == 0) {
				break;
			}
		}

		// The window starts out covering every item; with no items it is 1 to 0, an itemCount of
		// 0.
		this.firstIndex = 1;
		this.lastIndex = this.items.length;
	}

	/**
	 * Copies the settings of other and shares its selector, filter, fieldNames and
	 * commandKeyIndexes by reference, but builds new ItemEntry objects bound to this copy.
	 * listener and statistics start null, so the copy needs setListener and buildStatistics of its
	 * own, and other.items must not be null.
	 */
	public TableSubscription(TableSubscription other) {
		int guard = LoopGuard.flag();
		this.ended = false;
		this.tableId = other.tableId;
		this.dataAdapter = other.dataAdapter;
		this.selector = other.selector;
		this.schemaName = other.schemaName;
		this.mode = other.mode;
		this.context = other.context;
		this.filterValue = other.filterValue;
		this.listener = null;
		this.keyPosition = other.keyPosition;
		this.snapshot = other.snapshot;
		this.firstIndex = other.firstIndex;
		this.lastIndex = other.lastIndex;
		this.active = other.active;
		this.pending = other.pending;
		this.filter = other.filter;
		this.commandKeyIndexes = other.commandKeyIndexes;
		// Replaces the false set at the start with the value of other.
		this.ended = other.ended;
		this.fieldNames = other.fieldNames;
		this.items = new ItemEntry[other.items.length];

		for(int index = 0; index < this.items.length; ++index) {
			this.items[index] = new ItemEntry(other.items[index], this);
			if(guard != 0) {
				break;
			}
		}

		this.statistics = null;
	}

	/**
	 * Copies item state from other into this table's own entries. The settings compared on the
	 * next line must all be equal, or a ServerException is thrown; selector and listener are not
	 * compared. Item arrays then sync entry by entry when their lengths match, pass when they are
	 * the same array or when one is empty and the other null, and otherwise throw.
	 */
	public void syncFrom(TableSubscription other) throws ServerException {
		int guard = LoopGuard.flag();
		if(this.tableId == other.tableId && Objects.equals(this.dataAdapter, other.dataAdapter) && Objects.equals(this.schemaName, other.schemaName) && this.mode == other.mode && Objects.equals(this.context, other.context) && Objects.equals(this.filterValue, other.filterValue) && this.keyPosition == other.keyPosition && this.snapshot == other.snapshot && this.firstIndex == other.firstIndex && this.lastIndex == other.lastIndex && this.active == other.active && this.pending == other.pending && Objects.equals(this.filter, other.filter) && Arrays.equals(this.commandKeyIndexes, other.commandKeyIndexes) && this.ended == other.ended && Arrays.equals(this.fieldNames, other.fieldNames)) {
			// The same array object means both tables already hold the same entries.
			if(this.items == other.items) {
				return;
			}

			if(this.items != null) {
				if(other.items != null) {
					if(this.items.length == other.items.length) {
						int index = 0;

						while(true) {
							if(index < this.items.length) {
								this.items[index].syncFrom(other.items[index]);
								if(guard != 0) {
									return;
								}

								++index;
								continue;
							}

							return;
						}
					}
				} else if(this.items.length == 0) {
					return;
				}
			} else if(other.items.length == 0) {
				return;
			}

			// The settings match but the item arrays differ in length or in being present, so
			// entries cannot be paired.
			throw new ServerException(decryptString(-11450, 15209), true);
		} else {
			// Reached when any compared setting differs.
			throw new ServerException(decryptString(-11405, 9086), true);
		}
	}

	/**
	 * Returns, in field order, the indexes of fields equal to either of two fixed names; for five
	 * fields with those names at positions 0 and 3 the result is {0, 3}. No match gives an empty
	 * array, not null.
	 */
	private static int[] commandPositions(String[] fields) {
		int guard = LoopGuard.flag();
		ArrayList positions = new ArrayList();

		for(int index = 0; index < fields.length; ++index) {
			if(decryptString(-11451, 30548).equals(fields[index])) {
				positions.add(Integer.valueOf(index));
			}

			if(decryptString(-11427, -19777).equals(fields[index])) {
				positions.add(Integer.valueOf(index));
			}

			if(guard != 0) {
				break;
			}
		}

		int[] result = new int[positions.size()];

		for(int index = 0; index < result.length; ++index) {
			result[index] = ((Integer)positions.get(index)).intValue();
			if(guard != 0) {
				break;
			}
		}

		return result;
	}

	/**
	 * Linear scan of the cached key positions; false when none are cached, as in non-COMMAND
	 * tables.
	 */
	public boolean isCommandKey(int fieldIndex) {
		int guard = LoopGuard.flag();
		if(this.commandKeyIndexes == null) {
			return false;
		} else {
			int[] indexes = this.commandKeyIndexes;
			int length = indexes.length;

			for(int index = 0; index < length; ++index) {
				int keyIndex = indexes[index];
				if(fieldIndex == keyIndex) {
					return true;
				}

				if(guard != 0) {
					break;
				}
			}

			return false;
		}
	}

	/**
	 * Returns the field's position in fieldNames, not its position in commandKeyIndexes; -1 when
	 * the name is not one of the cached fields.
	 */
	private int findCommandIndex(String fieldName) {
		int guard = LoopGuard.flag();
		if(this.commandKeyIndexes == null) {
			return -1;
		} else {
			int[] indexes = this.commandKeyIndexes;
			int length = indexes.length;

			for(int index = 0; index < length; ++index) {
				int keyIndex = indexes[index];
				if(fieldName.equals(this.fieldNames[keyIndex])) {
					return keyIndex;
				}

				if(guard != 0) {
					break;
				}
			}

			return -1;
		}
	}

	/**
	 * After this, methods that read dataAdapter, such as subscribe and toTableInfo, fail with a
	 * NullPointerException.
	 */
	public void release() {
		this.schemaName = null;
		this.dataAdapter = null;
	}

	/**
	 * Item names are taken from the window only; items[firstIndex - 1] is item number firstIndex.
	 * For firstIndex 2 and lastIndex 4, count is 3 and items[1] to items[3] are read.
	 */
	public TableInfo toTableInfo(boolean withStatistics, TableLookup lookup, TransportBase transport) {
		int count = this.lastIndex - this.firstIndex + 1;
		int guard = LoopGuard.flag();
		String[] itemNames = new String[count];
		int index = 0;
		int itemIndex = this.firstIndex - 1;

		while(true) {
			if(index < count) {
				itemNames[index] = this.items[itemIndex].getItem().name;
				++index;
				++itemIndex;
				if(guard == 0) {
					continue;
				}
			}

			// Stays null when statistics are not requested.
			SubscriptionStatistics[] itemStatistics = null;
			if(withStatistics) {
				itemStatistics = new SubscriptionStatistics[count];
				int statIndex;
				if(this.statistics != null) {
					Subscription[] subscriptions = this.getStatistics();

					// The statistics array is sized when buildStatistics runs, so a window changed
					// since then fails this assert when assertions are on.
					assert subscriptions.length == count;

					for(statIndex = 0; statIndex < count; ++statIndex) {
						Counts counts = subscriptions[statIndex].getCounts();
						// The third value is what is still queued: queued minus sent minus
						// dropped, so 10 queued, 7 sent and 1 dropped give 2.
						itemStatistics[statIndex] = new SubscriptionStatistics(counts.getSent(), counts.getDropped(), counts.getQueued() - counts.getSent() - counts.getDropped());
						if(guard != 0) {
							break;
						}
					}
				} else {
					// When statistics were never built, one zero-valued object is shared by every
					// slot.
					SubscriptionStatistics empty = new SubscriptionStatistics(0L, 0L, 0L);

					for(statIndex = 0; statIndex < count; ++statIndex) {
						itemStatistics[statIndex] = empty;
						if(guard != 0) {
							break;
						}
					}
				}
			}

			// The table id here comes from the listener, not from this.tableId, so setListener
			// must have been called.
			TableInfoImpl info = new TableInfoImpl(this.listener.getTableId(), this.mode, this.dataAdapter.getValue(), this.context.id, Snapshot.toText(this.schemaName), this.firstIndex, this.lastIndex, Snapshot.toText(this.filterValue), itemNames, itemStatistics, lookup, transport);
			return info;
		}
	}

	public void setListener(Table listener) {
		this.listener = listener;
	}

	/**
	 * Loads items and fields from metadata and checks permissions in order: RAW mode refusal, item
	 * list, schema, then per-item mode, selector and snapshot checks. fieldNames is replaced
	 * before the item checks run and items before the per-item loop, so an exception partway
	 * leaves the new field names and a partly filled items array in place.
	 */
	public void subscribe(ItemDescriptor session, String group, boolean trusted, Logger logger) throws SubscriptionException, SubscribeException, ServerException, BridgeException, MetadataException {
		int guard = LoopGuard.flag();
		// RAW mode passes when the caller is trusted or the session allows it.
		if(this.mode == Mode.RAW && !trusted && !session.allowsRaw()) {
			throw new SubscribeException(decryptString(-11425, 4560), ErrorCode.RAW_MODE_REFUSED);
		} else {
			MetadataReader reader = session.getMetadataReader();
			if(logger.isDebugEnabled()) {
				logger.debug(decryptString(-11447, 30667) + this.dataAdapter.describe(1000));
				logger.debug(decryptString(-11398, -30881) + Snapshot.describe(this.schemaName, 1000));
			}

			String[] itemNames;
			try {
				// The reader resolves the adapter text into item names for this user, group and
				// context; a null result counts as no items.
				itemNames = reader.getItems(session.getUser(), group, this.dataAdapter.getValue(), this.context.id);
				if(itemNames == null) {
					itemNames = new String[0];
				}
			} catch (ItemsException e) {
				String adapterText = this.dataAdapter.describe(100);
				logger.warn(decryptString(-11401, -6484) + adapterText + decryptString(-11418, -30537) + e.getMessage());
				throw new SubscriptionException(e.getMessage(), ErrorCode.INVALID_ITEMS);
			}

			// A null item name from the reader is a server-side error, not a client error.
			for(int index = 0; index < itemNames.length; ++index) {
				if(itemNames[index] == null) {
					throw new ServerException(decryptString(-11423, -19299) + this.dataAdapter.describe(1000), false);
				}

				if(guard != 0) {
					break;
				}
			}

			try {
				this.fieldNames = reader.getSchema(session.getUser(), group, this.dataAdapter.getValue(), this.context.id, Snapshot.toText(this.schemaName));
				if(this.fieldNames == null) {
					this.fieldNames = new String[0];
				}
			} catch (ItemsException e) {
				String adapterText = this.dataAdapter.describe(100);
				logger.warn(decryptString(-11422, 21079) + adapterText + decryptString(-11435, 18341) + e.getMessage());
				throw new SubscriptionException(e.getMessage(), ErrorCode.SCHEMA_ITEMS_ERROR);
			} catch (SchemaException e) {
				String schemaText = Snapshot.describe(this.schemaName, 100);
				logger.warn(decryptString(-11396, -3202) + schemaText + decryptString(-11454, -16770) + e.getMessage());
				throw new SubscriptionException(e.getMessage(), ErrorCode.INVALID_SCHEMA);
			}

			for(int index = 0; index < this.fieldNames.length; ++index) {
				if(this.fieldNames[index] == null) {
					throw new ServerException(decryptString(-11412, 1739) + Snapshot.describe(this.schemaName, 1000), false);
				}

				if(guard != 0) {
					break;
				}
			}

			if(logger.isDebugEnabled()) {
				logger.debug(decryptString(-11440, 18660) + Arrays.toString(itemNames));
				logger.debug(decryptString(-11420, -28785) + Arrays.toString(this.fieldNames));
			}

			// Same rule as the second constructor: an empty item list or field list empties the
			// other.
			if(this.fieldNames.length == 0) {
				itemNames = new String[0];
			} else if(itemNames.length == 0) {
				this.fieldNames = new String[0];
			}

			if(this.mode == Mode.COMMAND) {
				this.commandKeyIndexes = commandPositions(this.fieldNames);
				if(guard != 0) {
					this.commandKeyIndexes = null;
				}
			} else {
				this.commandKeyIndexes = null;
			}

			this.items = new ItemEntry[itemNames.length];

			for(int index = 0; index < itemNames.length; ++index) {
				String itemName = itemNames[index];
				// The dispatcher must support the mode for the item before the reader's own
				// permission is asked.
				if(!Dispatcher.getInstance().isModeSupported(itemName, this.context, this.mode)) {
					throw new SubscriptionException(decryptString(-11448, -31426) + this.mode + decryptString(-11439, 18663) + itemName, ErrorCode.MODE_NOT_ALLOWED);
				}

				if(!reader.isModeAllowed(session.getUser(), itemName, this.context.id, this.mode)) {
					throw new SubscriptionException(decryptString(-11406, 19413) + this.mode + decryptString(-11416, 25303) + itemName + decryptString(-11408, -2892), ErrorCode.MODE_NOT_ALLOWED);
				}

				// Selector permission is checked against filterValue, and only when one was given;
				// the parsed selector token is not used here.
				if(this.filterValue != null && !reader.isSelectorAllowed(session.getUser(), itemName, this.context.id, this.filterValue.getValue())) {
					throw new SubscriptionException(decryptString(-11452, 14691) + itemName, ErrorCode.SELECTOR_NOT_ALLOWED);
				}

				// Only in this path does each entry learn from the reader whether a snapshot is
				// available.
				boolean snapshotAvailable = reader.isSnapshotAvailable(session.getUser(), itemName, this.context.id);
				this.items[index] = new ItemEntry(itemName, this.context, snapshotAvailable, this);
				if(guard != 0) {
					break;
				}
			}

			// The window is reset to cover all loaded items, dropping any earlier bounds.
			this.firstIndex = 1;
			this.lastIndex = this.items.length;
			if(StartupGuard.isSet()) {
				++guard;
				LoopGuard.set(guard);
			}
		}
	}

	/**
	 * Records the key position when one is given, then, if a buffer size was requested, sets each
	 * item's buffer size from the request and the reader's per-item allowance.
	 */
	public void applyCommandLimits(ItemDescriptor session, Integer requestedBufferSize, Integer keyPosition, Logger logger) throws SubscriptionException, BridgeException, MetadataException {
		int guard = LoopGuard.value();

		assert session != null;

		MetadataReader reader = session.getMetadataReader();
		if(keyPosition != null) {
			this.keyPosition = keyPosition.intValue();
		}

		if(requestedBufferSize != null) {
			String contextId = this.context.id;

			for(int index = 0; index < this.items.length; ++index) {
				String itemName = this.items[index].getItem().name;
				int allowedBufferSize = reader.getAllowedBufferSize(session.getUser(), itemName, contextId);
				if(logger.isDebugEnabled()) {
					logger.debug(decryptString(-11456, -21528) + session.getUser() + decryptString(-11428, 25439) + itemName + decryptString(-11419, 18844) + allowedBufferSize);
				}

				int bufferSize;
				if(guard == 0) {
					bufferSize = Math.min(allowedBufferSize, requestedBufferSize.intValue());
				} else if(allowedBufferSize <= 0 && requestedBufferSize.intValue() <= 0) {
					bufferSize = 0;
				} else if(allowedBufferSize <= 0) {
					bufferSize = requestedBufferSize.intValue();
				} else if(requestedBufferSize.intValue() <= 0) {
					bufferSize = allowedBufferSize;
				} else {
					bufferSize = Math.min(allowedBufferSize, requestedBufferSize.intValue());
				}

				if(logger.isDebugEnabled()) {
					logger.debug(decryptString(-11431, -17092) + itemName + decryptString(-11413, 20570) + requestedBufferSize + decryptString(-11394, 32244) + allowedBufferSize + decryptString(-11409, 10486) + bufferSize);
				}

				this.items[index].setBufferSize(bufferSize);
				if(guard == 0) {
					break;
				}
			}

		}
	}

	/**
	 * Records the snapshot flag when given, then, if a frequency was requested, sets each item's
	 * minimum period in milliseconds. The snapshot flag is stored first because it picks the rule
	 * below.
	 */
	public void applyFrequency(ItemDescriptor session, Double requestedFrequency, Boolean snapshot, Logger logger) throws SubscriptionException, BridgeException, MetadataException {
		int guard = LoopGuard.value();

		assert session != null;

		MetadataReader reader = session.getMetadataReader();
		if(snapshot != null) {
			this.snapshot = snapshot.booleanValue();
		}

		if(requestedFrequency != null) {
			for(int index = 0; index < this.items.length; ++index) {
				String itemName = this.items[index].getItem().name;
				double allowedFrequency = reader.getAllowedMaxItemFrequency(session.getUser(), itemName, this.context.id);
				if(logger.isDebugEnabled()) {
					logger.debug(decryptString(-11397, -23495) + session.getUser() + decryptString(-11453, 23426) + itemName + decryptString(-11429, -23816) + allowedFrequency);
				}

				int period;
				resolve: {
					// A snapshot table accepts an item only if metadata sets no frequency limit
					// and, outside COMMAND mode, the dispatcher sets none either; the period then
					// comes from the request alone.
					if(this.snapshot) {
						if(allowedFrequency != 0.0D) {
							throw new SubscriptionException(decryptString(-11414, 11080) + itemName, ErrorCode.ITEM_FREQUENCY_LIMITED);
						}

						if(this.mode != Mode.COMMAND && Dispatcher.getInstance().getMaxFrequency(itemName, this.context) != 0.0D) {
							throw new SubscriptionException(decryptString(-11395, -28381) + itemName, ErrorCode.DISPATCH_FREQUENCY_LIMITED);
						}

						period = frequencyToPeriod(requestedFrequency.doubleValue());
						if(!logger.isDebugEnabled()) {
							break resolve;
						}

						if(period != 0) {
							logger.debug(decryptString(-11411, -3775) + itemName + decryptString(-11434, 20453) + period + decryptString(-11403, 15557));
							if(guard != 0) {
								break resolve;
							}
						}

						logger.debug(decryptString(-11417, 27724) + itemName);
						if(guard != 0) {
							break resolve;
						}
					}

					// RAW tables also take the period from the request alone, ignoring the allowed
					// frequency.
					if(this.mode == Mode.RAW) {
						period = frequencyToPeriod(requestedFrequency.doubleValue());
						if(!logger.isDebugEnabled()) {
							break resolve;
						}

						if(period != 0) {
							logger.debug(decryptString(-11404, 4575) + itemName + decryptString(-11437, -19085) + period + decryptString(-11407, -32705));
							if(guard != 0) {
								break resolve;
							}
						}

						logger.debug(decryptString(-11399, 22516) + itemName);
						if(guard != 0) {
							break resolve;
						}
					}

					// Otherwise the longer period, which is the lower frequency, wins: requesting
					// 4 per second gives 250 ms and an allowance of 2 per second gives 500 ms, so
					// 500 is used. An allowance of 0 gives period 0, so the requested period
					// stands.
					int allowedPeriod = frequencyToPeriod(allowedFrequency);
					int requestedPeriod = frequencyToPeriod(requestedFrequency.doubleValue());
					period = Math.max(requestedPeriod, allowedPeriod);
					if(logger.isDebugEnabled()) {
						logger.debug(decryptString(-11430, -12164) + itemName + decryptString(-11424, 3816) + requestedPeriod + decryptString(-11449, -7059) + allowedPeriod + decryptString(-11402, -20899) + period + decryptString(-11407, -32705));
					}
				}

				this.items[index].setMinPeriod(period);
				if(guard == 0) {
					break;
				}
			}

		}
	}

	/**
	 * Converts updates per second into a minimum gap in whole milliseconds, rounded up: 3 gives
	 * ceil(333.33) = 334. Zero, negative or NaN input gives 0, meaning no minimum.
	 */
	private static int frequencyToPeriod(double frequency) {
		if(frequency > 0.0D) {
			long period = (long)Math.ceil(1000.0D / frequency);
			// Values too large for an int are capped: 1e-7 per second would be 1e10 ms, so
			// Integer.MAX_VALUE is returned. Positive infinity gives ceil(0) = 0, which becomes 1.
			return period >= 2147483647L?Integer.MAX_VALUE:(period <= 0L?1:(int)period);
		} else {
			return 0;
		}
	}

	/**
	 * Only the lower bound is clamped; a value past lastIndex is stored as given.
	 */
	public void setFirstIndex(int index) {
		if(index < 1) {
			index = 1;
		}

		this.firstIndex = index;
	}

	/**
	 * Only the upper bound is clamped, to items.length, which needs items to be set.
	 */
	public void setLastIndex(int index) {
		if(index > this.items.length) {
			index = this.items.length;
		}

		this.lastIndex = index;
	}

	public final void setKeyPosition(int keyPosition) {
		this.keyPosition = keyPosition;
	}

	public final void setSnapshot(boolean snapshot) {
		this.snapshot = snapshot;
	}

	/**
	 * Once active is true, later calls cannot clear it.
	 */
	public final void setActive(boolean active) {
		if(!this.active) {
			this.active = active;
		}

	}

	public final void markEnded() {
		this.ended = true;
	}

	/**
	 * The assert allows one change from false only when assertions are on; without them any value
	 * is stored.
	 */
	public final void setPending(boolean pending) {
		assert !this.pending;

		this.pending = pending;
	}

	public void setFilter(Filter filter) {
		assert this.filter == null;

		this.filter = filter;
	}

	public int itemCount() {
		return this.lastIndex - this.firstIndex + 1;
	}

	/**
	 * Throws IllegalStateException until buildStatistics has run.
	 */
	public Subscription[] getStatistics() {
		if(this.statistics != null) {
			return this.statistics;
		} else {
			throw new IllegalStateException(decryptString(-11433, -21330));
		}
	}

	/**
	 * Creates one Subscription per item in the window, replacing any earlier array; slot 0 belongs
	 * to item firstIndex, and each call gets the 1-based item number. For firstIndex 3 and
	 * lastIndex 5, slot 0 is items[2].createSubscription(3).
	 */
	public Subscription[] buildStatistics() {
		int guard = LoopGuard.value();
		this.statistics = new Subscription[this.lastIndex - this.firstIndex + 1];

		for(int index = this.firstIndex; index <= this.lastIndex; ++index) {
			this.statistics[index - this.firstIndex] = this.items[index - 1].createSubscription(index);
			if(guard == 0) {
				break;
			}
		}

		return this.statistics;
	}

	public final int getTableId() {
		return this.tableId;
	}

	public Snapshot getDataAdapter() {
		return this.dataAdapter;
	}

	/**
	 * Returns the internal array itself, so callers see later changes such as those made by
	 * encodeNames.
	 */
	public ItemEntry[] getItems() {
		return this.items;
	}

	public Snapshot getSchemaName() {
		return this.schemaName;
	}

	public final Token getSelector() {
		return this.selector;
	}

	public final Table getListener() {
		return this.listener;
	}

	/**
	 * The same array that encodeNames and decodeNames rewrite in place, and that copies made by
	 * the copy constructor share.
	 */
	public String[] getFieldNames() {
		return this.fieldNames;
	}

	/**
	 * In COMMAND mode returns the position of the key field and throws KEY_FIELD_MISSING if it is
	 * absent; other modes return -1 without searching.
	 */
	public final int getKeyIndex() throws ResolveException {
		if(this.mode == Mode.COMMAND) {
			int keyIndex = this.findCommandIndex(decryptString(-11436, 5330));
			if(keyIndex != -1) {
				return keyIndex;
			} else {
				throw new ResolveException(decryptString(-11415, 6115), ErrorCode.KEY_FIELD_MISSING);
			}
		} else {
			return -1;
		}
	}

	/**
	 * The command-field counterpart of getKeyIndex: throws COMMAND_FIELD_MISSING when the field is
	 * absent, -1 outside COMMAND mode.
	 */
	public final int getCommandIndex() throws ResolveException {
		if(this.mode == Mode.COMMAND) {
			int commandIndex = this.findCommandIndex(decryptString(-11421, -26275));
			if(commandIndex != -1) {
				return commandIndex;
			} else {
				throw new ResolveException(decryptString(-11426, 13028), ErrorCode.COMMAND_FIELD_MISSING);
			}
		} else {
			return -1;
		}
	}

	/**
	 * Tables match when their ids are equal and the listeners report the same table; this table's
	 * listener must be set when the ids are equal.
	 */
	public boolean matches(TableSubscription other) {
		return this.tableId != other.tableId?false:this.listener.sameTableAs(other.listener);
	}

	public final Mode getMode() {
		return this.mode;
	}

	public final Snapshot getFilterValue() {
		return this.filterValue;
	}

	public final boolean isSnapshot() {
		return this.snapshot;
	}

	public final boolean hasKeyPosition() {
		return this.keyPosition >= 0;
	}

	public final int getKeyPosition() {
		return this.keyPosition;
	}

	public final boolean isActiveFlag() {
		return this.active;
	}

	public final boolean isEnded() {
		return this.ended;
	}

	public final boolean isPending() {
		return this.pending;
	}

	/**
	 * False while not pending; outside COMMAND mode any field gives true, while in COMMAND mode
	 * key fields give false. With cached positions {0, 3}, field 3 gives false and field 1 gives
	 * true.
	 */
	public boolean shouldUnsubscribe(int fieldIndex) {
		return !this.pending?false:(this.mode != Mode.COMMAND?true:!this.isCommandKey(fieldIndex));
	}

	public final Filter getFilter() {
		return this.filter;
	}

	public final Context getContext() {
		return this.context;
	}

	/**
	 * Field names are rewritten in place, which also changes copies that share the array; item
	 * entries are replaced by new ItemEntry objects that carry the encoded name.
	 */
	public void encodeNames() {
		int guard = LoopGuard.value();
		int index;
		if(fieldsEncoded) {
			for(index = 0; index < this.fieldNames.length; ++index) {
				this.fieldNames[index] = fieldEncoder.encode(this.fieldNames[index]);
				if(guard == 0) {
					break;
				}
			}
		}

		if(itemsEncoded) {
			for(index = 0; index < this.items.length; ++index) {
				String encodedName = itemEncoder.encode(this.items[index].getItem().name);
				this.items[index] = new ItemEntry(this.items[index], encodedName);
				if(guard == 0) {
					break;
				}
			}

		}
	}

	/**
	 * Reverses the in-place and entry replacements of encodeNames through the same static codecs,
	 * under the same configuration flags.
	 */
	public void decodeNames() {
		int guard = LoopGuard.flag();
		int index;
		if(fieldsEncoded) {
			for(index = 0; index < this.fieldNames.length; ++index) {
				this.fieldNames[index] = fieldEncoder.decode(this.fieldNames[index]);
				if(guard != 0) {
					break;
				}
			}
		}

		if(itemsEncoded) {
			for(index = 0; index < this.items.length; ++index) {
				this.items[index] = new ItemEntry(this.items[index], itemEncoder.decode(this.items[index].getItem().name));
				if(guard != 0) {
					break;
				}
			}

		}
	}

	// Unpacks the length-prefixed, masked string table that decryptString reads from.
	private static String[] literals() {
		String[] strings = new String[58];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int chunkLength = 23;
		int key = 49;
		int position = -1;
		boolean lastBlock = false;

		// With no table data the loop is skipped and all 58 entries stay null.
		if(dataLength == 0) return strings;
		while(true) {
			++position;
			// Each chunk's length is read from the character just after the previous chunk; the
			// first length is preset.
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;

			do {
				int mask;
				// The mask cycles through seven values by position in the chunk and is XORed with
				// the block key.
				switch(index % 7) {
				case 0: mask = 45; break;
				case 1: mask = 4; break;
				case 2: mask = 109; break;
				case 3: mask = 27; break;
				case 4: mask = 111; break;
				case 5: mask = 112; break;
				default: mask = 46; break;
				}

				chars[index] = (char)(chars[index] ^ (key ^ mask));
				++index;
			} while(index < chars.length);

			strings[count++] = new String(chars).intern();
			if((position += chunkLength) < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}

			if(lastBlock) {
				return strings;
			}

			// After the first block, a second one is read with its own key and starting chunk
			// length; lastBlock makes the loop return after it.
			data = "";
			dataLength = "".length();
			chunkLength = 5;
			key = 47;
			position = -1;
			lastBlock = true;
		}
	}

	/**
	 * Maps the low 16 bits of index, XORed with a constant, to a slot; a null slot is decoded from
	 * encodedStrings and cached, so each slot is decoded at most once per cache fill.
	 */
	private static String decryptString(int index, int seed) {
		int slot = (index ^ 0xffffd370) & 0xffff;
		if(decodedStrings[slot] == null) {
			char[] chars = encodedStrings[slot].toCharArray();
			int mask;
			// The low byte of the first character selects the mask used to derive both running
			// keys.
			switch(chars[0] & 0xff) {
			case 0: mask = 199; break;
			case 1: mask = 115; break;
			case 2: mask = 163; break;
			case 3: mask = 175; break;
			case 4: mask = 239; break;
			case 5: mask = 192; break;
			case 6: mask = 197; break;
			case 7: mask = 155; break;
			case 8: mask = 63; break;
			case 9: mask = 78; break;
			case 10: mask = 16; break;
			case 11: mask = 154; break;
			case 12: mask = 127; break;
			case 13: mask = 70; break;
			case 14: mask = 27; break;
			case 15: mask = 48; break;
			case 16: mask = 131; break;
			case 17: mask = 58; break;
			case 18: mask = 37; break;
			case 19: mask = 106; break;
			case 20: mask = 118; break;
			case 21: mask = 228; break;
			case 22: mask = 133; break;
			case 23: mask = 35; break;
			case 24: mask = 126; break;
			case 25: mask = 68; break;
			case 26: mask = 94; break;
			case 27: mask = 97; break;
			case 28: mask = 216; break;
			case 29: mask = 36; break;
			case 30: mask = 253; break;
			case 31: mask = 235; break;
			case 32: mask = 156; break;
			case 33: mask = 109; break;
			case 34: mask = 54; break;
			case 35: mask = 195; break;
			case 36: mask = 111; break;
			case 37: mask = 135; break;
			case 38: mask = 128; break;
			case 39: mask = 98; break;
			case 40: mask = 18; break;
			case 41: mask = 101; break;
			case 42: mask = 117; break;
			case 43: mask = 99; break;
			case 44: mask = 77; break;
			case 45: mask = 143; break;
			case 46: mask = 178; break;
			case 47: mask = 187; break;
			case 48: mask = 123; break;
			case 49: mask = 174; break;
			case 50: mask = 142; break;
			case 51: mask = 21; break;
			case 52: mask = 161; break;
			case 53: mask = 245; break;
			case 54: mask = 218; break;
			case 55: mask = 167; break;
			case 56: mask = 238; break;
			case 57: mask = 56; break;
			case 58: mask = 244; break;
			case 59: mask = 13; break;
			case 60: mask = 67; break;
			case 61: mask = 61; break;
			case 62: mask = 230; break;
			case 63: mask = 3; break;
			case 64: mask = 212; break;
			case 65: mask = 124; break;
			case 66: mask = 82; break;
			case 67: mask = 22; break;
			case 68: mask = 223; break;
			case 69: mask = 252; break;
			case 70: mask = 225; break;
			case 71: mask = 172; break;
			case 72: mask = 122; break;
			case 73: mask = 173; break;
			case 74: mask = 20; break;
			case 75: mask = 184; break;
			case 76: mask = 204; break;
			case 77: mask = 169; break;
			case 78: mask = 114; break;
			case 79: mask = 136; break;
			case 80: mask = 45; break;
			case 81: mask = 213; break;
			case 82: mask = 183; break;
			case 83: mask = 116; break;
			case 84: mask = 87; break;
			case 85: mask = 31; break;
			case 86: mask = 205; break;
			case 87: mask = 112; break;
			case 88: mask = 220; break;
			case 89: mask = 66; break;
			case 90: mask = 108; break;
			case 91: mask = 201; break;
			case 92: mask = 107; break;
			case 93: mask = 119; break;
			case 94: mask = 89; break;
			case 95: mask = 121; break;
			case 96: mask = 144; break;
			case 97: mask = 145; break;
			case 98: mask = 162; break;
			case 99: mask = 42; break;
			case 100: mask = 249; break;
			case 101: mask = 130; break;
			case 102: mask = 113; break;
			case 103: mask = 202; break;
			case 104: mask = 137; break;
			case 105: mask = 217; break;
			case 106: mask = 139; break;
			case 107: mask = 52; break;
			case 108: mask = 164; break;
			case 109: mask = 49; break;
			case 110: mask = 60; break;
			case 111: mask = 189; break;
			case 112: mask = 1; break;
			case 113: mask = 165; break;
			case 114: mask = 104; break;
			case 115: mask = 134; break;
			case 116: mask = 53; break;
			case 117: mask = 146; break;
			case 118: mask = 233; break;
			case 119: mask = 168; break;
			case 120: mask = 236; break;
			case 121: mask = 203; break;
			case 122: mask = 40; break;
			case 123: mask = 214; break;
			case 124: mask = 46; break;
			case 125: mask = 23; break;
			case 126: mask = 7; break;
			case 127: mask = 80; break;
			case 128: mask = 254; break;
			case 129: mask = 34; break;
			case 130: mask = 148; break;
			case 131: mask = 166; break;
			case 132: mask = 39; break;
			case 133: mask = 14; break;
			case 134: mask = 125; break;
			case 135: mask = 215; break;
			case 136: mask = 15; break;
			case 137: mask = 73; break;
			case 138: mask = 247; break;
			case 139: mask = 179; break;
			case 140: mask = 251; break;
			case 141: mask = 196; break;
			case 142: mask = 219; break;
			case 143: mask = 28; break;
			case 144: mask = 92; break;
			case 145: mask = 246; break;
			case 146: mask = 71; break;
			case 147: mask = 12; break;
			case 148: mask = 207; break;
			case 149: mask = 105; break;
			case 150: mask = 208; break;
			case 151: mask = 62; break;
			case 152: mask = 129; break;
			case 153: mask = 190; break;
			case 154: mask = 147; break;
			case 155: mask = 150; break;
			case 156: mask = 138; break;
			case 157: mask = 149; break;
			case 158: mask = 153; break;
			case 159: mask = 211; break;
			case 160: mask = 157; break;
			case 161: mask = 0; break;
			case 162: mask = 206; break;
			case 163: mask = 243; break;
			case 164: mask = 120; break;
			case 165: mask = 96; break;
			case 166: mask = 24; break;
			case 167: mask = 209; break;
			case 168: mask = 38; break;
			case 169: mask = 181; break;
			case 170: mask = 227; break;
			case 171: mask = 93; break;
			case 172: mask = 11; break;
			case 173: mask = 240; break;
			case 174: mask = 8; break;
			case 175: mask = 232; break;
			case 176: mask = 65; break;
			case 177: mask = 170; break;
			case 178: mask = 74; break;
			case 179: mask = 50; break;
			case 180: mask = 188; break;
			case 181: mask = 242; break;
			case 182: mask = 59; break;
			case 183: mask = 182; break;
			case 184: mask = 180; break;
			case 185: mask = 44; break;
			case 186: mask = 102; break;
			case 187: mask = 231; break;
			case 188: mask = 132; break;
			case 189: mask = 194; break;
			case 190: mask = 226; break;
			case 191: mask = 160; break;
			case 192: mask = 200; break;
			case 193: mask = 237; break;
			case 194: mask = 84; break;
			case 195: mask = 255; break;
			case 196: mask = 198; break;
			case 197: mask = 222; break;
			case 198: mask = 25; break;
			case 199: mask = 51; break;
			case 200: mask = 32; break;
			case 201: mask = 72; break;
			case 202: mask = 41; break;
			case 203: mask = 103; break;
			case 204: mask = 30; break;
			case 205: mask = 224; break;
			case 206: mask = 85; break;
			case 207: mask = 176; break;
			case 208: mask = 4; break;
			case 209: mask = 234; break;
			case 210: mask = 69; break;
			case 211: mask = 193; break;
			case 212: mask = 19; break;
			case 213: mask = 47; break;
			case 214: mask = 110; break;
			case 215: mask = 10; break;
			case 216: mask = 81; break;
			case 217: mask = 86; break;
			case 218: mask = 9; break;
			case 219: mask = 79; break;
			case 220: mask = 2; break;
			case 221: mask = 57; break;
			case 222: mask = 6; break;
			case 223: mask = 5; break;
			case 224: mask = 171; break;
			case 225: mask = 141; break;
			case 226: mask = 91; break;
			case 227: mask = 76; break;
			case 228: mask = 26; break;
			case 229: mask = 229; break;
			case 230: mask = 248; break;
			case 231: mask = 100; break;
			case 232: mask = 186; break;
			case 233: mask = 17; break;
			case 234: mask = 152; break;
			case 235: mask = 43; break;
			case 236: mask = 29; break;
			case 237: mask = 185; break;
			case 238: mask = 177; break;
			case 239: mask = 95; break;
			case 240: mask = 191; break;
			case 241: mask = 241; break;
			case 242: mask = 83; break;
			case 243: mask = 210; break;
			case 244: mask = 140; break;
			case 245: mask = 33; break;
			case 246: mask = 151; break;
			case 247: mask = 64; break;
			case 248: mask = 158; break;
			case 249: mask = 88; break;
			case 250: mask = 250; break;
			case 251: mask = 90; break;
			case 252: mask = 221; break;
			case 253: mask = 159; break;
			case 254: mask = 75; break;
			default: mask = 55; break;
			}

			// The low byte of seed minus the mask, wrapped into 0 to 255: a low byte of 10 with
			// mask 50 gives -40 + 256 = 216.
			int evenKey = (seed & 0xff) - mask;
			if(evenKey < 0) {
				evenKey += 256;
			}

			// The same derivation from the high byte of the low 16 bits of seed gives the key for
			// odd positions.
			int oddKey = ((seed & 0xffff) >>> 8) - mask;
			if(oddKey < 0) {
				oddKey += 256;
			}

			for(int position = 0; position < chars.length; ++position) {
				if(position % 2 == 0) {
					chars[position] = (char)(chars[position] ^ evenKey);
					// Each key is rotated right by 3 within one byte and mixed with the decoded
					// character, so every output depends on the characters before it at the same
					// parity.
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[position]) & 0xff;
				} else {
					chars[position] = (char)(chars[position] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[position]) & 0xff;
				}
			}

			// Interned text is cached in the slot so later calls return it without decoding again.
			decodedStrings[slot] = (new String(chars)).intern();
		}

		return decodedStrings[slot];
	}
}
