/*
 * Getter-only view of the group and artifact identifiers naming one artifact.
 */
package com.torrotro.plugin.manager.config;

public interface NexusMetadataArtifact {

	public String getGroupId();

	public String getArtifactId();

}
