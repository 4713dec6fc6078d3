/*
 * Getter-only view of a username and password, returned by Proxy and Server.
 */
package com.torrotro.plugin.manager.config;

public interface Credentials {

	public String getUsername();

	public String getPassword();

}
