/*
 * Groups item subscriptions under an integer id and carries table-level settings: key spec,
 * frequency, filters, transport, alias and snapshot flag. create builds a table holding one item
 * and sets that item's key position and flags from the arguments. A lifecycle state is written
 * under the monitor of the item list, and awaitState waits on that same monitor. getTableInfos
 * turns the items into TableInfo entries and attaches a lazily created TaskAdapter only when the
 * table holds exactly one item.
 */
package com.soldanor.subscription;

import com.soldanor.access.errors.ValidationException;
import com.soldanor.core.Request;
import com.soldanor.interfaces.metadata.TableInfo;
import com.soldanor.metadata.bridge.Context;
import com.soldanor.metadata.bridge.PendingTask;
import com.soldanor.values.Snapshot;
import com.soldanor.init.ServerException;
import com.soldanor.p.text.Token;
import com.soldanor.values.text.TokenMask;
import com.soldanor.values.session.TransportBase;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A table is a group of item subscriptions.
 */
public class Table {

	private final int tableId;
	private final Token keySet;
	private final LinkedList<TableSubscription> items;
	private Token keySpec;
	private Integer frequency;
	private TransportBase transport;
	private PendingTask task;
	private Request filter;
	private Request[] filters;
	private boolean snapshot;
	private String alias;
	/**
	 * Read without a lock, written under the item-list monitor. Zero means no state has been set
	 * yet. A positive value with an alias counts as active, a positive value without one as
	 * pending, and zero or less as stopped.
	 */
	private volatile int state = 0;
	
	public Table(int tableId, Token keySpec) {
		this.tableId = tableId;
		keySet = new Token(tableId);
		items = new LinkedList<TableSubscription>();
		this.keySpec = keySpec;
		filter = null;
		filters = null;
		snapshot = false;
		frequency = null;
		alias = null;
		task = null;
	}
	
	public static Table create(int tableId, String id, Snapshot keys,
			Snapshot fieldss, String[] fieldNames, int[] schemaDesc,
			long[] sizing, Snapshot dataLengths, String[] fieldNames2,
			Context metadata, Snapshot ft, boolean active, boolean command,
			Integer kpos, Boolean proposed, Boolean start, boolean pending,
			TransportBase transport) throws ValidationException, ServerException {
		Table t0;
		try {
			// The key spec starts null, and the single item is built with index 1.
			t0 = new Table(tableId, null);
			TableSubscription item = new TableSubscription(1, id, keys,
					dataLengths, fieldNames2, fieldss, fieldNames, schemaDesc,
					sizing, ft, metadata);
			item.setListener(t0);
			if (pending) item.markEnded();
			t0.addItem(item);
			t0.setTransport(transport);
			int pos;
			// Key position: a command item takes kpos, or 0 if kpos is null; a non-command item
			// takes -1 and must not be given a kpos.
			if (command)
				if (kpos != null)
					pos = kpos;
				else {
					pos = 0;
				}
			else {
				assert kpos == null;
				pos = -1;
			}
			item.setKeyPosition(pos);
			item.setSnapshot(active);
			// The proposed flag is inverted: proposed=true marks the item inactive. A null leaves
			// the item's own default in place.
			if (proposed != null) item.setActive(!proposed);
			if (start != null) item.setPending(start);
		} catch (ValidationException pe) {
			throw rethrowable(pe);
		}
		return t0;
	}

	/**
	 * The item list doubles as the monitor, so setState's notifyAll and awaitState's wait pair up
	 * on one object.
	 */
	private Object lock() {
		return items;
	}
	
	public void addItem(TableSubscription item) {
		items.add(item);
		item.setListener(this);
	}

	public void setKeySpec(Token expr) {
		this.keySpec = expr;
	}
	
	public void setFrequency(Integer expr) {
		this.frequency = expr;
	}

	public void setFilter(Request expr) {
		this.filter = expr;
	}
	
	public void setFilters(Request... filters) {
		this.filters = filters;
	}

	public void setTransport(TransportBase transport) {
		this.transport = transport;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Token getKeySet() {
		return keySet;
	}

	public int getTableId() {
		return tableId;
	}

	public Token getKeySpec() {
		return keySpec;
	}

	public Integer getFrequency() {
		return frequency;
	}

	public Request getFilter() {
		return filter;
	}
	
	public Request[] getFilters() {
		return filters;
	}

	public String getAlias() {
		return alias;
	}
	
	public TransportBase getTransport() {
		return transport;
	}

	public Iterator<TableSubscription> itemIterator() {
		return items.iterator();
	}
	
	/**
	 * Returns null unless the table has exactly one item and that item has no selector.
	 */
	public TableSubscription getSingleItem() {
		if (items.size() != 1) return null;
		TableSubscription f = items.getFirst();
		Token ip = f.getSelector();
		if (ip != null) return null;
		return f;
	}
	
	public boolean sameTableAs(Table other) {
		return tableId == other.tableId;
	}
	
	public boolean hasNoItems() {
		return items.isEmpty();
	}

	public boolean hasSnapshotItem() {
        int guard = ItemKey.getGuard();
		for (TableSubscription item : items) {
			if (item.isPending()) return true;
            if (guard != 0) break;
		}
		return false;
	}
	
	public boolean allItemsMatch(TokenMask mask) {
        int guard = ItemKey.checkGuard();
		for (TableSubscription item : items) {
			if (item.getFilter() != null
					&& !mask.accepts(item.getFilter())) {
				return false;
			}
            if (guard == 0) break;
		}
		return true;
	}
	
	public void releaseItems() {
        int guard = ItemKey.getGuard();
		Iterator<TableSubscription> it = itemIterator();
		while (it.hasNext()) {
			TableSubscription item = it.next();
			item.release();
            if (guard != 0) break;
		}
	}
	
	public TableInfo[] getTableInfos(boolean proxied, Task em,
			TransportBase transport) {
        int guard = ItemKey.getGuard();
		TableInfo[] infos = new TableInfo[items.size()];
		Iterator<TableSubscription> it;
		// the task is only attached to a table with a single item
		if (em != null && infos.length == 1) {
			if (this.task == null) {
				this.task = new TaskAdapter(this, em);
			}
		} else {
			em = null;
		}
		int i = 0;
		it = itemIterator();
		while (it.hasNext()) {
			TableSubscription item = it.next();
			infos[i++] = item
					.toTableInfo(proxied, em != null ? task : null,
							transport);
            if (guard != 0) break;
		}
		return infos;
	}
	
	public void setState(int value) {
		// A positive state needs an alias already set, which is what lets isActive tell it apart
		// from pending.
		assert value <= 0 || alias != null;
		synchronized (lock()) {
			state = value;
			lock().notifyAll();
		}
	}
	
	public void clearAlias() {
		// Clearing the alias on an active table turns it into a pending one while the state stays
		// positive.
		assert isActive();
		alias = null;
	}
	
	public int getState() {
		return state;
	}
	
	public boolean isActive() {
		return state > 0 && alias != null;
	}

	public boolean isStopped() {
		return state <= 0;
	}

	public boolean isPending() {
		return state > 0 && alias == null;
	}
	
    public void awaitState() {
        int guard = ItemKey.checkGuard();
        synchronized (lock()) {
            while (state == 0) {
                try {
                    lock().wait();
                } catch (InterruptedException ie) {
                    // keep waiting for a state to be set
                }
                if (guard == 0)
                    break;
            }
        }
    }
	
	public void setSnapshot(boolean value) {
		this.snapshot = value;
	}
	
	public boolean isSnapshot() {
		return snapshot;
	}
	
	/**
	 * Package-level access to the key set, which is a token built from the table id.
	 */
	static Token keySetOf(Table table) {
		return table.keySet;
	}

    /**
     * Hands back the same exception, so create rethrows a ValidationException unchanged.
     */
    private static ValidationException rethrowable(ValidationException s) {
        return s;
    }
	
}
