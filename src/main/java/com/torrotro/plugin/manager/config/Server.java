package com.torrotro.plugin.manager.config;

/**
 * A plugin server as configured, read-only like {@link Repository}.
 */
public interface Server {

	public String getName();

	public String getServerType();

	public String getUrl();

	public Credentials getCredentials();

	public Proxy getProxy();

}
