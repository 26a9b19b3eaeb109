package com.soldanor.subscription;

import com.soldanor.adapters.metadata.MessagePolicy;
import com.soldanor.metadata.bridge.AdapterSetContext;
import com.soldanor.metadata.bridge.ItemPolicy;
import com.soldanor.metadata.bridge.MetadataReader;

/**
 * A description of an item: its name, policy and metadata. The subscription code uses it as
 * the descriptor of a session: the user (name), the session's policy and its adapter set.
 */
public class ItemDescriptor {

	private final String name;
	private final ItemPolicy policy;
	private final AdapterSetContext metadata;
	
	public ItemDescriptor(String name, ItemPolicy policy, AdapterSetContext metadata) {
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
	public AdapterSetContext getMetadata() {
		return metadata;
	}
	
	/**
	 * Retrieves the user of the session this descriptor stands for (its name).
	 */
	public String getUser() {
		return name;
	}

	public String getSessionId() {
		return policy.getSessionId();
	}

	/**
	 * Retrieves the reader that asks the metadata adapter of the session's adapter set.
	 */
	public MetadataReader getMetadataReader() {
		return new MetadataReader(metadata.provider, policy.getSessionId());
	}

	/**
	 * Determines if the session may subscribe in RAW mode.
	 */
	public boolean allowsRaw() {
		return policy.allowsRaw();
	}

	/** How the session's client messages reach its metadata adapter (SequencedRequestSender). */
	public MessagePolicy getMessagePolicy() {
		return new MessagePolicy(name, metadata.provider);
	}

	/** The name of the session's adapter set (session layer). */
	public String getAdapterName() {
		return metadata.name;
	}

	/** The name of the session's policy (session layer): policies are not named. */
	public String getPolicyName() {
		return null;
	}

	/**
	 * Determines if item is enabled, according to its policy.
	 */
	public boolean isEnabled() {
		return policy.isEnabled();
	}
	
}
