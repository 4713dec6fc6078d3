/*
 * The settings a repository client needs: server, product version, repository id, metadata
 * artifact and list method.
 */
package com.torrotro.plugin.manager.repository.config

import com.torrotro.plugin.manager.metadata.Version

abstract class PluginRepositoryConfig(val server: PluginServerConfig, val productVersion: Version, val repositoryId: String,
                                      val metadataArtifactId: MetadataId, val listMethod: ListMethod)
