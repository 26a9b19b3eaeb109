/*
 * Holds one process-wide ProxySettings and one ProxyConfig behind class-level locks; each stays
 * null until createSettings or setConfig is called.
 */
package com.soldanor.proxy;

import com.soldanor.init.ClientSettings;

public class ProxyRegistry
{
	private static ProxyConfig config = null;
	private static ProxySettings settings = null;

	public static synchronized void createSettings(ClientSettings clientSettings)
	{
		// This is checked only when assertions are enabled; otherwise a null reaches the
		// ProxySettings constructor.
		assert clientSettings != null;

		settings = new ProxySettings(clientSettings);
	}

	public static synchronized ProxySettings getSettings()
	{
		return settings;
	}

	public static synchronized void setConfig(ProxyConfig config)
	{
		ProxyRegistry.config = config;
	}

	public static synchronized ProxyConfig getConfig()
	{
		return config;
	}
}
