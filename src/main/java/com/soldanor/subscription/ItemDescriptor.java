package com.soldanor.subscription;

import com.soldanor.metadata.bridge.ItemMetadata;
import com.soldanor.metadata.bridge.ItemPolicy;

/**
 * A description of an item: its name, policy and metadata.
 */
public class ItemDescriptor {

	private final String name;
	private final ItemPolicy policy;
	private final ItemMetadata metadata;
	
	public ItemDescriptor(String name, ItemPolicy policy, ItemMetadata metadata) {
		this.name = name;
		this.policy = policy;
		this.metadata = metadata;
	}
	
	/**
	 * Retrieves the item name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Retrieves the item policy.
	 */
	public ItemPolicy getPolicy() {
		return policy;
	}
	
	/**
	 * Retrieves the item metadata.
	 */
	public ItemMetadata getMetadata() {
		return metadata;
	}
	
	/**
	 * Determines if item is enabled, according to its policy.
	 */
	public boolean isEnabled() {
		return policy.isEnabled();
	}
	
}
