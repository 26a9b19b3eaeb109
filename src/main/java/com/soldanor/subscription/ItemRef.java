package com.soldanor.subscription;

import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.p.text.Token;
import com.soldanor.values.Snapshot;

/**
 * A reference to an item of an item group.
 */
public final class ItemRef {

	private final ItemGroup owner;
	private final int index;
	private final Token keys;
	
	/**
	 * Retrieves the group that owns this item.
	 */
	public final ItemGroup getOwner() {
		return owner;
	}
	
	/**
	 * Retrieves the position of the item.
	 */
	public final int getIndex() {
		return index;
	}
	
	/**
	 * Retrieves the table subscription for this item.
	 */
	public final TableSubscription getItem() {
		return owner.getItem();
	}
	
	/**
	 * Retrieves the keys given for this item.
	 */
	public final Token getKeys() {
		return keys;
	}
	
	/**
	 * Retrieves the selector of the table subscription.
	 */
	public final Token getItemKeys() {
		return getItem().getSelector();
	}
	
	/**
	 * Determines if this item refers to the same item as the given one.
	 */
	public final boolean isSameItem(ItemRef other) {
		if(index != other.index) {
			return false;
		}
		return getItem().matches(other.getItem());
	}
	
	/**
	 * Retrieves the key set of the table the subscription belongs to.
	 */
	public final Token getItemSchema() {
		return getItem().getListener().getKeySet();
	}
	
	/**
	 * Retrieves the field names of the subscription.
	 */
	public final String[] getItemNames() {
		return getItem().getFieldNames();
	}
	
	/**
	 * Determines if the owning group has the given mode.
	 *  
	 * @see com.soldanor.interfaces.metadata.Mode
	 */
	public final boolean isMode(Mode mode) {
		return owner.getMode() == mode;
	}
	
	/**
	 * Determines if the underlying item subscription has ended.
	 */
	public final boolean isReady() {
		return getItem().isEnded();
	}
	
	/**
	 * Retrieves how the item's updates are written.
	 */
	public final ItemRefDescriptor getDescriptor() {
		return new ItemRefDescriptor(getItem());
	}

	/**
	 * Retrieves the item this one is nested in: none, item refs are not nested.
	 */
	public final ItemRef getParent() {
		return null;
	}

	/**
	 * Retrieves the data adapter of the subscription.
	 */
	public final Token getAdapterName() {
		return new Token(Snapshot.toText(getItem().getDataAdapter()));
	}

	/**
	 * Retrieves the name of the item.
	 */
	public final Token getGroupName() {
		return new Token(getItem().getItems()[index - 1].getItem().name);
	}

	public ItemRef(ItemGroup owner, int index, Token keys) {
		this.owner = owner;
		this.index = index;
		this.keys = keys;
	}

}
