/*
 * Getter-only view of a proxy's host, port and credentials, returned by Server.
 */
package com.torrotro.plugin.manager.config;

public interface Proxy {

	public String getHost();

	/**
	 * Boxed Integer rather than int, so an implementation may return null.
	 */
	public Integer getPort();

	public Credentials getCredentials();

}
