/*
 * Read-only contract for one repository's configuration: string settings, plus the linked metadata
 * artifact and server objects.
 */
package com.torrotro.plugin.manager.config;

public interface Repository {

	public String getName();

	/**
	 * Returned as a String rather than a boolean, so callers interpret the value themselves.
	 */
	public String getEnabled();

	public String getNexusGroupId();

	public String getNexusPackagingType();

	public String getNexusRepositoryId();

	public String getRepositoryType();

	public String getServerRef();

	public String getXlComponent();

	public NexusMetadataArtifact getNexusMetadataArtifact();

	public Server getServer();

}
